package com.renvezo.radiobox;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows a short toast from its own thread. prepare() gives this thread the Looper that Toast
 * needs, and loop() runs its messages until the looper quits, after the toast is hidden.
 */
final class ToastThread extends Thread {
    final WorkerService service;
    final String message;

    ToastThread(WorkerService service, final String message) {
        this.service = service;
        this.message = message;
    }

    @Override
    public final void run() {
        final Context context = service.getApplicationContext();
        if (context != null && message != null) {
            Looper.prepare();
            try {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            } catch (final Throwable t) {}
            // The looper quits once the short toast has been shown and hidden, so the thread ends.
            new Handler().postDelayed(Looper.myLooper()::quit, 4000);
            Looper.loop();
        }
    }
}
