/*
 * Sends thumbnail work to a separate thread pool. The constructor passes the pool settings to the
 * parent class, but execute hands every task to the executor given at construction.
 */
package com.peldevo.dlreader;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThumbnailExecutor extends PausableExecutor
{
	private ThreadPoolExecutor rmsdkExecutor;

	public ThumbnailExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
			BlockingQueue<Runnable> runnableQueue, ThreadPoolExecutor executor)
	{
		super(corePoolSize, maximumPoolSize, keepAliveTime, TimeUnit.NANOSECONDS, runnableQueue);
		rmsdkExecutor = executor;
	}

	/* (non-Javadoc)
	 * @see java.util.concurrent.ThreadPoolExecutor#execute(java.lang.Runnable)
	 */
	@Override
	public void execute(Runnable command)
	{
		// Commands skip this executor's own queue and run under the rules of the wrapped executor.
		this.rmsdkExecutor.execute(command);
	}
}
