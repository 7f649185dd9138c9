package com.talrinor.rediscluster.monitor;

import java.io.IOException;

/**
 * <p>
 * TP数据捕获并输出的接口。
 * </p>
 *
 */
public interface TPStatReporter {

	/**
	 * <p>
	 * Update States。
	 * </p>
	 *
	 * @param prefix 数据所属集群
	 * @param stat 统计数据
	 * @param historyCnt 历史采样点个数
	 */
	void updateTPStat(String prefix, String stat, int historyCnt);

	/**
	 * <p>
	 * Clear States。
	 * </p>
	 *
	 * @param prefix 数据所属集群
	 */
	void clearTPStat(String prefix);

	/**
	 * <p>
	 * Shutdown the Reporter
	 * </p>
	 *
	 */
	void shutdownReporter() throws IOException;

}
