/*
 * Binder returned by onBind; it carries the PlayerService for bound clients.
 */
package com.renvezo.radiobox;

import android.os.Binder;

public final class ServiceBinder extends Binder {
    final PlayerService service;

    public ServiceBinder(PlayerService service) {
        this.service = service;
    }
}
