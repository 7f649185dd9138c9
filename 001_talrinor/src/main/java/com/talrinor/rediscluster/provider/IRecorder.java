package com.talrinor.rediscluster.provider;

import com.talrinor.r2m.client.jedis.HostAndPort;

import java.util.Set;

/**
 * Persists a node set. The implementations here throw ConfigErrorException on failure.
 */
public interface IRecorder {
    public boolean saveClusterNodes(Set<HostAndPort> nodes);
}
