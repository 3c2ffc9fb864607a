/*
 * A polling wait for the tests: the HTTP client and the app post their callbacks to Robolectric's
 * paused main looper, and nothing they do happens until the test thread idles it. await alternates
 * a check of the condition, an idle of the looper and a 20 ms sleep.
 */
package com.elrelin.coloradaptinglivewallpaper;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Test support: runs the main looper until work that the local servers answer has arrived. */
public final class Servers {

    private Servers() {
    }

    /** Idles the main looper until the condition holds, failing after 15 s. */
    public static void await(String what, BooleanSupplier condition) {
        // The deadline is set once; a condition that already holds returns without idling at all.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // idle runs every task posted so far, and the sleep gives background threads time to
            // post more.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the loop goes on until the condition holds or
                // the time runs out.
                Thread.currentThread().interrupt();
            }
        }
    }
}
