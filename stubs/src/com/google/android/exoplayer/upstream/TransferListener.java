// Stand-in for ExoPlayer r1; see README.
package com.google.android.exoplayer.upstream;

/** Transfer listener: start and end of a transfer. */
public interface TransferListener {
    void onTransferStart();

    void onTransferEnd();
}
