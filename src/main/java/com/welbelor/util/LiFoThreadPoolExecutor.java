/*
 * Runs tasks on a fixed number of low-priority daemon threads and takes the most recently queued
 * task first. Both queue variants insert at the head and, once clipMaxEntries tasks are waiting,
 * remove the tail before inserting, so the oldest pending task is discarded.
 */
package com.welbelor.util;

import android.annotation.SuppressLint;

import com.welbelor.core.Application;

import java.util.concurrent.LinkedBlockingDeque;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * a custom ThreadPoolExecutor that keeps newly queued tasks at the head of the queue.
 */
@SuppressLint("NewApi")
public class LiFoThreadPoolExecutor extends ThreadPoolExecutor {

    /**
     * @param clipMaxEntries maximum number of queued tasks
     */
    public LiFoThreadPoolExecutor(int corePoolSize, int clipMaxEntries) {
        // Core and maximum sizes are equal, so the pool never grows past corePoolSize, and the
        // zero keep-alive does not retire core threads.
        super(corePoolSize, corePoolSize, 0, TimeUnit.MILLISECONDS,
                initBlockingQueue(clipMaxEntries));
        this.setThreadFactory(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r);
                t.setName("LifoPool");
                t.setDaemon(true);
                t.setPriority(Thread.MIN_PRIORITY);
                return t;
            }
        });
    }
    
    @SuppressLint("NewApi")
    private static BlockingQueue<Runnable> initBlockingQueue(final int clipMaxEntries) {
        if(Application.SDK_INT < 13) {
            return new LinkedBlockingDeque<Runnable>() {
                @Override
                public boolean offer(Runnable e) {
                    // With clipMaxEntries 3 and a queue of C,B,A, offering D drops A and leaves
                    // D,C,B; the dropped task never runs.
                    if (size() >= clipMaxEntries) {
                        removeLast();
                    }
                    return offerFirst(e);
                }
            };
        }
        else {
            return new java.util.concurrent.LinkedBlockingDeque<Runnable>() {
                @Override
                @SuppressLint("NewApi")
                public boolean offer(Runnable e) {
                    if (size() >= clipMaxEntries) {
                        removeLast();
                    }
                    return offerFirst(e);
                }
                
            };
        }
    }
    
    public void clear() {
        // Drops pending tasks only; tasks already running continue.
        getQueue().clear();
    }
}
