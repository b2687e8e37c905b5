/*
 * Wraps another executor and forwards each task given to execute to it, so fulfillment work runs
 * on that executor's queue and threads.
 */
package com.peldevo.dlreader;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class FulfillmentExecutor extends PausableExecutor {

	private ThreadPoolExecutor rmsdkExecutor; 
	
	public FulfillmentExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue, ThreadPoolExecutor actualExecutor) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, TimeUnit.NANOSECONDS, workQueue);
		rmsdkExecutor = actualExecutor;
	}

	@Override
	public void execute(Runnable r) {
	    // Forwarding means tasks wait in the wrapped executor's queue rather than this one's.
	    rmsdkExecutor.execute(r);
	}
}
