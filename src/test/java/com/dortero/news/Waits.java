package com.dortero.news;

import android.os.AsyncTask;
import android.os.Looper;

import com.squareup.picasso.Picasso;

import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import static org.robolectric.Shadows.shadowOf;

/**
 * Lets the app run as it would on a device: the main looper advances in steps of 50 ms of clock
 * time while background tasks (AsyncTask, Picasso, the replacement server) work in real time.
 */
public final class Waits {

    /** Runs the main looper until the condition holds (an exception counts as not yet), or fails after 15 s. */
    public static void until(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            Exception last = null;
            try {
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
            } catch (Exception e) {
                last = e;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what, last);
            }
            step();
        }
    }

    /**
     * Each test is a new app process, but statics survive: Picasso's singleton keeps a dispatcher
     * thread whose delayed messages wait on the test clock, which starts again at every test. A
     * new process starts with no Picasso, so each test gets its own.
     */
    public static void newPicasso() {
        ReflectionHelpers.setStaticField(Picasso.class, "singleton", null);
    }

    /**
     * Lets the pages a test leaves loading finish within that test: a task that ends later would
     * post its result into the next test's app, whose setup then runs it on views of a gone one.
     */
    public static void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        until("the background tasks", () -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty()
                && shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** Runs the main looper for about the given time. */
    public static void idle(long millis) {
        for (long t = 0; t < millis; t += 50) {
            step();
        }
    }

    private static void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
