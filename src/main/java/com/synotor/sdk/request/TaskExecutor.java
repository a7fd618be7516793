package com.synotor.sdk.request;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Singleton. Callers add tasks to taskQueue, and one pool thread running workerLoop feeds them
 * into the pool.
 */
public class TaskExecutor {
    private static final TaskExecutor instance = new TaskExecutor();

    /**
     * The pool grows past 4 threads only once these 10 slots are full. Past 10 threads and 10
     * queued tasks, rejectionHandler runs.
     */
    private ArrayBlockingQueue workQueue = new ArrayBlockingQueue(10);
    /**
     * Holds at most 10 pending tasks; put blocks while it is full.
     */
    private LinkedBlockingQueue<Future<?>> taskQueue = new LinkedBlockingQueue(10);

    private int corePoolSize = 4;
    private int maxPoolSize = 10;
    private long keepAliveTime = 10;
    // Endlessly moves pending tasks from the task queue into the pool
    private Runnable workerLoop = new Runnable() {
        @Override
        public void run() {
            while (true) {
                FutureTask task = null;
                try {
                    task = (FutureTask) taskQueue.take();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                executor.execute(task);
            }
        }
    };

    // Tasks the pool rejects are put back into the task queue. This runs on workerLoop's thread,
    // the queue's only taker, so when the queue is full it runs the task there instead of
    // waiting for room that nobody would make.
    private RejectedExecutionHandler rejectionHandler = new RejectedExecutionHandler() {
        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
            // Wrapped with a null result so workerLoop's FutureTask cast still succeeds when
            // the task comes back round.
            if (!taskQueue.offer(new FutureTask(r, null))) {
                r.run();
            }
        }
    };

    private ThreadPoolExecutor executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveTime
            , TimeUnit.SECONDS, workQueue, rejectionHandler);

    private TaskExecutor() {
        // workerLoop keeps one core thread for the life of the pool, leaving 3 core threads for
        // tasks.
        executor.execute(workerLoop);
    }

    public static TaskExecutor getInstance() {
        return instance;
    }

    /**
     * A null task is ignored.
     */
    public void enqueue(FutureTask task){
        if (task != null) {
            try {
                taskQueue.put(task);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }
    }
}
