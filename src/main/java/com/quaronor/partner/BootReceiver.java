/*
 * Starts LocationService as a foreground service when the system reports that boot has completed,
 * so location reporting resumes after a restart without the app being opened.
 */
package com.quaronor.partner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kotlin.jvm.internal.Intrinsics;

public final class BootReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        // A null intent or any other action does nothing.
        if (Intrinsics.areEqual(intent != null ? intent.getAction() : null, "android.intent.action.BOOT_COMPLETED")) {
            Intent locationServiceIntent = new Intent(context, LocationService.class);
            if (context != null) {
                context.startForegroundService(locationServiceIntent);
            }
        }
    }
}
