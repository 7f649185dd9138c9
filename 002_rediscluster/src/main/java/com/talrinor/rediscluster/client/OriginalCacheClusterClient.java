/*
 * Builds its ActualCacheClusterClient at construction and delegates operations and handler
 * registration to it.
 */
package com.talrinor.rediscluster.client;

import com.talrinor.rediscluster.IHandler;

public class OriginalCacheClusterClient extends AbstractCacheClusterClient implements CacheClusterClient {

	/**
	 * Set once in the constructor and returned by every getClient() call.
	 */
	private ActualCacheClusterClient actualCacheClusterClient;

	/**
	 * Shorter constructors fill in defaults and chain to the full one: config becomes new
	 * WyredisConfig() with 1 and 1, and retry becomes 0.
	 */
	public OriginalCacheClusterClient(String id, String zooKeeperAddress, int zooKeeperTimeout, int redisTimeOut) {
		this(id, zooKeeperAddress, zooKeeperTimeout, redisTimeOut, new WyredisConfig());
	}

	public OriginalCacheClusterClient(String id, String zooKeeperAddress, int zooKeeperTimeout, int redisTimeOut,
			WyredisConfig config) {

		this(id, zooKeeperAddress, zooKeeperTimeout, redisTimeOut, config, 0);
	}

	public OriginalCacheClusterClient(String id, String zooKeeperAddress, int zooKeeperTimeout, int redisTimeOut,
			int retry) {
		this(id, zooKeeperAddress, zooKeeperTimeout, redisTimeOut, new WyredisConfig(), retry);
	}

	public OriginalCacheClusterClient(String id, String zooKeeperAddress, int zooKeeperTimeout, int redisTimeOut,
			WyredisConfig config, int retry) {
		actualCacheClusterClient = new ActualCacheClusterClient(id, zooKeeperAddress, zooKeeperTimeout, redisTimeOut,
				config, retry);
	}

	@Override
	public ActualCacheClusterClient getClient() {
		return actualCacheClusterClient;
	}

	/**
	 * Forwards to the delegate; handlers are kept there, not in this class.
	 */
	public void registerHandler(IHandler handler) {
		actualCacheClusterClient.registerHandler(handler);
	}

	public void unregisterHandler(IHandler handler) {
		actualCacheClusterClient.unregisterHandler(handler);
	}
}
