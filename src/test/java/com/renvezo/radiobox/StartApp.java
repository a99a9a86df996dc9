/*
 * Drives the app's main screen to a settled state under Robolectric with native graphics, then
 * records what it shows. start() brings up the API server and builds MainActivity through its full
 * lifecycle. It waits on the harness until the station list has rows and the action bar exists,
 * runs the remaining work, idles the main looper 200 ms and passes the decor view to write().
 * write() draws the view tree into a PNG, then walks the tree with collectTexts() to produce a
 * text file and the stdout listing. The server is stopped in finally, even when waiting or writing
 * throws.
 */
package com.renvezo.radiobox;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.yen.radio.R;

import com.renvezo.stubs.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command (README): launches the real MainActivity under Robolectric with the API
 * stand-in server running, lets the first start load its data, then writes a screenshot of the
 * screen to target/start/main.png and its visible texts to target/start/main.txt and stdout.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        ApiServer server = Harness.server();
        try {
            Harness harness = new Harness();
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            RecyclerView list = activity.findViewById(R.id.stationListView);
            // An adapter alone is not enough; it must also hold at least one row, which shows that
            // the station data of the first start has arrived.
            harness.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0
                    && activity.getSupportActionBar() != null);
            harness.run();
            // Advancing the main looper's clock 200 ms runs messages posted with delays up to that
            // long before the screen is drawn.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
            write(activity.getWindow().getDecorView(), "main");
        } finally {
            server.stop();
        }
    }

    /** Writes the screen's picture and its visible texts under target/start/. */
    static void write(View root, String name) throws IOException {
        File dir = new File("target/start");
        dir.mkdirs();
        // The bitmap takes the root's laid-out width and height, so the view must have been
        // measured and laid out; zero sizes make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".txt"))) {
            // Texts are written one per line with a final newline, encoded as UTF-8 so non-ASCII
            // station text is kept.
            out.write(String.join("\n", texts).concat("\n").getBytes("UTF-8"));
        }
        System.out.println("Screen " + name + " (" + dir + "/" + name + ".png):");
        for (String text : texts)
            System.out.println("  " + text);
    }

    private static void collectTexts(View view, List<String> texts) {
        // isShown() is false when this view or any ancestor is not visible, so hidden subtrees add
        // nothing; empty TextViews are skipped too, and the rest are collected depth-first in
        // child order.
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
    }
}
