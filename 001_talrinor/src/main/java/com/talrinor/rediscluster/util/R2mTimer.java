package com.talrinor.rediscluster.util;

import java.util.Timer;
import java.util.TimerTask;

/**
 * One daemon timer thread shared by all clients of this JVM. A cancelled task cannot be scheduled
 * again; schedule a new one instead.
 */
public class R2mTimer {
	private static final Timer timer = new Timer("r2m-timer", true);

	public static void schedule(TimerTask task, long delay, long period) {
		timer.schedule(task, delay, period);
	}

	public static void cancel(TimerTask task) {
		task.cancel();
		timer.purge();
	}
}
