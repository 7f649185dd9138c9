/*
 * Gives callers a cluster object bound to a maxRedirections limit and a connection handler. The
 * handler is either one passed in or a slot-based handler built from start nodes, and the cluster
 * answers the master pools from the handler's cache.
 */
package com.talrinor.r2m.client.jedis;

import java.util.Map;
import java.util.Set;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

import redis.clients.jedis.HostAndPort;

/**
 * A cluster view over a connection handler that may be shared; it never closes the handler.
 */
public class JedisCluster {

    private final int maxRedirections;
    private final JedisClusterConnectionHandler connectionHandler;

    public JedisCluster(int maxRedirections, JedisClusterConnectionHandler connectionHandler) {
        this.maxRedirections = maxRedirections;
        this.connectionHandler = connectionHandler;
    }

    public JedisCluster(Set<HostAndPort> nodes, int connectionTimeout, int soTimeout, int maxRedirections,
            final GenericObjectPoolConfig poolConfig) {
        this(maxRedirections,
                new JedisSlotBasedConnectionHandler(nodes, poolConfig, connectionTimeout, soTimeout, null));
    }

    public Map<String, JedisPool> getClusterMasterNodes() {
        // Asks the handler on each call, so after rebuildSlotsCache the pools of the new cache are
        // returned.
        return connectionHandler.getMasterNodes();
    }
}
