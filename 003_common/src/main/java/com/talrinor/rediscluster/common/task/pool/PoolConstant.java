/*
 * Property keys read by BlockThreadPool and ThreadPool; keepAliveTime is in seconds, and only
 * BlockThreadPool reads blockingSize.
 */
package com.talrinor.rediscluster.common.task.pool;

public interface PoolConstant {

	/**
	 * 基本配置
	 */
	String poolSize = "poolSize";//线程池基本容量

	String maxPoolSize = "maxPoolSize";//最大容量

	String keepAliveTime = "keepAliveTime";//存活度，基本单位：秒

	/**
	 * 供设置名
	 */
	String threadGroupName = "threadGroupName";

	/**
	 * 供限制队列大小场景
	 */
	String blockingSize = "blockingSize";

}
