package com.pf.inktera.activities.utils;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;

/**
 * An AsyncTask whose plain execute() runs on a thread pool rather than one serial thread, so
 * tasks that block (RMSDK waits, queue loops) do not hold up the others. onPreExecute runs on the
 * calling thread; onProgressUpdate, onPostExecute and onCancelled run on the main looper.
 */
public abstract class AsyncTaskOnExecutor<Params, Progress, Result> {

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final FutureTask<Result> mFuture;
	/**
	 * volatile because cancel may run on any thread, while the flag is read on the worker and on
	 * the main looper.
	 */
	private volatile boolean mCancelled;
	private boolean mStarted;
	private Params[] mParams;

	public AsyncTaskOnExecutor() {
		mFuture = new FutureTask<Result>(new Callable<Result>() {
			@Override
			public Result call() throws Exception {
				// mParams is written before exec.execute, and handing the task to an Executor
				// makes that write visible to the worker.
				return doInBackground(mParams);
			}
		}) {
			@Override
			protected void done() {
				Result result = null;
				try {
					result = get();
				} catch (CancellationException e) {
					// cancelled: onCancelled follows
				} catch (InterruptedException e) {
					// cancelled while running
				} catch (ExecutionException e) {
					// Rethrown from done() on the worker thread. postFinish is then not reached,
					// so neither onPostExecute nor onCancelled runs.
					throw new RuntimeException("An error occurred while executing doInBackground()", e.getCause());
				}
				// A cancelled or interrupted task arrives here with a null result. The mCancelled
				// flag decides which callback runs.
				postFinish(result);
			}
		};
	}

	/**
	 * Runs the task on the shared thread pool of AsyncTask (several threads).
	 */
	public final AsyncTaskOnExecutor<Params, Progress, Result> execute(Params... params) {
		return executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}

	public final AsyncTaskOnExecutor<Params, Progress, Result> executeOnExecutor(Executor exec, Params... params) {
		synchronized (this) {
			// Synchronized so two threads calling execute at once cannot both start the task.
			if (mStarted) {
				throw new IllegalStateException("Cannot execute task: a task can be executed only once");
			}
			mStarted = true;
		}
		onPreExecute();
		mParams = params;
		exec.execute(mFuture);
		return this;
	}

	public final boolean cancel(boolean mayInterruptIfRunning) {
		// Set before the future is cancelled, so the finish posted by done() calls onCancelled. A
		// task that ended just before cancel also gets onCancelled if its finish has not run yet.
		mCancelled = true;
		return mFuture.cancel(mayInterruptIfRunning);
	}

	protected void onPreExecute() {
	}

	protected abstract Result doInBackground(Params... params);

	protected void onProgressUpdate(Progress... values) {
	}

	protected void onPostExecute(Result result) {
	}

	protected void onCancelled() {
	}

	/**
	 * Delivers the values to onProgressUpdate on the main looper, unless the task was cancelled.
	 */
	protected final void publishProgress(final Progress... values) {
		if (!mCancelled) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					onProgressUpdate(values);
				}
			});
		}
	}

	private void postFinish(final Result result) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mCancelled) {
					onCancelled();
				} else {
					onPostExecute(result);
				}
			}
		});
	}
}
