/*
 * Fetches the group's read-write configuration JSON from the provider. It installs the config when
 * its version differs from the client's current one.
 */
package com.talrinor.rediscluster.notification.command;

import com.google.gson.Gson;
import com.talrinor.rediscluster.client.ReloadableCacheClient;
import com.talrinor.rediscluster.config.v2.ReadWriteConfig;
import com.talrinor.rediscluster.notification.CommandHandler;
import com.talrinor.rediscluster.notification.NotifyDataProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReloadRwConfigHandler implements CommandHandler<ReadWriteConfig> {
	private static Logger log = LoggerFactory.getLogger(ReloadRwConfigHandler.class);

	@Override
	public void processChanges(ReloadableCacheClient cacheClient, NotifyDataProvider dataProvider,
			String appName) {
		String json = dataProvider.getRwConfigJson(appName);
		ReadWriteConfig newConfig = new Gson().fromJson(json, ReadWriteConfig.class);
		// Any difference, higher or lower, swaps the config. For example, current 5 with received
		// 4 still applies it.
		if (cacheClient.getReadWriteConfig().getVersion() != newConfig.getVersion()) {
			cacheClient.setReadWriteConfig(newConfig);
			// Runs after the set so the post-set step reads the new config.
			cacheClient.afterReadWriteConfigSet();
			log.info("[ReloadRwConfig {}] reload end - {}", appName, json);
		} else {
			log.info("[ReloadRwConfig {}] same version config received v{}", appName,
					newConfig.getVersion());
		}
	}
}
