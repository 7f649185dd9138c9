/*
 * Replaces the client's read-write configuration with a clone of its default, then runs the
 * client's post-set step.
 */
package com.talrinor.rediscluster.notification.command;

import com.talrinor.rediscluster.client.ReloadableCacheClient;
import com.talrinor.rediscluster.config.v2.ReadWriteConfig;
import com.talrinor.rediscluster.notification.CommandHandler;
import com.talrinor.rediscluster.notification.NotifyDataProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultRwConfigHandler implements CommandHandler<ReadWriteConfig> {
	private static Logger log = LoggerFactory.getLogger(DefaultRwConfigHandler.class);

	@Override
	public void processChanges(ReloadableCacheClient cacheClient, NotifyDataProvider dataProvider,
			String appName) {

		ReadWriteConfig defaultRwConfig = null;
		try {
			// A clone is installed so the stored default object is not used as the live config. If
			// cloning fails, nothing is changed.
			defaultRwConfig = cacheClient.getDefaultRwConfig().clone();
		} catch (CloneNotSupportedException e) {
			log.error("[DefaultRwConfig {}] clone error - {}", appName, e.getMessage());
			return;
		}
		cacheClient.setReadWriteConfig(defaultRwConfig);
		// Called after the set so that it sees the new config.
		cacheClient.afterReadWriteConfigSet();
		log.info("[DefaultRwConfig {}] reload default end - {}", appName, defaultRwConfig.toString());
	}
}
