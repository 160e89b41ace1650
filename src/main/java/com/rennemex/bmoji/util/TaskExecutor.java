/*
 * Provides one shared pair of thread pools. The priority pool's PriorityBlockingQueue releases
 * waiting PriorityTask objects highest priority first, and oldest first within a priority. The
 * cached pool takes work that needs no ordering. Pool threads come from NamedThreadFactory as
 * non-daemon, normal-priority threads named Bmoji-<n>.
 */
package com.rennemex.bmoji.util;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class TaskExecutor implements Executor{
    public final static int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * For 8 processors, min(7, 4) = 4 and max(2, 4) = 4; for 2 processors, min(1, 4) = 1 is raised
     * to 2, so the core size stays between 2 and 4.
     */
    public final static int CORE_POOL_SIZE = Math.max(2, Math.min(CPU_COUNT - 1, 4));
    private final static int uncappedMaxPoolSize = CPU_COUNT * 2 + 1;
    /**
     * Twice the processor count plus one, capped at 10: 4 processors give 9, and 8 give 17, which
     * becomes 10.
     */
    public final static int MAX_POOL_SIZE = uncappedMaxPoolSize <= 10 ? uncappedMaxPoolSize : 10;
    private static final TaskExecutor INSTANCE = new TaskExecutor();
    private ExecutorService priorityExecutor;
    private ExecutorService cachedExecutor;

    private TaskExecutor() {
        this.priorityExecutor = new ThreadPoolExecutor(TaskExecutor.CORE_POOL_SIZE, TaskExecutor.MAX_POOL_SIZE,
                30, TimeUnit.SECONDS, new PriorityBlockingQueue<Runnable>(),
                new NamedThreadFactory());
        cachedExecutor = Executors.newCachedThreadPool();
    }

    public static TaskExecutor getInstance() {
        return INSTANCE;
    }

    public ExecutorService getCachedExecutor() {
        return cachedExecutor;
    }

    public void executeCached(Runnable runnable){
        cachedExecutor.execute(runnable);
    }

    @Override
    public void execute(Runnable command) {
        submit(command, false);
    }

    /**
     * 执行任务
     * @param task
     * @param isFront true在前面执行，加快速度
     */
    public PriorityTask submit(Runnable task, boolean isFront) {
        PriorityTask priorityTask;
        // Every task reaching priorityExecutor passes through here, which matters because the
        // queue orders entries with compareTo, and compareTo casts to PriorityTask; an existing
        // PriorityTask keeps its own priority and isFront is ignored.
        if (!(task instanceof PriorityTask)) {
            // Front tasks get 10 and others 5, so a front task submitted later still runs before
            // any waiting normal task.
            priorityTask = new PriorityTask(task, isFront?10:5);
        }else {
            priorityTask = (PriorityTask)task;
        }
        if (priorityExecutor != null) {
            priorityExecutor.execute(priorityTask);
        }
        return priorityTask;
    }

    public static class PriorityTask implements Comparable, Runnable {
        private static final AtomicLong SEQUENCE = new AtomicLong();
        private boolean cancelled;
        private boolean finished;
        private Runnable task;
        private int priority;
        private final long order = SEQUENCE.getAndIncrement();

        @Override
        public int compareTo(Object obj) {
            return comparePriority((PriorityTask)obj);
        }

        public PriorityTask(Runnable task, int priority) {
            this.task = task;
            this.priority = priority;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public final void run() {
            // finished becomes true after the task returns or is skipped as cancelled; if task.run
            // throws, it stays false.
            if (!isCancelled() && task!=null) {
                task.run();
            }
            finished = true;
        }

        // Higher priority first; equal priorities in the order the tasks were made (submitted).
        public int comparePriority(PriorityTask task) {
            // Negative means this task runs first: with this at 10 and the other at 5,
            // Integer.compare(5, 10) is negative; a null argument also ranks this task first.
            return task != null ? (this.priority != task.priority ? Integer.compare(task.priority, this.priority)
                    : Long.compare(this.order, task.order)) : -1;
        }
    }


    private static final class NamedThreadFactory implements ThreadFactory {
        private final AtomicInteger threadCounter = new AtomicInteger();
        private final ThreadGroup group;

        NamedThreadFactory() {
            SecurityManager securityManager = System.getSecurityManager();
            group = (securityManager != null) ? securityManager.getThreadGroup() : Thread.currentThread().getThreadGroup();
        }

        @Override
        public Thread newThread(Runnable runnable) {
            String threadName = "Bmoji" + "-" + threadCounter.getAndIncrement();
            Thread thread = new Thread(group, runnable, threadName, 0);

            // New threads inherit daemon status and priority from the creating thread, so both are
            // reset to keep pool threads ordinary.
            if (thread.isDaemon()) {
                thread.setDaemon(false);
            }

            if (thread.getPriority() != Thread.NORM_PRIORITY) {
                thread.setPriority(Thread.NORM_PRIORITY);
            }

            return thread;
        }
    }
}
