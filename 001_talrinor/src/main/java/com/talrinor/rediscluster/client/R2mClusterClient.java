/*
 * A Spring bean cluster client. After its properties are set, it merges the provider's
 * configuration with the injected one, fetches the cluster nodes and builds the connection
 * handler. It then wires the notify service and a performance monitor. Destruction closes all
 * three in turn. It also acts as its own stats reporter: updateTPStat pushes each stat string onto
 * a Redis list keyed by prefix plus the client uuid, trims it and sets an expiry, and clearTPStat
 * deletes that list.
 */
package com.talrinor.rediscluster.client;

import redis.clients.jedis.HostAndPort;
import com.talrinor.r2m.client.jedis.JedisPoolConfig;
import com.talrinor.rediscluster.exeption.DefaultStartUpExceptionProcessor;
import com.talrinor.rediscluster.exeption.StartUpExceptionHandler;
import com.talrinor.rediscluster.monitor.PerformanceMonitor;
import com.talrinor.rediscluster.monitor.TPStatBuffer;
import com.talrinor.rediscluster.monitor.TPStatReporter;
import com.talrinor.rediscluster.notification.NotifyService;
import com.talrinor.rediscluster.provider.IProvider;
import com.talrinor.rediscluster.serializer.Serializer;
import com.talrinor.rediscluster.util.ClientIdentity;
import com.talrinor.rediscluster.util.NodesUtil;

