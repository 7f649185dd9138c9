/*
 * Runs a list of TaskUnits in priority stages. runTasks sorts the tasks by getPriorityOfQueue,
 * gathers equal priorities into one batch and passes each batch to executeBatchTasks.
 * executeBatchTasks runs one task on the calling thread and sends the others to a BlockThreadPool
 * pool wrapped in RunnableTask. It then waits on a latch that those wrappers count down before the
 * next batch starts. The caller's ThreadContainer thread-locals are snapshotted once per batch and
 * installed on each worker for the length of its task.
 */
package com.talrinor.rediscluster.common.task;

import com.talrinor.rediscluster.common.task.pool.BlockThreadPool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultiTaskDispatcher {
	
	Logger logger = LoggerFactory.getLogger(getClass());

	private Executor pool = null;
	
	private Map<Executor, ThreadGroup> poolMap = null;

	private MultiTaskDispatcher() {
		this(null);
	}

	private MultiTaskDispatcher(Properties properties) {
		pool = BlockThreadPool.getBlockThreadPool(properties);
		poolMap = BlockThreadPool.poolMap;
	}

	private Comparator<TaskUnit> taskUnitComparator = new Comparator<TaskUnit>() {
		@Override
		public int compare(TaskUnit t1, TaskUnit t2) {
			return t1.getPriorityOfQueue() - t2.getPriorityOfQueue();
		}
	};

	public void runTasks(List<TaskUnit> tasks) {

		// Sorts the caller's list in place, so the list must be modifiable; nullsFirst puts null
		// entries at the front, where the loop skips them. Example: priorities [2, 1, null, 1]
		// become [null, 1, 1, 2] and run as batch {1, 1}, then batch {2}.
		Collections.sort(tasks, Comparator.nullsFirst(taskUnitComparator));

		// sort the tasks into sequential list.
		Integer currentPriority = null;
		// A HashSet compares with TaskUnit equality, so the same task listed twice at one priority
		// runs once, and order inside a batch is not list order.
		Set<TaskUnit> batchSet = new HashSet<TaskUnit>();
		for (TaskUnit unit : tasks) {
			// null ?
			if (unit == null) {
				continue;
			}
			// first matched ?
			if (currentPriority == null) {
				currentPriority = unit.getPriorityOfQueue();
			}

			// equals?
			if (currentPriority.intValue() == unit.getPriorityOfQueue()) {
				batchSet.add(unit);
				continue;
			}

			// execute true?
			if (!batchSet.isEmpty()) {
				// Blocks until the previous batch finishes; clearing the set right after depends
				// on this wait.
				executeBatchTasks(batchSet);
			}

			// reset?
			batchSet.clear();
			currentPriority = unit.getPriorityOfQueue();
			// re-add the new?
			batchSet.add(unit);
		}

		// maybe remain in set the last one.
		if (!batchSet.isEmpty()) {
			executeBatchTasks(batchSet);
		}

	}

	/**
	 * execute the batch async tasks.
	 * 
	 * @param set
	 */
	private void executeBatchTasks(Set<TaskUnit> set) {
		CountDownLatch endSignal;
		try {
			// The first task runs on this thread, so only size - 1 pool tasks count down; a
			// one-task batch gets a count of 0 and does not block at await.
			endSignal = new CountDownLatch(set.size() - 1);
			
			// Taken on the caller's thread before any task starts, so every pool task in the batch
			// gets the same values.
			Map<String, Object> snap = ThreadContainer.getAllThreadLocalSnapshot();

			boolean first = true;
			TaskUnit firstTask = null;

			for (TaskUnit task : set) {
				// first task would be runned in current thread.
				if (first) {
					firstTask = task;
					first = false;
					continue;
				}

				// regular execution in thread pool.
				pool.execute(new RunnableTask(task, endSignal, snap));
			}

			// run first in current thread.
			if (firstTask != null) {
				Thread current = Thread.currentThread();
				String orginalName = current.getName();
				try {
					// Renames the caller while it runs the task. If the pool uses the caller's
					// group named main, the name "main" becomes "main_BlockThread-0$main".
					current.setName(poolMap.get(pool).getName() + "_" + BlockThreadPool.currentMainThreadName + "$"
							+ orginalName);
					firstTask.execute();
				} catch (Exception e) {
					current.setName(orginalName);
					logger.error("子任务出错:{}", e.getMessage());
				} finally {
					current.setName(orginalName);
				}
			}			
			endSignal.await(); // wait the signal.
		} catch (Exception e) {
			if (e instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			}
			logger.error("执行批量任务出错:{}", e.getMessage());
		}
	}

	/**
	 * Wraps one pool task, installs the snapshot and runs the task. It then releases the latch and
	 * removes the installed thread-locals so the reused pool thread does not keep them.
	 */
	class RunnableTask implements Runnable {

		TaskUnit task;
		CountDownLatch end;
		Map<String, Object> threadSnap;

		RunnableTask(TaskUnit task, CountDownLatch end, Map<String, Object> threadSnap) {
			this.task = task;
			this.end = end;
			this.threadSnap = threadSnap;
		}

		@Override
		public void run() {
			try {
				if (threadSnap != null) {
					Set<String> keys = threadSnap.keySet();
					for (String index : keys) {
						ThreadContainer.getMyThreadLocal(index).set(threadSnap.get(index));
					}
				}
				task.execute();
			} catch (Exception e) {
				logger.error("子任务出错:{}", e.getMessage());
			} finally {
				end.countDown(); // signal down.
				if (threadSnap != null) {
					Set<String> keys = threadSnap.keySet();
					for (String index : keys) {
						ThreadContainer.getMyThreadLocal(index).remove();
					}
				}
				threadSnap = null;
			}
		}
	}

	public static void main(String[] args) {
		// Seven tasks with distinct priorities 0 to 6 form seven one-task batches, so each runs in
		// turn on the main thread.
		MultiTaskDispatcher dispatcher = new MultiTaskDispatcher();
		List<TaskUnit> tasks = new ArrayList<TaskUnit>();
		for (int i = 0; i < 7; i++) {
			tasks.add(new TestUnit(i));
		}
		dispatcher.runTasks(tasks);
	}

}
