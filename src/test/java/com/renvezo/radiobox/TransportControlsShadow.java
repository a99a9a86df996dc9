/*
 * Robolectric shadow for MediaController.TransportControls that forwards play-from-media-id, stop
 * and custom actions to the MediaSession.Callback registered for the controller's session token in
 * MediaSessionShadow.callbacks. stop and sendCustomAction also call the base shadow, so its record
 * of the calls stays available. Delivery is posted to the main looper, so callbacks run only when
 * that looper is idled, never inside the caller's frame.
 */
package com.renvezo.radiobox;

import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTransportControls;

import java.lang.reflect.Field;

/**
 * The host's part: a controller's transport calls reach its session's callback on the main
 * looper, as the system's session service delivers them (see MediaSessionShadow).
 */
@Implements(MediaController.TransportControls.class)
public class TransportControlsShadow extends ShadowTransportControls {
    @Implementation
    protected void playFromMediaId(String mediaId, Bundle extras) {
        deliver(callback -> callback.onPlayFromMediaId(mediaId, extras));
    }

    @Override
    @Implementation
    protected void stop() {
        super.stop();
        deliver(MediaSession.Callback::onStop);
    }

    @Override
    @Implementation
    protected void sendCustomAction(String action, Bundle args) {
        super.sendCustomAction(action, args);
        deliver(callback -> callback.onCustomAction(action, args));
    }

    private void deliver(java.util.function.Consumer<MediaSession.Callback> call) {
        try {
            // TransportControls is a non-static inner class, so its enclosing MediaController is
            // reached through the field this$0; any reflection failure becomes an AssertionError
            // that fails the test.
            Field outer = MediaController.TransportControls.class.getDeclaredField("this$0");
            outer.setAccessible(true);
            MediaSession.Token token = ((MediaController) outer.get(realTransportControls)).getSessionToken();
            MediaSession.Callback callback = MediaSessionShadow.callbacks.get(token);
            // A token with no registered callback drops the call silently.
            if (callback != null)
                new Handler(Looper.getMainLooper()).post(() -> call.accept(callback));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
