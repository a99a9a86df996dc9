/*
 * Passes media button intents from a MediaSession to the player service and reports whether the
 * service consumed them.
 */
package com.renvezo.radiobox;

import android.content.Intent;
import android.media.session.MediaSession;
import android.util.Log;

final class MediaButtonCallback extends MediaSession.Callback {
    final PlayerService service;

    MediaButtonCallback(PlayerService service) {
        this.service = service;
    }

    @Override
    public final boolean onMediaButtonEvent(final Intent mediaButtonIntent) {
        Log.v("PlayerService", "onMediaButtonEvent: " + mediaButtonIntent.toString());
        // The default session handling runs only when the service returns false.
        return (this.service.handleMediaButton(mediaButtonIntent) || super.onMediaButtonEvent(mediaButtonIntent));
    }
}
