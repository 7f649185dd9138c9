/*
 * Resets the live node configuration's timeout, version and pool settings to the client's
 * defaults, then rebuilds the slot cache from the result.
 */
package com.talrinor.rediscluster.notification.command;

import com.talrinor.rediscluster.client.ReloadableCacheClient;
import com.talrinor.rediscluster.config.v2.NodesConfig;
import com.talrinor.rediscluster.notification.CommandHandler;
import com.talrinor.rediscluster.notification.NotifyDataProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultNodesHandler implements CommandHandler<NodesConfig> {
	private static Logger log = LoggerFactory.getLogger(DefaultNodesHandler.class);

	@Override
	public void processChanges(ReloadableCacheClient cacheClient, NotifyDataProvider dataProvider,
			String appName) {
		NodesConfig nodesConfig = cacheClient.getNodesConfig();
		NodesConfig defaultNodesConfig = cacheClient.getDefaultNodesConfig();
		nodesConfig.setRedisTimeOut(defaultNodesConfig.getRedisTimeOut());
		nodesConfig.setVersion(defaultNodesConfig.getVersion());
		// The clone gives the live config its own pool object instead of sharing the default's.
		nodesConfig.setPoolConfig(defaultNodesConfig.getPoolConfig().clone());

		// Nodes and password stay those of the live config; only the three copied fields come from
		// the defaults.
		cacheClient.getConnectionHandler().rebuildSlotsCache(nodesConfig.getNodes(),
				nodesConfig.getPoolConfig(), nodesConfig.getRedisTimeOut(), nodesConfig.getPassword());
		log.info("[DefaultNodesConfig {}] end - {}", appName, nodesConfig.toString());
	}
}
