/*
 * Serves a fixed, caller-supplied node set as a provider, with no loading or persistence. The
 * config overloads return their argument, and the notification service and data-center id are
 * null.
 */
package com.talrinor.rediscluster.provider;

import redis.clients.jedis.HostAndPort;
import com.talrinor.rediscluster.config.v2.NodesConfig;
import com.talrinor.rediscluster.config.v2.ReadWriteConfig;
import com.talrinor.rediscluster.notification.NotifyService;
import com.talrinor.rediscluster.util.ClientIdentity;

import java.util.Set;

public class JedisClusterProvider implements IProvider {
    private Set<HostAndPort> nodes;
    /**
     * Only the deprecated one-argument constructor keeps this default and uses it as the identity
     * name.
     */
    private String appName = "ua-JedisClusterProvider";
    private final ClientIdentity clientIdentity;

    public JedisClusterProvider(String appName, Set<HostAndPort> nodes) {
        this.appName = appName;
        // Keeps the caller's set reference as given, so later changes to that set show through
        // getClusterNodes.
        this.nodes = nodes;
        this.clientIdentity = new ClientIdentity(appName);

    }

    @Deprecated
    public JedisClusterProvider(Set<HostAndPort> nodes) {
        this.nodes = nodes;
        this.clientIdentity = new ClientIdentity(appName);
    }

    @Override
    public Set<HostAndPort> getClusterNodes() {
        // Returns the stored reference directly; it is null if the constructor received null.
        return this.nodes;
    }

    @Override
    public ClientIdentity getClientIdentity() {
        return clientIdentity;
    }

    @Override
    public String toString() {
        return "JedisClusterProvider{" +
                "nodes=" + nodes +
                '}';
    }

    @Override
    public NodesConfig getConfig(NodesConfig nodesConfig) {
        return nodesConfig;
    }

    @Override
    public ReadWriteConfig getConfig(ReadWriteConfig readWriteConfig) {
        return readWriteConfig;
    }

    @Override
    public NotifyService getNotifyService() {
        return null;
    }

    @Override
    public Integer getDcId() {
        return null;
    }

    @Override
    public String getAppName() {
        // Reads the name from clientIdentity, not from the appName field.
        return clientIdentity.getAppName();
    }
}
