/*
 * Fetches the group's node configuration JSON from the provider. When its version differs from the
 * live one, it installs the new config and rebuilds the slot cache.
 */
package com.talrinor.rediscluster.notification.command;

import com.google.gson.Gson;
import com.talrinor.rediscluster.client.ReloadableCacheClient;
import com.talrinor.rediscluster.config.v2.NodesConfig;
import com.talrinor.rediscluster.notification.CommandHandler;
import com.talrinor.rediscluster.notification.NotifyDataProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReloadNodesHandler implements CommandHandler<NodesConfig> {
	private static Logger log = LoggerFactory.getLogger(ReloadNodesHandler.class);

	@Override
	public void processChanges(ReloadableCacheClient cacheClient, NotifyDataProvider dataProvider,
			String appName) {
		String json = dataProvider.getNodeConfigJson(appName);
		NodesConfig newConfig = new Gson().fromJson(json, NodesConfig.class);
		// Any version difference triggers a reload, and equal versions only log. For example, live
		// 3 and received 2 still reloads.
		if (cacheClient.getNodesConfig().getVersion() != newConfig.getVersion()) {
			// The live password overrides whatever the JSON held, so the rebuild keeps using the
			// existing password.
			String passwd = cacheClient.getNodesConfig().getPassword();
			newConfig.setPassword(passwd);
			cacheClient.setNodesConfig(newConfig);
			cacheClient.getConnectionHandler().rebuildSlotsCache(newConfig.getNodes(),
					newConfig.getPoolConfig(), newConfig.getRedisTimeOut(), newConfig.getPassword());
			log.info("[ReloadNodes {}] reload end - {}", appName, json);
		} else {
			log.info("[ReloadNodes {}] same version config received v{}", appName,
					newConfig.getVersion());
		}
	}
}
