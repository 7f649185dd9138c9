package com.talrinor.rediscluster.monitor;

import com.google.gson.Gson;

import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Per-period counters of one client: calls, errors, redirections and the latency distribution in
 * 1 ms buckets (the last bucket takes everything from MAX_ELAPSED ms on). Command threads write
 * without locking while the timer thread reads getTPStat() and then clear(); calls that land
 * between the two are lost, which is fine for a statistic.
 */
public class TPStatBuffer {

	private static final int MAX_ELAPSED = 1000;

	private final AtomicLong count = new AtomicLong();
	private final AtomicLong error = new AtomicLong();
	private final AtomicLong redirection = new AtomicLong();
	private final AtomicLong elapsedSum = new AtomicLong();
	private final AtomicLong maxElapsed = new AtomicLong();
	private final AtomicIntegerArray elapsedBuckets = new AtomicIntegerArray(MAX_ELAPSED + 1);

	/**
	 * Called once for every finished command, failed ones included.
	 */
	public void success(int elapsed) {
		count.incrementAndGet();
		elapsedSum.addAndGet(elapsed);
		elapsedBuckets.incrementAndGet(Math.max(0, Math.min(elapsed, MAX_ELAPSED)));
		long max;
		while (elapsed > (max = maxElapsed.get()) && !maxElapsed.compareAndSet(max, elapsed)) {
		}
	}

	public void error() {
		error.incrementAndGet();
	}

	public void redirection() {
		redirection.incrementAndGet();
	}

	public void clear() {
		count.set(0);
		error.set(0);
		redirection.set(0);
		elapsedSum.set(0);
		maxElapsed.set(0);
		for (int i = 0; i <= MAX_ELAPSED; i++) {
			elapsedBuckets.set(i, 0);
		}
	}

	/**
	 * A snapshot of the current period.
	 */
	public TPStat getTPStat() {
		int[] buckets = new int[MAX_ELAPSED + 1];
		long total = 0;
		for (int i = 0; i <= MAX_ELAPSED; i++) {
			buckets[i] = elapsedBuckets.get(i);
			total += buckets[i];
		}
		TPStat stat = new TPStat();
		stat.time = System.currentTimeMillis();
		stat.count = count.get();
		stat.error = error.get();
		stat.redirection = redirection.get();
		stat.max = maxElapsed.get();
		stat.avg = stat.count == 0 ? 0 : (double) elapsedSum.get() / stat.count;
		stat.tp50 = percentile(buckets, total, 50);
		stat.tp90 = percentile(buckets, total, 90);
		stat.tp99 = percentile(buckets, total, 99);
		stat.tp999 = percentile(buckets, total, 99.9);
		return stat;
	}

	// smallest elapsed time (ms) that covers the given percent of the calls
	private static int percentile(int[] buckets, long total, double percent) {
		if (total == 0) {
			return 0;
		}
		long need = (long) Math.ceil(total * percent / 100);
		long seen = 0;
		for (int i = 0; i < buckets.length; i++) {
			seen += buckets[i];
			if (seen >= need) {
				return i;
			}
		}
		return MAX_ELAPSED;
	}

	/**
	 * The report of one period; toString() gives it as JSON, e.g.
	 * {"time":1700000000000,"count":10,"error":0,"redirection":0,"avg":1.2,"max":3,"tp50":1,"tp90":2,"tp99":3,"tp999":3}.
	 */
	public static class TPStat {
		private long time;
		private long count;
		private long error;
		private long redirection;
		private double avg;
		private long max;
		private int tp50;
		private int tp90;
		private int tp99;
		private int tp999;

		@Override
		public String toString() {
			return new Gson().toJson(this);
		}
	}
}
