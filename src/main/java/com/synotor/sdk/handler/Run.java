package com.synotor.sdk.handler;

import android.os.Handler;
import android.os.Looper;

import com.synotor.sdk.handler.runable.Action;

import java.util.concurrent.CountDownLatch;

public class Run {
    /**
     * Runs the action on the main thread: at once when called there, else posts it and waits
     * until it has run.
     */
    public static void onUiSync(final Action action) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.call();
            return;
        }
        final CountDownLatch done = new CountDownLatch(1);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    action.call();
                } finally {
                    done.countDown();
                }
            }
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
