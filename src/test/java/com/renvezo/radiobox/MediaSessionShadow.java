/*
 * Shadows MediaSession so that the callback and metadata a session sets are also kept in static
 * maps keyed by its token. Each setter records the value and then calls the real MediaSession
 * method through a direct reflector, so the framework's own behavior still runs. A metadata change
 * is pushed to every MediaControllerShadow whose token matches. The Resetter clears all of this
 * shared state between tests.
 */
package com.renvezo.radiobox;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.HashMap;
import java.util.Map;

/**
 * The host's part: the system's session service hands a controller's transport calls to the
 * session's callback and the session's metadata to its controllers; here this shadow keeps each
 * session's callback and metadata by its token, TransportControlsShadow hands the calls on and
 * MediaControllerShadow answers with the metadata. Registered in robolectric.properties.
 */
@Implements(MediaSession.class)
public class MediaSessionShadow extends ShadowMediaSession {
    /**
     * Static so that shadows of other classes can look up a session's callback and metadata by
     * token.
     */
    static final Map<MediaSession.Token, MediaSession.Callback> callbacks = new HashMap<>();
    static final Map<MediaSession.Token, MediaMetadata> metadata = new HashMap<>();

    @RealObject
    private MediaSession session;

    @Implementation
    protected void setCallback(MediaSession.Callback callback, Handler handler) {
        callbacks.put(session.getSessionToken(), callback);
        // The direct reflector call runs the real MediaSession method instead of looping back into
        // this shadow.
        reflector(SessionReflector.class, session).setCallback(callback, handler);
    }

    @Implementation
    protected void setMetadata(MediaMetadata value) {
        metadata.put(session.getSessionToken(), value);
        reflector(SessionReflector.class, session).setMetadata(value);
        // Only controllers holding this session's token are notified; controllers for other
        // sessions keep their metadata.
        for (MediaControllerShadow controller : MediaControllerShadow.controllers)
            if (session.getSessionToken().equals(controller.token()))
                controller.executeOnMetadataChanged(value);
    }

    @Resetter
    public static void reset() {
        callbacks.clear();
        metadata.clear();
        // Controllers are cleared here too, because their list lives in MediaControllerShadow and
        // would otherwise grow across tests.
        MediaControllerShadow.controllers.clear();
        ShadowMediaSession.reset();
    }

    @ForType(MediaSession.class)
    interface SessionReflector {
        @Direct
        void setCallback(MediaSession.Callback callback, Handler handler);

        @Direct
        void setMetadata(MediaMetadata value);
    }
}