import java.io.IOException;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class R2mClusterClient extends AbstractCacheClusterClient implements InitializingBean, DisposableBean, CacheClusterClient, ReloadableCacheClient, TPStatReporter {
    private static Logger log = LoggerFactory.getLogger(R2mClusterClient.class);
    protected IProvider provider;
    protected StartUpExceptionHandler startUpExceptionHandler = new DefaultStartUpExceptionProcessor();
    protected NotifyService notifyService = null;
    protected ClientIdentity clientIdentity = null;
    /**
     * Defaults to this client, so the monitor's stats are written into the cluster through
     * updateTPStat.
     */
    protected TPStatReporter tpStatReporter = this;
    protected PerformanceMonitor performanceMonitor = null;


    @Override
    public synchronized void afterPropertiesSet() {
        if (connectionHandler == null) {
            log.info("[R2mClusterClient] start");
            try {
                // The injected settings are saved as defaults before the provider replaces
                // nodesConfig and readWriteConfig, so getDefaultRwConfig and getDefaultNodesConfig
                // return the injected values.
                defaultRwConfig = this.readWriteConfig.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            defaultNodesConfig.setRedisTimeOut(nodesConfig.getRedisTimeOut());
            defaultNodesConfig.setVersion(nodesConfig.getVersion());
            defaultNodesConfig.setPassword(nodesConfig.getPassword());
            defaultNodesConfig.setPoolConfig(nodesConfig.getPoolConfig().clone());
            nodesConfig = provider.getConfig(nodesConfig);
            Set<HostAndPort> nodes;
            try {
                nodes = provider.getClusterNodes();
            } catch (Exception e) {
                // If the nodes cannot be fetched, this logs and returns early, leaving the notify
                // service and performance monitor unset.
                log.error("[R2mClusterClient] failed to get cluster nodes", e);
                return;
            }
            nodesConfig.setNodes(nodes);
            NodesUtil.logNodes(nodes);
            clientIdentity = provider.getClientIdentity();
            readWriteConfig = provider.getConfig(readWriteConfig);
            // The client's DC id is fetched only when the policy value is above 3, e.g. 4 sets it
            // and 3 does not; the same flag is passed to initConnectionHandler.
            boolean getDc = readWriteConfig.getReadWritePolicy().value() > 3;
            if (getDc) {
                readWriteConfig.setClientDcId(provider.getDcId());
            }
            // An empty node set leaves connectionHandler null, and updateTPStat then does nothing.
            if (nodes.size() > 0) {
                try {
                    connectionHandler = initConnectionHandler(nodesConfig, clientIdentity, getDc);
                } catch(RuntimeException e) {
                    log.info("==================================================");
                    connectionHandler = null;
                    startUpExceptionHandler.handleClusterInitException(e);
                }
            }
        }
        // An injected notify service takes precedence over the provider's.
        if (notifyService == null) {
            notifyService = provider.getNotifyService();
        }
        if(notifyService != null) {
            notifyService.init(this, clientIdentity);
        }
        // The monitor receives the handler built above, which is still null if startup failed; it
        // is started only when monitoring is enabled, and afterReadWriteConfigSet can start or
        // cancel it later.
        performanceMonitor = new PerformanceMonitor(60 * 1000L);
        performanceMonitor.setTpStatReporter(tpStatReporter);
        performanceMonitor.setConnectionHandler(connectionHandler);
        if (readWriteConfig.isMonitorEnable()) {
            performanceMonitor.start();
        }
    }

    public void setObjSerializer(Serializer<Object> objSerializer) {
        this.objSerializer = objSerializer;
    }

    public void setTpStatReporter(TPStatReporter tpStatReporter) {
        this.tpStatReporter = tpStatReporter;
    }

    public void setRedisTimeOut(int redisTimeOut) {
        nodesConfig.setRedisTimeOut(redisTimeOut);
    }

    public void setRedisPoolConfig(JedisPoolConfig redisPoolConfig) {
        nodesConfig.setPoolConfig(redisPoolConfig);
    }

    public void setMaxRedirections(int maxRedirections) {
        // Values below 3 are raised to 3, e.g. 1 becomes 3 while 5 is kept.
        if (maxRedirections < 3) {
            readWriteConfig.setMaxRedirections(3);
            log.warn("[R2mClusterClient] maxRedirections must be greater than 3");
        } else {
            readWriteConfig.setMaxRedirections(maxRedirections);
        }
    }

    public void setProvider(IProvider provider) {
        this.provider = provider;
    }

    public void setNotifyService(NotifyService notifyService) {
        this.notifyService = notifyService;
    }

    public void setStartUpExceptionHandler(StartUpExceptionHandler startUpExceptionHandler) {
        this.startUpExceptionHandler = startUpExceptionHandler;
    }

    @Override
    TPStatBuffer getStatBuffer() {
        // Null before afterPropertiesSet has run and after close.
        if (performanceMonitor == null) {
            return null;
        }
        return performanceMonitor.getStatBuffer();
    }

    @Override
    public synchronized void close() throws IOException {
        log.info("[R2mClusterClient] close");
        if (performanceMonitor != null) {
            performanceMonitor.close();
            performanceMonitor = null;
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
	public void updateTPStat(String prefix, String stat, int historyCnt) {
    	if (connectionHandler == null) {
            return;
        }
		String monitoryKey = prefix + clientIdentity.getUuid();
		lpush(monitoryKey, stat);
		// LTRIM bounds are inclusive, so 0 to historyCnt keeps historyCnt + 1 entries, e.g. 10 for
		// a historyCnt of 9, newest first because of lpush.
		ltrim(monitoryKey, 0L, historyCnt);
		// Each report resets the expiry to 1800 seconds.
		expire(monitoryKey, 30 * 60);// 废弃过期的统计
	}

    @Override
	public void shutdownReporter() throws IOException {

	}
    
    @Override
    public void clearTPStat(String prefix) {
        // Deletes the same list updateTPStat writes to.
        String monitoryKey = prefix + clientIdentity.getUuid();
        del(monitoryKey);
    }

    @Override
    public void afterReadWriteConfigSet() {
        // scan thread for logger
        if (performanceMonitor != null) {
            // Does nothing until afterPropertiesSet has created the monitor.
            if (readWriteConfig.isMonitorEnable()) {
                // start schedule
                performanceMonitor.start();
            } else {
                performanceMonitor.cancel();
            }
        }
    }
    
}
