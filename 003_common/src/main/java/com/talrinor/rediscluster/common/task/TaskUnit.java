/*
 * Work item for MultiTaskDispatcher: lower getPriorityOfQueue values run in earlier batches, and
 * equal values run together.
 */
package com.talrinor.rediscluster.common.task;

public interface TaskUnit {
	void execute();

	int getPriorityOfQueue();
}
