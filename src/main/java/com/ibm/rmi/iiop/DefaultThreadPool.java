/*
 * Runs ORB work on daemon threads through a ThreadPoolExecutor sized from the ORB's settings; init
 * must run before startWork. The SynchronousQueue holds no work, so execute hands a task to an
 * idle thread or starts one up to the maximum, and past that the rejection handler either starts
 * an extra thread or blocks the caller.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ThreadPool;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The default thread pool, sized by com.ibm.CORBA.ThreadPool.MinimumSize, MaximumSize,
 * InactivityTimeout (ms, -1 for none) and IsGrowable. When every thread is busy, a growable pool
 * starts an extra thread; otherwise the work waits for a free one.
 */
public class DefaultThreadPool implements ThreadPool {
    private ThreadPoolExecutor executor;

    public void init(com.ibm.CORBA.iiop.ORB orb) {
        int min = orb.getThreadPoolMinSize();
        // Raised to at least min and 1: min 4 with max 2 gives 4, min 0 with max 0 gives 1.
        int max = Math.max(Math.max(min, 1), orb.getThreadPoolMaxSize());
        long timeout = orb.getThreadPoolTimeOut();
        final boolean growable = orb.getThreadPoolIsGrowable();
        ThreadFactory factory = new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "ORB worker");
                // Daemon threads do not keep the JVM running.
                t.setDaemon(true);
                return t;
            }
        };
        RejectedExecutionHandler whenBusy = new RejectedExecutionHandler() {
            public void rejectedExecution(Runnable r, ThreadPoolExecutor pool) {
                // After cleanup, new work is dropped.
                if (pool.isShutdown()) {
                    return;
                }
                if (growable) {
                    // The extra thread runs only this task and is not counted by the pool.
                    pool.getThreadFactory().newThread(r).start();
                } else {
                    try {
                        // Blocks the calling thread until a pool thread takes the task.
                        pool.getQueue().put(r);
                    } catch (InterruptedException e) {
                        // The task is dropped and the interrupt flag restored for the caller.
                        Thread.currentThread().interrupt();
                    }
                }
            }
        };
        // A negative timeout becomes Long.MAX_VALUE, so idle threads above min effectively never
        // end.
        executor = new ThreadPoolExecutor(min, max, timeout < 0 ? Long.MAX_VALUE : timeout, TimeUnit.MILLISECONDS,
                                          new SynchronousQueue(), factory, whenBusy);
    }

    public void startWork(Runnable work) {
        executor.execute(work);
    }

    public void cleanup() {
        // Running work finishes; later startWork calls reach the rejection handler, which drops
        // them.
        executor.shutdown();
    }
}
