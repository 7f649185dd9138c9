package com.talrinor.rediscluster.client;

import com.talrinor.r2m.client.jedis.JedisCluster;
import com.talrinor.r2m.client.jedis.JedisClusterConnectionHandler;
import com.talrinor.rediscluster.config.v2.ReadWriteConfig;
import com.talrinor.rediscluster.serializer.Serializer;

public interface ClientBaseConfig {
    /**
     * Each call may return a new cluster handle.
     */
    JedisCluster getClient();

    /**
     * Get the default Serilizer.
     * 
     * @return {@link Serializer}
     */
    Serializer<Object> getObjSerializer();

    JedisClusterConnectionHandler getConnectionHandler();

    /**
     * Get the Redis Cluster read/write configuration.
     * 
     * @return {@link ReadWriteConfig}
     */
    ReadWriteConfig getReadWriteConfig();

    /**
     * Releases the client's resources; for container shutdown callbacks.
     */
    public void destroy() throws Exception;
}
