// Stand-in for ExoPlayer r1; see README.
package com.google.android.exoplayer;

import android.os.Handler;

import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.audio.AudioTrack;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;

/** Audio renderer: plays its sample source's stream through the player. */
public class MediaCodecAudioTrackRenderer extends MediaCodecTrackRenderer {
    /** Audio renderer listener. */
    public interface EventListener extends MediaCodecTrackRenderer.EventListener {
        void onAudioTrackInitializationError(AudioTrack.InitializationException e);

        void onAudioTrackWriteError(AudioTrack.WriteException e);

        void onAudioTrackUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs);
    }

    final ExtractorSampleSource source;

    /**
     * Only the source is kept. The selector, handler, listener and capabilities are ignored, so no
     * listener events ever fire.
     */
    public MediaCodecAudioTrackRenderer(ExtractorSampleSource source, MediaCodecSelector mediaCodecSelector,
                                        Handler eventHandler, EventListener eventListener,
                                        AudioCapabilities audioCapabilities) {
        this.source = source;
    }
}
