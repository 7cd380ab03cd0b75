package com.evveria.myfamily;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Runs what the app posted to its main thread, as the tests' shared helper.
final class MainThread {

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // lets background work (AsyncTask) finish, running what it posts back
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // A 30 s cap: a condition never met ends in the assertion below failing, not in a run that
        // hangs.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
