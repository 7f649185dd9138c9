/*
 * Builds a ThreadPoolExecutor with a bounded queue from optional Properties, falling back to
 * defaults. It records each pool with its thread group in the static poolMap, where
 * MultiTaskDispatcher reads the group name. Worker threads are created in that group and named
 * after it. Each call builds and registers a new pool, and nothing here removes entries.
 */
package com.talrinor.rediscluster.common.task.pool;

import com.talrinor.rediscluster.common.util.ValidateUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 阻塞线程池。
 * 
 *
 */
public class BlockThreadPool {

	/**
	 * Fixed label that MultiTaskDispatcher places inside the caller's temporary thread name.
	 */
	public static String currentMainThreadName = "BlockThread-" + 0;
	
	/**
	 * Static HashMap filled by every call and shared with MultiTaskDispatcher, which looks up its
	 * own pool here.
	 */
	public static Map<Executor, ThreadGroup> poolMap = new HashMap<Executor, ThreadGroup>();

	/**
	 * 构建一个阻塞线程池。
	 * 
	 * @param properties
	 * @return
	 */
	public static Executor getBlockThreadPool(Properties properties) {

		// default value.
		int poolSize = 4;
		int maxPoolSize = 8;
		int keepAliveTime = 60;
		int blockingSize = 200;// default 200

		final ThreadGroup finalGroup;
		ThreadGroup group = null;
		// Only values that ValidateUtil.isIntNumber accepts replace the defaults: 4 core threads,
		// 8 max, 60 s keep-alive and a 200-slot queue. A max below the core size is raised to it.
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
		if (properties != null && ValidateUtil.isIntNumber(properties.getProperty(PoolConstant.blockingSize))) {
			blockingSize = Integer.valueOf(properties.getProperty(PoolConstant.blockingSize));
		}
		// If threadGroupName passes the ValidateUtil.isNull check, a new group with that name is
		// made; otherwise threads join the caller's group, e.g. main.
		if (properties != null && !ValidateUtil.isNull(properties.getProperty(PoolConstant.threadGroupName))) {
			group = new ThreadGroup(properties.getProperty(PoolConstant.threadGroupName));
		} else {
			Thread parent = Thread.currentThread();
			group = parent.getThreadGroup();
		}

		finalGroup = group;
		
		// With an ArrayBlockingQueue of blockingSize slots, threads beyond poolSize start only
		// once the queue is full. When the queue is full and maxPoolSize threads are busy,
		// ThreadPoolExecutor's default handler throws RejectedExecutionException from execute.
		Executor pool = new ThreadPoolExecutor(poolSize, maxPoolSize, keepAliveTime, TimeUnit.SECONDS,
				new ArrayBlockingQueue<Runnable>(blockingSize), new ThreadFactory() {
					AtomicLong nextNum = new AtomicLong(1);

					@Override
					public Thread newThread(Runnable r) {
						// The counter is per pool and starts at 1, so in group main the first
						// thread is main_BlockThread-1.
						String threadName = "BlockThread-" + nextNum.getAndIncrement();
						if (finalGroup != null) {
							threadName = finalGroup.getName() + "_" + threadName;
						}
						return new Thread(finalGroup, r, threadName);
					}
				});

		poolMap.put(pool, group);
		return pool;
	}

	public static Executor getBlockThreadPool() {
		return getBlockThreadPool(null);
	}
}
