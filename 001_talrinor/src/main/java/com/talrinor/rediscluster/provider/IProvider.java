/*
 * Contract for a source of Redis cluster node addresses and per-client settings: the node set, a
 * client identity, overloads that take and return a NodesConfig or a ReadWriteConfig, a
 * notification service and a data-center id.
 */
package com.talrinor.rediscluster.provider;

import redis.clients.jedis.HostAndPort;
import com.talrinor.rediscluster.config.v2.NodesConfig;
import com.talrinor.rediscluster.config.v2.ReadWriteConfig;
import com.talrinor.rediscluster.notification.NotifyService;
import com.talrinor.rediscluster.util.ClientIdentity;

import java.util.Set;

public interface IProvider {
    public Set<HostAndPort> getClusterNodes();

    public ClientIdentity getClientIdentity();

    @Deprecated
    public String getAppName();

    NodesConfig getConfig(NodesConfig nodesConfig);

    ReadWriteConfig getConfig(ReadWriteConfig readWriteConfig);

    public NotifyService getNotifyService();

    public Integer getDcId();
}
