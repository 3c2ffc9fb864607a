/*
 * Converts each push broadcast into a start of GcmIntentService that carries only the listed keys,
 * so the service never sees other extras. startService is called on every receipt, even when none
 * of the four keys is present.
 */
package com.elrelin.coloradaptinglivewallpaper.Service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the push intent (com.google.android.c2dm.intent.RECEIVE, declared in the manifest) and
 * hands its extras msg_type, msg, sender and custom on to GcmIntentService.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context, GcmIntentService.class);
        for (String key : new String[]{"msg_type", "msg", "sender", "custom"}) {
            // Absent keys are skipped rather than copied as null. getStringExtra returns null for
            // a value that is not a String, and that null is then passed on.
            if (intent.hasExtra(key)) {
                service.putExtra(key, intent.getStringExtra(key));
            }
        }
        context.startService(service);
    }
}
