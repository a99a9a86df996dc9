/*
 * Pairs the device using a numeric code the user types in. The pair button is enabled only while
 * the field has text. A tap parses the code, hides the form behind a progress bar and queues an
 * ACTION_PAIR intent through WorkService. A local broadcast receiver, registered in onCreate and
 * unregistered in onDestroy, listens for that action: it closes the screen when the application
 * reports being paired, and otherwise shows an error and restores the form. The link text and URL
 * are read from application strings.
 */
package com.renvezo.radiobox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.yen.radio.R;

public class PairActivity extends AppCompatActivity implements TextWatcher, View.OnClickListener {
    private static final String TAG = "PairActivity";

    private Application app;
    private EditText codeInput;
    private AppCompatButton pairButton;
    private int pairButtonTextColor;
    private ProgressBar progressBar;
    private LocalBroadcastManager broadcastManager;
    /**
     * The filter uses the same action name as the pairing request queued in onClick.
     */
    private final IntentFilter filter = new IntentFilter("com.renvezo.radiobox.Worker.ACTION_PAIR");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pair);

        app = (Application) getApplication();

        ActionBar ab = getDelegate().getSupportActionBar();
        if (ab != null)
            ab.setElevation(0.0F);

        TextView link = (TextView) findViewById(R.id.link);
        link.setOnClickListener(this);
        String pairLinkText = app.getString("PAIR_LINK_TEXT", null);
        // The newlines around the link text place it on a line of its own within the formatted
        // message.
        String text = getString(R.string.pairLink, "\n" + pairLinkText + "\n");
        CharSequence ss = text;
        // Only the link text is underlined. If it is not found in the formatted string, indexOf
        // returns -1 and the text is shown unstyled.
        int i = text.indexOf(pairLinkText);
        if (i >= 0) {
            ss = new SpannableString(text);
            ((SpannableString) ss).setSpan(
                    new UnderlineSpan(), i, i + pairLinkText.length(), 0);
        }
        link.setText(ss);

        codeInput = (EditText) findViewById(R.id.code);
        codeInput.addTextChangedListener(this);

        pairButton = (AppCompatButton) findViewById(R.id.pair);
        pairButton.setOnClickListener(this);
        // The original color is saved so that onTextChanged can restore it whenever the field
        // becomes empty.
        pairButtonTextColor = pairButton.getCurrentTextColor();

        progressBar = (ProgressBar) findViewById(R.id.progress);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy() {
        broadcastManager.unregisterReceiver(receiver);
        super.onDestroy();
    }

    // OnClickListener

    @Override
    public void onClick(View v) {
        Log.v(TAG, "onClick");

        switch (v.getId()) {
            case R.id.link:
                final String pairLinkUrl = app.getString("PAIR_LINK_URL", null);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(pairLinkUrl));
                // The link opens only if some installed app can handle the URL, so a missing
                // handler does not throw.
                if (intent.resolveActivity(getPackageManager()) != null)
                    startActivity(intent);
                break;
            case R.id.pair:
                try {
                    // Parsing comes before the views are hidden, so a non-numeric code or one
                    // outside int range leaves the form unchanged and sends nothing.
                    final int code = Integer.parseInt(codeInput.getText().toString());
                    codeInput.setVisibility(View.GONE);
                    pairButton.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                    intent = new Intent("com.renvezo.radiobox.Worker.ACTION_PAIR");
                    intent.putExtra("com.renvezo.radiobox.Worker.KEY_PAIR_CODE", code);
                    WorkService.enqueue(this, intent);
                } catch (NumberFormatException ex) {
                    // a non-numeric code is ignored
                }
                break;
        }
    }

    // TextWatcher

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        boolean nonEmpty = !TextUtils.isEmpty(s);
        pairButton.setEnabled(nonEmpty);
        // The button turns orange while the field has text and reverts to the saved color when the
        // field is empty.
        pairButton.setTextColor(nonEmpty ? ContextCompat.getColor(this, R.color.mainOrange) : pairButtonTextColor);
    }

    @Override
    public void afterTextChanged(Editable s) {}

    // BroadcastReceiver

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            Log.v(TAG, "broadcastSentReceiver.onReceive: " + intent.getAction());
            // Results that arrive while the activity is finishing are ignored, so no toast or view
            // change happens on a closing screen.
            if (isFinishing())
                return;
            // Success is decided from the application's pairing state, not from anything in the
            // broadcast intent.
            if (app.isPaired()) {
                finish();
            } else {
                Toast.makeText(getApplicationContext(), R.string.pairError, Toast.LENGTH_SHORT).show();
                codeInput.setVisibility(View.VISIBLE);
                pairButton.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }
        }
    };
}
