package com.talrinor.rediscluster.monitor;

import java.io.IOException;

/**
 * <p>
 * TPæ•°æ®æ•èŽ·å¹¶è¾“å‡ºçš„æŽ¥å£ã€‚
 * </p>
 *
 */
public interface TPStatReporter {

	/**
	 * <p>
	 * Update Statesã€‚
	 * </p>
	 *
	 * @param prefix æ•°æ®æ‰€å±žé›†ç¾¤
	 * @param stat ç»Ÿè®¡æ•°æ®
	 * @param historyCnt åŽ†å²é‡‡æ ·ç‚¹ä¸ªæ•°
	 */
	void updateTPStat(String prefix, String stat, int historyCnt);

	/**
	 * <p>
	 * Clear Statesã€‚
	 * </p>
	 *
	 * @param prefix æ•°æ®æ‰€å±žé›†ç¾¤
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
