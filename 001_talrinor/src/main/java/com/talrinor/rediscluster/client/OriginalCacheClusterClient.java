/*
 * Cluster cache client whose nodes, settings, identity and notification service come from an
 * IProvider. Every constructor ends in the synchronized init. init seeds the read/write and node
 * configs with the given timeout, redirection limit, pool config and password, and lets the
 * provider complete them. It then builds the connection handler, wires up notifications and a
 * performance monitor, and starts monitoring if enabled. The client is its own default
 * TPStatReporter, so the monitor writes stats back into the cluster through updateTPStat. close
 * tears down the three shared resources and nulls them, and later calls check for null.
 */
package com.talrinor.rediscluster.client;

import redis.clients.jedis.HostAndPort;
import com.talrinor.r2m.client.jedis.JedisPoolConfig;
import com.talrinor.rediscluster.monitor.PerformanceMonitor;
import com.talrinor.rediscluster.monitor.TPStatBuffer;
import com.talrinor.rediscluster.monitor.TPStatReporter;
import com.talrinor.rediscluster.notification.NotifyService;
import com.talrinor.rediscluster.provider.IProvider;
import com.talrinor.rediscluster.provider.ZkProvider;
import com.talrinor.rediscluster.serializer.Serializer;
import com.talrinor.rediscluster.util.ClientIdentity;

