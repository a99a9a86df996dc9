/*
 * Starts GCM registration again through WorkerService whenever the instance ID token is refreshed.
 */
package com.renvezo.radiobox;

public class InstanceIDListenerService extends com.google.android.gms.iid.InstanceIDListenerService {
    @Override
    public final void onTokenRefresh() {
        // Instance ID token was refreshed
        WorkerService.startGcmRegistration(this);
    }
}
