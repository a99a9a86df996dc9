/*
 * Shadows MediaController so that it reports the metadata MediaSessionShadow stored for its
 * session token, falling back to Robolectric's own value. Each constructed controller registers
 * itself, so a session can notify its controllers of metadata changes.
 */
package com.renvezo.radiobox;

import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaController;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's part: a controller answers with its session's metadata and hears its changes (see
 * MediaSessionShadow).
 */
@Implements(MediaController.class)
public class MediaControllerShadow extends ShadowMediaController {
    /**
     * Static and shared across tests; MediaSessionShadow.reset clears it.
     */
    static final List<MediaControllerShadow> controllers = new ArrayList<>();

    @RealObject
    private MediaController controller;

    @Override
    @Implementation
    protected void __constructor__(Context context, MediaSession.Token token) {
        super.__constructor__(context, token);
        // Registering at construction lets MediaSessionShadow.setMetadata reach every controller
        // created for a session.
        controllers.add(this);
    }

    MediaSession.Token token() {
        return controller.getSessionToken();
    }

    @Override
    @Implementation
    protected MediaMetadata getMetadata() {
        MediaMetadata metadata = MediaSessionShadow.metadata.get(token());
        // If the session has never set metadata, this falls back to the base shadow's answer.
        return metadata != null ? metadata : super.getMetadata();
    }
}
