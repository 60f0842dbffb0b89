/*
 * Shuts an executor down and blocks until all of its tasks have finished, with no deadline;
 * ResourceCloser uses it for executor resources.
 */
package com.example.uniplugin_jt808;

import android.os.Build;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

public final class ExecutorShutdown {

    public static void shutdownAndAwait(ExecutorService executorService) {
        // On API levels above M the common ForkJoinPool is left alone, since shutting it down has
        // no effect and waiting on it would not return.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M
                && executorService == ForkJoinPool.commonPool()) {
            return;
        }

        boolean isTerminated = executorService.isTerminated();
        if (!isTerminated) {
            executorService.shutdown();
            boolean interrupted = false;
            while (!isTerminated) {
                try {
                    // Waits in one-day steps until the executor terminates. The first interrupt
                    // switches to shutdownNow and later interrupts are absorbed. The interrupt
                    // flag is restored at the end so callers still see it.
                    isTerminated = executorService.awaitTermination(1, TimeUnit.DAYS);
                } catch (InterruptedException e) {
                    if (!interrupted) {
                        executorService.shutdownNow();
                        interrupted = true;
                    }
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private ExecutorShutdown() {}
}
