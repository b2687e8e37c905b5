package com.welbelor.core;

/**
 * Helper class for parallel execution.
 * 
 * In conjunction with ExceptionalThread
 * could run multiple threads.
 * 
 */
public class Parallel {

	/**
	 * Starts all threads before joining any so they run at once; after all end, the first stored
	 * exception in argument order is thrown.
	 */
	public static void run(final ExceptionalThread... aThreads) throws Exception {
		for (Thread t : aThreads) {
			t.start();
		}

		for (Thread t : aThreads) {
			try {
				t.join();
			} catch (InterruptedException e) {
			}
		}

		for (final ExceptionalThread t : aThreads) {
			final Exception e = t.getException();

			if (e != null) {
				throw e;
			}
		}
	}

}
