package com.talrinor.rediscluster.common.task;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertTrue;

import com.talrinor.rediscluster.common.task.pool.BlockThreadPool;
import com.talrinor.rediscluster.common.task.pool.PoolConstant;
import com.talrinor.rediscluster.common.task.pool.ThreadPool;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ThreadPoolExecutor;

import org.testng.annotations.Test;

public class MultiTaskDispatcherTest {

	static class Recorder implements TaskUnit {
		final int priority;
		final String name;
		final List<String> log;

		Recorder(int priority, String name, List<String> log) {
			this.priority = priority;
			this.name = name;
			this.log = log;
		}

		@Override
		public void execute() {
			log.add(name + "|" + Thread.currentThread().getName() + "|" + ThreadContainer.getMyThreadLocal("user").get());
		}

		@Override
		public int getPriorityOfQueue() {
			return priority;
		}
	}

	@Test
	public void runsBatchesByPriorityAndCopiesThreadLocals() throws Exception {
		Properties props = new Properties();
		props.setProperty(PoolConstant.poolSize, "1");
		props.setProperty(PoolConstant.threadGroupName, "disp");
		// The program only starts it from main(); its constructors are private.
		Constructor<MultiTaskDispatcher> ctor = MultiTaskDispatcher.class.getDeclaredConstructor(Properties.class);
		ctor.setAccessible(true);
		MultiTaskDispatcher dispatcher = ctor.newInstance(props);

		List<String> log = Collections.synchronizedList(new ArrayList<String>());
		ThreadContainer.getMyThreadLocal("user").set("alice");
		String caller = Thread.currentThread().getName();
		dispatcher.runTasks(new ArrayList<TaskUnit>(Arrays.asList(new Recorder(2, "late", log),
				new Recorder(1, "a", log), new Recorder(1, "b", log))));

		assertEquals(log.size(), 3);
		assertTrue(log.get(2).startsWith("late|"), log.toString());
		List<String> batch = new ArrayList<String>(log.subList(0, 2));
		Collections.sort(batch);
		String pool = batch.get(0).contains("$") ? batch.get(1) : batch.get(0);
		String onCaller = batch.get(0).contains("$") ? batch.get(0) : batch.get(1);
		assertTrue(pool.endsWith("|disp_BlockThread-1|alice"), pool);
		assertTrue(onCaller.endsWith("|disp_BlockThread-0$" + caller + "|alice"), onCaller);
		assertEquals(Thread.currentThread().getName(), caller);

		// the pool thread dropped the copied value once its task ended
		ThreadContainer.getMyThreadLocal("user").remove();
		log.clear();
		dispatcher.runTasks(new ArrayList<TaskUnit>(Arrays.asList(new Recorder(1, "c", log), new Recorder(1, "d", log))));
		for (String line : log) {
			assertTrue(line.endsWith("|null"), line);
		}
	}

	@Test
	public void poolsReadSizesFromProperties() {
		Properties props = new Properties();
		props.setProperty(PoolConstant.poolSize, "3");
		props.setProperty(PoolConstant.maxPoolSize, "many");
		props.setProperty(PoolConstant.blockingSize, "5");
		ThreadPoolExecutor block = (ThreadPoolExecutor) BlockThreadPool.getBlockThreadPool(props);
		assertEquals(block.getCorePoolSize(), 3);
		assertEquals(block.getMaximumPoolSize(), 8);
		assertEquals(block.getQueue().remainingCapacity(), 5);
		assertEquals(BlockThreadPool.poolMap.get(block), Thread.currentThread().getThreadGroup());

		props.setProperty(PoolConstant.keepAliveTime, "7");
		props.setProperty(PoolConstant.threadGroupName, "grp");
		ThreadPoolExecutor plain = (ThreadPoolExecutor) ThreadPool.getThreadPool(props);
		assertEquals(plain.getCorePoolSize(), 3);
		assertEquals(plain.getKeepAliveTime(java.util.concurrent.TimeUnit.SECONDS), 7);
		assertEquals(plain.getQueue().remainingCapacity(), Integer.MAX_VALUE);
		assertEquals(ThreadPool.poolMap.get(plain).getName(), "grp");
		assertNull(ThreadPool.poolMap.get(block));

		// a core size above the default max of 8 raises the max with it
		props.setProperty(PoolConstant.poolSize, "12");
		ThreadPoolExecutor big = (ThreadPoolExecutor) ThreadPool.getThreadPool(props);
		assertEquals(big.getMaximumPoolSize(), 12);
		block.shutdown();
		plain.shutdown();
		big.shutdown();
	}
}
