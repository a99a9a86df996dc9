// Stand-in for ExoPlayer r1; see README.
package com.google.android.exoplayer.audio;

import android.content.Context;

/** The audio capabilities of the device. */
public class AudioCapabilities {
    public static AudioCapabilities getCapabilities(Context context) {
        // This reads nothing from the device, unlike the real one.
        return new AudioCapabilities();
    }
}
