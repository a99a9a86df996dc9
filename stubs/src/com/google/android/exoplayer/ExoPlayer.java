// Stand-in for ExoPlayer r1; see README.
package com.google.android.exoplayer;

/** The player, its playback states and its listener. */
public interface ExoPlayer {
    int STATE_BUFFERING = 3;
    int STATE_READY = 4;

    /** Player factory. */
    final class Factory {
        /**
         * rendererCount is ignored here, while the real factory sizes the player for that many
         * renderers.
         */
        public static ExoPlayer newInstance(int rendererCount) {
            return new ExoPlayerImpl();
        }
    }

    /** Player listener: state changes, play-when-ready committed, errors. */
    interface Listener {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayWhenReadyCommitted();

        void onPlayerError(ExoPlaybackException error);
    }

    void addListener(Listener listener);

    void prepare(TrackRenderer... renderers);

    void setPlayWhenReady(boolean playWhenReady);

    boolean getPlayWhenReady();

    void seekTo(long positionMs);

    void release();
}
