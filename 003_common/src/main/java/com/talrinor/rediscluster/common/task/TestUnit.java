/*
 * Sample TaskUnit for the dispatcher's main: the constructor value is its priority, and execute
 * only sleeps.
 */
package com.talrinor.rediscluster.common.task;

import java.util.Random;

/**
 * 一个用来拉分执行任务的实现模型
 * 
 *
 */
class TestUnit implements TaskUnit {

	private int value;

	private Random random = new Random();

	public TestUnit(int value) {
		this.value = value;
	}

	@Override
	public void execute() {
		try {
			// nextInt(5) gives 0 to 4, so each run sleeps 0, 1, 2, 3 or 4 whole seconds.
			Thread.sleep((random.nextInt(5)) * 1000);
		} catch (InterruptedException e) {
		}
	}

	@Override
	public int getPriorityOfQueue() {
		return value;
	}

}
