/*
 * Wraps an already built connection handler as a cluster client. The shorter constructors fill in
 * a new ReadWriteConfig, a DefaultJimDbObjectSerializer and no performance monitor, and all of
 * them delegate to the four-argument one. Stats come from the monitor when one was given. close
 * closes the handler and the monitor and clears both fields.
 */
package com.talrinor.rediscluster.client;

import com.talrinor.r2m.client.jedis.JedisClusterConnectionHandler;
import com.talrinor.rediscluster.config.v2.ReadWriteConfig;
import com.talrinor.rediscluster.monitor.PerformanceMonitor;
import com.talrinor.rediscluster.monitor.TPStatBuffer;
import com.talrinor.rediscluster.serializer.DefaultJimDbObjectSerializer;
import com.talrinor.rediscluster.serializer.Serializer;

import java.io.IOException;

/**
 * Simplest implementation of CacheClient and CacheClusterClient. 
 * This class is thread safe and can be used to store redis client.
 *
 */
public class SimpleCustomClient extends AbstractCacheClusterClient implements CacheClusterClient {
    /**
     * Optional; stays null unless passed in, and then getStatBuffer returns null.
     */
    private PerformanceMonitor performanceMonitor = null;

    public SimpleCustomClient(JedisClusterConnectionHandler connectionHandler) {
        this(connectionHandler, new ReadWriteConfig(), new DefaultJimDbObjectSerializer(), null);
    }

    public SimpleCustomClient(JedisClusterConnectionHandler connectionHandler, PerformanceMonitor performanceMonitor) {
        this(connectionHandler, new ReadWriteConfig(), new DefaultJimDbObjectSerializer(), performanceMonitor);
    }
    
    public SimpleCustomClient(JedisClusterConnectionHandler connectionHandler, ReadWriteConfig readWriteConfig) {
        this(connectionHandler, readWriteConfig, new DefaultJimDbObjectSerializer(), null);
    }
    
    public SimpleCustomClient(JedisClusterConnectionHandler connectionHandler, ReadWriteConfig readWriteConfig, Serializer<Object> objSerializer) {
        this(connectionHandler, readWriteConfig, objSerializer, null);
    }
    
    /**
     * Stores all four values as given, without checking them for null.
     */
    public SimpleCustomClient(JedisClusterConnectionHandler connectionHandler, ReadWriteConfig readWriteConfig, Serializer<Object> objSerializer, PerformanceMonitor performanceMonitor) {
        this.connectionHandler = connectionHandler;
        this.readWriteConfig = readWriteConfig;
        this.objSerializer = objSerializer;
        this.performanceMonitor = performanceMonitor;
    }
    
    @Override
    TPStatBuffer getStatBuffer() {
        if (performanceMonitor == null) {
            return null;
        }
        return performanceMonitor.getStatBuffer();
    }

    @Override
	public void close() throws IOException {
		// Each field is nulled after closing, so a second close does nothing.
		if (connectionHandler != null) {
            connectionHandler.close();
            connectionHandler = null;
        }
        if (performanceMonitor != null) {
            performanceMonitor.close();
            performanceMonitor = null;
        }
	}
}
