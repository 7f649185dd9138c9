/*
 * Gives a client's connection handler and its current and default read-write and node configs, and
 * lets callers replace them; afterReadWriteConfigSet is the hook run after a new read-write config
 * is set.
 */
package com.talrinor.rediscluster.client;

import com.talrinor.r2m.client.jedis.JedisClusterConnectionHandler;
import com.talrinor.rediscluster.config.v2.NodesConfig;
import com.talrinor.rediscluster.config.v2.ReadWriteConfig;

public interface ReloadableCacheClient {
	
	JedisClusterConnectionHandler getConnectionHandler();
	
    ReadWriteConfig getReadWriteConfig();
    
    ReadWriteConfig getDefaultRwConfig();
    
    NodesConfig getNodesConfig();
    
    NodesConfig getDefaultNodesConfig();
    
    void setReadWriteConfig(ReadWriteConfig readWriteConfig);
    
    void afterReadWriteConfigSet();
    
    void setNodesConfig(NodesConfig nodesConfig);
}
