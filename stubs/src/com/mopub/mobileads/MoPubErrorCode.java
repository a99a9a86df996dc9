// Stand-in for the MoPub SDK's error codes; see README.
package com.mopub.mobileads;

public enum MoPubErrorCode {
    /**
     * MoPub defines many more codes.
     */
    NO_FILL(3);

    private final int code;

    MoPubErrorCode(int code) {
        this.code = code;
    }

    public int getIntCode() {
        return code;
    }
}
