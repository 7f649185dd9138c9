/*
 * Spring bean form of the client: properties arrive through the setters, afterPropertiesSet() then
 * builds the ActualCacheClusterClient and registers the handlers, and the inherited destroy()
 * closes it. Until afterPropertiesSet() has run, getClient() returns null and every operation
 * fails.
 */
package com.talrinor.rediscluster.client;

import com.talrinor.rediscluster.IHandler;

import java.util.List;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class CacheClusterClientIntegrateSpring extends AbstractCacheClusterClient implements InitializingBean,
		DisposableBean {

	private String id;

	private String zooKeeperAddress;

	private int zooKeeperTimeout;

	private int redisTimeOut;

	private WyredisConfig config;

	/**
	 * Retry count passed to the actual client; stays 0 unless setRetry is called.
	 */
	private int retry = 0;

	private List<IHandler> handlers;

	private ActualCacheClusterClient actualCacheClusterClient;

	/**
	 * A missing config becomes new WyredisConfig(), i.e. writeParallel and readParallel of 1;
	 * handlers are registered in list order, and a null list registers none. Setters called after
	 * this do not change the client already built.
	 */
	@Override
	public void afterPropertiesSet() throws Exception {
		if (config == null) {
			actualCacheClusterClient = new ActualCacheClusterClient(id, zooKeeperAddress, zooKeeperTimeout, redisTimeOut,
					new WyredisConfig(), retry);
		} else {
			actualCacheClusterClient = new ActualCacheClusterClient(id, zooKeeperAddress, zooKeeperTimeout, redisTimeOut,
					config, retry);
		}

		if (handlers != null) {
			for (IHandler handler : handlers) {
				actualCacheClusterClient.registerHandler(handler);
			}
		}

	}

	/**
	 * Returns the client built in afterPropertiesSet(), or null before it.
	 */
	@Override
	public ActualCacheClusterClient getClient() {
		return actualCacheClusterClient;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getZooKeeperAddress() {
		return zooKeeperAddress;
	}

	public void setZooKeeperAddress(String zooKeeperAddress) {
		this.zooKeeperAddress = zooKeeperAddress;
	}

	public int getZooKeeperTimeout() {
		return zooKeeperTimeout;
	}

	public void setZooKeeperTimeout(int zooKeeperTimeout) {
		this.zooKeeperTimeout = zooKeeperTimeout;
	}

	public int getRedisTimeOut() {
		return redisTimeOut;
	}

	public void setRedisTimeOut(int redisTimeOut) {
		this.redisTimeOut = redisTimeOut;
	}

	public WyredisConfig getConfig() {
		return config;
	}

	public void setConfig(WyredisConfig config) {
		this.config = config;
	}

	public int getRetry() {
		return retry;
	}

	public void setRetry(int retry) {
		this.retry = retry;
	}

	public List<IHandler> getHandlers() {
		return handlers;
	}

	public void setHandlers(List<IHandler> handlers) {
		this.handlers = handlers;
	}
}
