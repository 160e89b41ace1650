package io.fabric.sdk.android.services.concurrency;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the crash reporter's (Fabric) thread pool: a plain thread pool of the given sizes.
 */
public class PriorityThreadPoolExecutor extends ThreadPoolExecutor {

    private PriorityThreadPoolExecutor(int corePoolSize, int maxPoolSize) {
        // FIFO queue here, without Fabric's priority ordering.
        super(corePoolSize, maxPoolSize, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    }

    public static PriorityThreadPoolExecutor create(int corePoolSize, int maxPoolSize) {
        return new PriorityThreadPoolExecutor(corePoolSize, maxPoolSize);
    }
}
