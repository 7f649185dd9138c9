/*
 * Builds a ThreadPoolExecutor with an unbounded queue from optional Properties. It uses the same
 * keys and defaults as BlockThreadPool except blockingSize, and it records each pool and its
 * thread group in its own static poolMap. Threads are created in the chosen group and named
 * group_Thread-n.
 */
package com.talrinor.rediscluster.common.task.pool;

import com.talrinor.rediscluster.common.util.ValidateUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 默认核心4个线程，最多8个。
 * 
 *
 */
public class ThreadPool {

	public static String currentMainThreadName = "Thread-" + 0;

	/**
	 * Separate from BlockThreadPool.poolMap; each call adds one entry.
	 */
	public static Map<Executor, ThreadGroup> poolMap = new HashMap<Executor, ThreadGroup>();

	/**
	 * 构建一个无界线程池。
	 * 
	 * @param properties
	 * @return
	 */
	public static Executor getThreadPool(Properties properties) {

		// default value.
		int poolSize = 4;
		int maxPoolSize = 8;
		int keepAliveTime = 60;
		final ThreadGroup finalGroup;
		ThreadGroup group = null;
		// Only values that ValidateUtil.isIntNumber accepts replace the defaults: 4 core threads,
		// 8 max and 60 s keep-alive. A max below the core size is raised to it.
		if (properties != null && ValidateUtil.isIntNumber(properties.getProperty(PoolConstant.poolSize))) {
			poolSize = Integer.valueOf(properties.getProperty(PoolConstant.poolSize));
		}
		if (properties != null && ValidateUtil.isIntNumber(properties.getProperty(PoolConstant.maxPoolSize))) {
			maxPoolSize = Integer.valueOf(properties.getProperty(PoolConstant.maxPoolSize));
		}
		maxPoolSize = Math.max(maxPoolSize, poolSize);
		if (properties != null && ValidateUtil.isIntNumber(properties.getProperty(PoolConstant.keepAliveTime))) {
			keepAliveTime = Integer.valueOf(properties.getProperty(PoolConstant.keepAliveTime));
		}
		// Group choice is the same as in BlockThreadPool: a new named group, or else the calling
		// thread's group.
		if (properties != null && !ValidateUtil.isNull(properties.getProperty(PoolConstant.threadGroupName))) {
			group = new ThreadGroup(properties.getProperty(PoolConstant.threadGroupName));
		} else {
			Thread parent = Thread.currentThread();
			group = parent.getThreadGroup();
		}

		finalGroup = group;
		
		// A LinkedBlockingDeque built without a capacity holds up to Integer.MAX_VALUE tasks.
		// Tasks therefore queue rather than start threads past poolSize until that many are
		// waiting.
		Executor pool = new ThreadPoolExecutor(poolSize, maxPoolSize, keepAliveTime, TimeUnit.SECONDS,
				new LinkedBlockingDeque<Runnable>(), new ThreadFactory() {
					AtomicLong nextNum = new AtomicLong(1);

					@Override
					public Thread newThread(Runnable r) {
						// Per-pool counter from 1, so in group main the first thread is
						// main_Thread-1.
						String threadName = "Thread-" + nextNum.getAndIncrement();
						if (finalGroup != null) {
							threadName = finalGroup.getName() + "_" + threadName;
						}
						return new Thread(finalGroup, r, threadName);
					}
				});

		poolMap.put(pool, group);
		return pool;
	}

	public static Executor getThreadPool() {
		return getThreadPool(null);
	}

}
