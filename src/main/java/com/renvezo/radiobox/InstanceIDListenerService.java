package com.renvezo.radiobox;

public class InstanceIDListenerService extends com.google.android.gms.iid.b_2 {
    @Override
    public final void a() {
        // Instance ID token was refreshed
        WorkerService.startGcmRegistration(this);
    }
}
