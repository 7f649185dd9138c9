/*
 * Persists a set of cluster node addresses. The file-backed providers implement it.
 */
package com.talrinor.rediscluster.provider;

import redis.clients.jedis.HostAndPort;

import java.util.Set;

public interface IRecorder {
    public boolean saveClusterNodes(Set<HostAndPort> nodes);
}
