/*
 * Lets Spring build a cluster client from bean properties. The container calls the setters first
 * and then afterPropertiesSet, which creates a ZkProvider from id, address and timeout only when
 * no provider was set, then runs the parent's initialization.
 */
package com.talrinor.rediscluster.client;

import com.talrinor.rediscluster.monitor.TPStatReporter;
import com.talrinor.rediscluster.provider.ZkProvider;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * Integrate Spring Bean. <br>
 *
 */
public class CacheClusterClientIntegrateSpring extends R2mClusterClient
        implements InitializingBean, DisposableBean, ReloadableCacheClient, TPStatReporter {

    private String id;
    private String zooKeeperAddress;
    /**
     * Used as the ZkProvider timeout when setZooKeeperTimeout is never called.
     */
    private int zooKeeperTimeout = 30000;

    /**
     * Synchronized so two concurrent calls cannot both see a null provider and each create one.
     */
    @Override
    public synchronized void afterPropertiesSet() {
        if (provider == null) {
            provider = new ZkProvider(id, zooKeeperAddress, zooKeeperTimeout);
        }
        super.afterPropertiesSet();
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setZooKeeperAddress(String zooKeeperAddress) {
        this.zooKeeperAddress = zooKeeperAddress;
    }


    public void setZooKeeperTimeout(int zooKeeperTimeout) {
        this.zooKeeperTimeout = zooKeeperTimeout;
    }

}
