/*
 * Checks that a task handed to a paused PausableExecutor does not run until resume is called. The
 * latch stays closed through a 300 ms wait while paused, then must open within five seconds after
 * resume, and shutdownNow ends the pool whether or not the assertions pass.
 */
package com.peldevo.dlreader;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class PausableExecutorTest {

	@Test
	public void pausedTasksWaitUntilResume() throws InterruptedException {
		PausableExecutor executor = new PausableExecutor(1, 1, 0, TimeUnit.NANOSECONDS, new LinkedBlockingQueue<Runnable>());
		final CountDownLatch ran = new CountDownLatch(1);
		try {
			executor.pause();
			executor.execute(new Runnable() {
				@Override
				public void run() {
					ran.countDown();
				}
			});
			assertFalse(ran.await(300, TimeUnit.MILLISECONDS));

			executor.resume();
			assertTrue(ran.await(5, TimeUnit.SECONDS));
		} finally {
			executor.shutdownNow();
		}
	}
}
