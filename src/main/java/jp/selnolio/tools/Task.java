/*
 * Runs a Runnable as a java.util.TimerTask, logging any Throwable it throws instead of letting it
 * escape.
 */
package jp.selnolio.tools;

import java.util.Timer;
import java.util.TimerTask;

import jp.selnolio.logging.Logger;

public class Task extends TimerTask {

	private static final Logger logger = Logger.getLogger(Task.class);
	private final Runnable task;

	public Task(final Runnable task) {
		this.task = task;
	}

	public void run() {
		try {
			this.task.run();
		} catch (final Throwable th) {
			// An exception leaving run would end the Timer's thread and cancel the timer.
			logger.error("Error occurred.", th);
		}
	}

	public static void schedule(final Timer timer, final Runnable task, final long delay) {
		timer.schedule(new Task(task), delay);
	}
}
