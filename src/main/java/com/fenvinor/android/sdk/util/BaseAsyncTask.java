package com.fenvinor.android.sdk.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** A task run on a thread pool, whose result is handed to the main thread unless it is cancelled. */
public abstract class BaseAsyncTask<Params, Progress, Result> {

	// Parallel: a load task waits inside doInBackground for the init task
	private static final ExecutorService executor = Executors.newCachedThreadPool();
	private volatile boolean cancelled = false;

	protected abstract Result doInBackground(Params ... params);

	protected void onPostExecute(Result result) {
	}

	/**
	 * Each call runs separately; nothing stops a task from being executed twice.
	 */
	public void execute(Params ... params) {
		Handler handler = new Handler(Looper.getMainLooper());
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// If this throws, nothing is posted and onPostExecute never runs.
				Result result = doInBackground(params);
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Checked on the main thread just before delivery, so a cancel up to that
						// moment drops the result.
						if (!cancelled) {
							onPostExecute(result);
						}
					}
				});
			}
		});
	}

	// The task runs on; only its result is dropped
	public void cancel(boolean mayInterruptIfRunning) {
		cancelled = true;
	}

	public boolean isCancelled() {
		return cancelled;
	}
}