import java.io.IOException;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OriginalCacheClusterClient extends AbstractCacheClusterClient implements CacheClusterClient, ReloadableCacheClient, TPStatReporter {
    private static Logger log = LoggerFactory.getLogger(OriginalCacheClusterClient.class);

    private IProvider provider;
    private ClientIdentity clientIdentity = null;
    private NotifyService notifyService = null;
    private PerformanceMonitor performanceMonitor = null;
    /**
     * Defaults to this client; setTpStatReporter replaces it in both this field and the monitor.
     */
    protected TPStatReporter tpStatReporter = this;

    @Deprecated
    public OriginalCacheClusterClient(String id, String zooKeeperAddress, int zooKeeperTimeout, int redisTimeOut) {
        // Uses 5 redirections and a fresh default pool config.
        this(id, zooKeeperAddress, zooKeeperTimeout, redisTimeOut, 5, new JedisPoolConfig());
    }

    @Deprecated
    public OriginalCacheClusterClient(String id, String zooKeeperAddress, int zooKeeperTimeout, int redisTimeOut, int retry) {
        this(id, zooKeeperAddress, zooKeeperTimeout, redisTimeOut, retry, new JedisPoolConfig());
    }

    @Deprecated
    public OriginalCacheClusterClient(String id, String zooKeeperAddress, int zooKeeperTimeout, int redisTimeOut, int maxRedirections,
            JedisPoolConfig redisPoolConfig) {
        init(id, zooKeeperAddress, redisTimeOut, maxRedirections, redisPoolConfig, zooKeeperTimeout);
    }

    @Deprecated
    private void init(String id, String zooKeeperAddress, int redisTimeOut, int maxRedirections, JedisPoolConfig redisPoolConfig, int zooKeeperTimeout) {
        // The deprecated path builds a ZkProvider from the id, address and zooKeeperTimeout, then
        // passes an empty password and no notification service.
        IProvider iProvider = new ZkProvider(id, zooKeeperAddress, zooKeeperTimeout);
        init(iProvider, redisTimeOut, maxRedirections, "", redisPoolConfig, null);
    }

    public OriginalCacheClusterClient(IProvider iProvider, int redisTimeOut, int maxRedirections, JedisPoolConfig redisPoolConfig) {
        init(iProvider, redisTimeOut, maxRedirections, "", redisPoolConfig, null);
    }

    public OriginalCacheClusterClient(IProvider iProvider, int redisTimeOut, int maxRedirections) {
        init(iProvider, redisTimeOut, maxRedirections, "", new JedisPoolConfig(), null);
    }
    
    public OriginalCacheClusterClient(IProvider iProvider, int redisTimeOut, int maxRedirections, NotifyService notifyService) {
        init(iProvider, redisTimeOut, maxRedirections, "", new JedisPoolConfig(), notifyService);
    }
    
    public OriginalCacheClusterClient(IProvider iProvider, int redisTimeOut, int maxRedirections, JedisPoolConfig redisPoolConfig, NotifyService notifyService) {
        init(iProvider, redisTimeOut, maxRedirections, "", redisPoolConfig, notifyService);
    }

    public OriginalCacheClusterClient(IProvider iProvider, int redisTimeOut, int maxRedirections, String password, JedisPoolConfig redisPoolConfig) {
        init(iProvider, redisTimeOut, maxRedirections, password, redisPoolConfig, null);
    }

    public OriginalCacheClusterClient(IProvider iProvider, int redisTimeOut, int maxRedirections, String password) {
        init(iProvider, redisTimeOut, maxRedirections, password, new JedisPoolConfig(), null);
    }
    
    public OriginalCacheClusterClient(IProvider iProvider, int redisTimeOut, int maxRedirections, String password, NotifyService notifyService) {
        init(iProvider, redisTimeOut, maxRedirections, password, new JedisPoolConfig(), notifyService);
    }
    
    public OriginalCacheClusterClient(IProvider iProvider, int redisTimeOut, int maxRedirections, String password, JedisPoolConfig redisPoolConfig, NotifyService notifyService) {
        init(iProvider, redisTimeOut, maxRedirections, password, redisPoolConfig, notifyService);
    }

    private synchronized void init(IProvider iProvider, int redisTimeOut, int maxRedirections, String password, JedisPoolConfig redisPoolConfig, NotifyService service) {
        this.notifyService = service;
        this.provider = iProvider;
        // The caller's values are set before the provider is asked, so getConfig receives them.
        // The configs it returns replace the originals and are the ones this client keeps.
        this.readWriteConfig.setMaxRedirections(maxRedirections);
        this.nodesConfig.setRedisTimeOut(redisTimeOut);
        this.nodesConfig.setPoolConfig(redisPoolConfig);
        this.nodesConfig.setPassword(password);
        // 由 provider 补全 readWriteConfig 和 nodesConfig
        this.readWriteConfig = this.provider.getConfig(this.readWriteConfig);
        this.nodesConfig = this.provider.getConfig(this.nodesConfig);
        clientIdentity = this.provider.getClientIdentity();

        performanceMonitor = new PerformanceMonitor(60000L);
        Set<HostAndPort> nodes = this.provider.getClusterNodes();
        nodesConfig.setNodes(nodes);
        // The handler is built only when the provider lists at least one node and none exists yet.
        // With an empty node list connectionHandler stays null, and updateTPStat checks for that.
        if(nodes.size()>0 && connectionHandler == null ){
            connectionHandler = initConnectionHandler(nodesConfig, provider.getClientIdentity(), false);
        }


        // An explicit service wins; otherwise the provider's service is used. With neither, the
        // client runs without notifications.
        if (notifyService == null) {
            notifyService = this.provider.getNotifyService();
        }
        if (notifyService != null) {
            // The service receives this client and its identity.
            notifyService.init(this, clientIdentity);
        }
        if (performanceMonitor != null) {
            // The monitor gets the same handler the client uses. It runs only while monitoring is
            // enabled in readWriteConfig, and afterReadWriteConfigSet re-checks that flag when the
            // config changes.
            performanceMonitor.setTpStatReporter(tpStatReporter);
            performanceMonitor.setConnectionHandler(connectionHandler);
            if (readWriteConfig.isMonitorEnable()) {
                performanceMonitor.start();
            }
        }
    }

    
    @Override
    public synchronized void close() throws IOException {
        log.info("[OriginalCacheClusterClient] close");
        if (performanceMonitor != null) {
            performanceMonitor.close();
            performanceMonitor= null;
        }
        if (notifyService != null) {
            notifyService.close();
            notifyService = null;
        }
        if (connectionHandler != null) {
            connectionHandler.close();
            connectionHandler = null;
        }
    }

    @Override
    TPStatBuffer getStatBuffer() {
        // Returns null once close has dropped the monitor.
        if (performanceMonitor == null)
            return null;
        else
            return performanceMonitor.getStatBuffer();
    }

    @Override
    public void updateTPStat(String prefix, String stat, int historyCnt){
        // Without a handler, stats are dropped silently; this happens when init saw no nodes, or
        // after close.
        if (connectionHandler == null)
            return;
        // The key is the prefix plus this client's uuid, so each client instance keeps its own
        // history list.
        String monitoryKey = prefix + clientIdentity.getUuid();
        // The newest stat goes to the head and the trim keeps indices 0 through historyCnt. The
        // 1800 expiry is reset on every report, so the list lapses once reports stop.
        this.lpush(monitoryKey, stat);
        this.ltrim(monitoryKey, 0L, historyCnt);
        this.expire(monitoryKey, 1800);
    }

    @Override
    public void clearTPStat(String prefix) {
        // Deletes the same per-client key that updateTPStat writes to.
        String monitoryKey = prefix + clientIdentity.getUuid();
        this.del(monitoryKey);
    }

    @Override
    public void shutdownReporter() throws IOException {
    }

    @Override
    public void afterReadWriteConfigSet() {
        // After close the monitor is null, and config changes no longer start or cancel it.
        if(performanceMonitor != null ) {
            if (this.readWriteConfig.isMonitorEnable()) {
                performanceMonitor.start();
            } else {
                performanceMonitor.cancel();
            }
        }
    }

    public void setTpStatReporter(TPStatReporter tpStatReporter) {
        this.tpStatReporter = tpStatReporter;
        // Relies on the monitor existing, which holds from init until close.
        this.performanceMonitor.setTpStatReporter(tpStatReporter);
    }

    public void setObjSerializer(Serializer<Object> objSerializer) {
        this.objSerializer = objSerializer;
    }
}
