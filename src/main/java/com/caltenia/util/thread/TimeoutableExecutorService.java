/*
 * Runs tasks on a wrapped executor and enforces a per-task time limit. Each submit hands the task
 * to the watched executor, then queues a WatchDog on an internal cached pool. The WatchDog blocks
 * on the returned Future for the timeout and cancels it with interruption if the task has not
 * finished by then. Shutdown calls reach both executors, while isShutdown and isTerminated report
 * only on the watched one. execute is refused because it yields no Future to watch.
 */
package com.caltenia.util.thread;

import com.caltenia.log.Log;
import com.caltenia.util.StringUtils;

import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class TimeoutableExecutorService extends AbstractExecutorService {

	private ExecutorService watchedExecutorService;
	private ExecutorService watchingExecutorService;

	private long timeout;
	private TimeUnit timeoutTimeUnit;

	private Log log;
	
	private class WatchDog implements Runnable {
		private Future<?> watchedFuture;

		public WatchDog(Future<?> watchDoggedFuture) {
			watchedFuture = watchDoggedFuture;
		}

		@Override
		public void run() {

			// A null Future has nothing to wait on, so the watchdog ends at once.
			if (watchedFuture == null)
				return;

			try {

				watchedFuture.get(timeout, timeoutTimeUnit);

				log
						.note(null,
								"Watchdog execution completed: no intervention for watched process was needed");

			} catch (InterruptedException e) {

				log
						.note(
								null,
								"Watchdog execution interrupted: Watched process will not be watched anymore - expecting that the watched process has been interrupted either");
				log.exception(null, e);
				// Restores the interrupt flag that catching InterruptedException cleared, so the
				// watching pool's thread still sees it.
				Thread.currentThread().interrupt();

			} catch (ExecutionException e) {

				log
						.note(
								null,
								"Watchdog execution completed: watched process terminated with an exception: %s",
								StringUtils.trimExceptionInclCause(e));

			} catch (CancellationException e) {

				log
						.note(
								null,
								"Watchdog execution completed: Watched process has been cancelled externally: %s",
								StringUtils.trimExceptionInclCause(e));

			} catch (TimeoutException e) {

				// cancel(true) interrupts the task's thread; it returns false when the task
				// finished or was cancelled between the timeout and this call.
				if (watchedFuture.cancel(true))
					log
							.error(
									null,
									"Watchdog execution completed: interrupt signal sent to the watched process due to timeout");
				else
					log
							.error(
									null,
									"Watchdog execution completed: Failed to interrupt watched process after timeout has expired");

			} catch (Exception e) {

				log
						.error(
								null,
								"Watchdog execution failed: Watched process will not be watched anymore");
				log.exception(null, e);

			}
		}
	}

	public TimeoutableExecutorService(Log log,
			ExecutorService watchedExecutorService, long timeout, TimeUnit timeoutTimeUnit) {
		this.log = log;
		this.watchedExecutorService = watchedExecutorService;
		// A cached pool adds threads as needed, so each task still running keeps one watchdog
		// thread blocked for up to the timeout.
		watchingExecutorService = Executors.newCachedThreadPool();
		this.timeout = timeout;
		this.timeoutTimeUnit = timeoutTimeUnit;
	}

	@Override
	public void shutdown() {
		watchedExecutorService.shutdown();
		watchingExecutorService.shutdown();
	}

	@Override
	public List<Runnable> shutdownNow() {
		// Only the watched executor's unstarted tasks are returned; pending watchdogs are
		// discarded.
		List<Runnable> neverExecuted = watchedExecutorService.shutdownNow();
		watchingExecutorService.shutdownNow();
		return neverExecuted;
	}

	@Override
	public boolean isShutdown() {
		return watchedExecutorService.isShutdown();
	}

	@Override
	public boolean isTerminated() {
		return watchedExecutorService.isTerminated();
	}

	@Override
	public boolean awaitTermination(long timeout, TimeUnit unit)
			throws InterruptedException {
		boolean terminated = watchedExecutorService.awaitTermination(timeout,
				unit);
		// Watchdogs get only one millisecond here and their result is ignored, so the return value
		// reflects the watched executor alone.
		watchingExecutorService.awaitTermination(1, TimeUnit.MILLISECONDS);
		return terminated;
	}

	@Override
	public void execute(Runnable command) {
		throw new UnsupportedOperationException(
				"Unable to execute tasks directly");
	}

	@Override
	public Future<?> submit(Runnable task) {
		Future<?> future = watchedExecutorService.submit(task);
		// The timeout counts from when the watchdog begins waiting, which can include time the
		// task spends queued in the watched executor.
		watchingExecutorService.submit(new WatchDog(future));
		return future;
	}

	@Override
	public <T> Future<T> submit(Runnable task, T result) {
		Future<T> future = watchedExecutorService.submit(task, result);
		watchingExecutorService.submit(new WatchDog(future));
		return future;
	}

	@Override
	public <T> Future<T> submit(Callable<T> task) {
		Future<T> future = watchedExecutorService.submit(task);
		watchingExecutorService.submit(new WatchDog(future));
		return future;
	}

}
