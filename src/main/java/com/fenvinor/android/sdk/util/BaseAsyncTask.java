package com.fenvinor.android.sdk.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * A task run on a thread pool, whose result is handed to the main thread unless it is cancelled.
 *
 */
public abstract class BaseAsyncTask<Params, Progress, Result> {

	// Parallel: a load task waits inside doInBackground for the init task
	private static final ExecutorService executor = Executors.newCachedThreadPool();
	private volatile boolean cancelled = false;
	private Future<?> future;

	protected abstract Result doInBackground(Params ... params);

	protected void onPostExecute(final Result result) {
	}

	@SafeVarargs
	public final void execute(final Params ... params) {
		final Handler handler = new Handler(Looper.getMainLooper());
		future = executor.submit(new Runnable() {
			@Override
			public void run() {
				final Result result = doInBackground(params);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (!cancelled) {
							onPostExecute(result);
						}
					}
				});
			}
		});
	}

	public final boolean cancel(final boolean mayInterruptIfRunning) {
		cancelled = true;
		return future != null && future.cancel(mayInterruptIfRunning);
	}

	public final boolean isCancelled() {
		return cancelled;
	}
}
