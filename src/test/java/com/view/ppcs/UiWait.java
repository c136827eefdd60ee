package com.view.ppcs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Waits for what arrives from worker threads (network replies, decoded frames): runs the main
 * looper's due tasks, lets its clock move on by the slept time, and checks again.
 */
public final class UiWait {

    private UiWait() {
    }

    /** True once the condition holds, false when timeoutMs passed first. */
    public static boolean until(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Lets the main looper run for ms of real and looper time. */
    public static void pass(long ms) {
        until(() -> false, ms);
    }
}
