/*
 * Shows the sleep timer options as a list dialog and sends the tapped choice to the media session
 * as the ACTION_TIMER custom action.
 */
package com.renvezo.radiobox.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v7.app.AlertDialog;

import com.renvezo.radiobox.player.PlaybackService;
import com.yen.radio.R;

/**
 * Picks the sleep timer: off, or a number of minutes after which playback stops. The choice goes
 * to PlaybackService through the activity's media controller.
 */
public class TimerDialog extends DialogFragment implements DialogInterface.OnClickListener {
    public static TimerDialog newInstance() {
        return new TimerDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.timerTitle)
                .setItems(R.array.timerOptions, this)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(getActivity());
        // With no controller attached to the activity, the tap does nothing and the dialog just
        // closes.
        if (controller == null)
            return;
        Bundle extras = new Bundle();
        // timerMinutes must line up with timerOptions by position, because which is the tapped
        // option's index. A value of 0 clears the timer in PlaybackService.
        extras.putInt(PlaybackService.KEY_TIMER_MINUTES, getResources().getIntArray(R.array.timerMinutes)[which]);
        controller.getTransportControls().sendCustomAction(PlaybackService.ACTION_TIMER, extras);
    }
}
