/*
 * Holds the state shared by cluster client implementations: a connection handler, the active
 * read/write and node configs with a separate default pair, an object serializer and a thread pool
 * for pipelines. Subclasses supply getStatBuffer and close, and destroy simply calls close, so
 * teardown lives in one place. The config fields are volatile and are replaced whole through the
 * setters, so other threads see the new object. getClient wraps whatever handler and
 * maxRedirections are current when it is called.
 */
package com.talrinor.rediscluster.client;

import com.talrinor.r2m.client.jedis.JedisCluster;
import com.talrinor.r2m.client.jedis.JedisClusterConnectionHandler;
import com.talrinor.r2m.client.jedis.JedisSlotBasedConnectionHandler;
import com.talrinor.rediscluster.config.v2.NodesConfig;
import com.talrinor.rediscluster.config.v2.ReadWriteConfig;
import com.talrinor.rediscluster.monitor.TPStatBuffer;
import com.talrinor.rediscluster.serializer.DefaultJimDbObjectSerializer;
import com.talrinor.rediscluster.serializer.Serializer;
import com.talrinor.rediscluster.util.ClientIdentity;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseCacheClusterClient implements ClientBaseConfig, Closeable {

    protected static Logger log = LoggerFactory.getLogger(BaseCacheClusterClient.class);

    public static final int MAX_KEY_LENGTH = 2000;

    /**
     * Not assigned in this class; getClient and getConnectionHandler return whatever a subclass
     * stored, which may be null.
     */
    volatile JedisClusterConnectionHandler connectionHandler;

    // 租户相关配置
    volatile ReadWriteConfig readWriteConfig = new ReadWriteConfig();
    volatile NodesConfig nodesConfig = new NodesConfig();

    // 租户默认相关配置
    volatile ReadWriteConfig defaultRwConfig = new ReadWriteConfig();
    volatile NodesConfig defaultNodesConfig = new NodesConfig();

    // 序列化方式
    protected Serializer<Object> objSerializer = new DefaultJimDbObjectSerializer();

    /**
     * Cached pool: it creates threads on demand through PipelineThreadFactory and reuses idle
     * ones, with no upper bound on how many run at once.
     */
    protected ExecutorService pipelineExecutor =
            Executors.newCachedThreadPool(new PipelineThreadFactory("pipeline-thread"));

    /**
     * Logs the client id and pool config, then builds a new slot-based handler; nothing is stored
     * here, so the caller must assign the result to connectionHandler.
     */
    JedisClusterConnectionHandler initConnectionHandler(NodesConfig nodesConfig, ClientIdentity clientId,
            boolean getDcFromZk) {
        log.info("[ConnectionHandler] start with clientId : {} poolConfig : {}", clientId.toString(),
                nodesConfig.getPoolConfig().toString());
        return new JedisSlotBasedConnectionHandler(nodesConfig, clientId, getDcFromZk);
    }


    @Override
    public JedisClusterConnectionHandler getConnectionHandler() {
        return connectionHandler;
    }

    /**
     * Builds a new JedisCluster on every call from the current maxRedirections and handler, so a
     * swapped config takes effect on the next call.
     */
    @Override
    public JedisCluster getClient() {
        return new JedisCluster(readWriteConfig.getMaxRedirections(), connectionHandler);
    }

    public NodesConfig getNodesConfig() {
        return nodesConfig;
    }

    public NodesConfig getDefaultNodesConfig() {
        return defaultNodesConfig;
    }

    @Override
    public ReadWriteConfig getReadWriteConfig() {
        return readWriteConfig;
    }

    public ReadWriteConfig getDefaultRwConfig() {
        return defaultRwConfig;
    }

    public void setReadWriteConfig(ReadWriteConfig readWriteConfig) {
        this.readWriteConfig = readWriteConfig;
    }

    public void setNodesConfig(NodesConfig nodesConfig) {
        this.nodesConfig = nodesConfig;
    }


    abstract TPStatBuffer getStatBuffer();

    @Override
    public abstract void close() throws IOException;

    @Override
    public Serializer<Object> getObjSerializer() {
        return objSerializer;
    }

    /**
     * Delegates to close so both shutdown paths run the same subclass teardown.
     */
    @Override
    public void destroy() throws Exception {
        close();
    }
}
