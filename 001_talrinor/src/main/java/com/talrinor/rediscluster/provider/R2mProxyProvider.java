/*
 * Supplies Redis cluster node addresses and per-application settings to callers through the
 * IProvider interface. getClusterNodes runs init under the instance lock, which parses the
 * semicolon-separated servers string and raises NoNodesException while no nodes are held. The
 * config getters hand back whatever object they receive.
 */
package com.talrinor.rediscluster.provider;

import redis.clients.jedis.HostAndPort;
import com.talrinor.rediscluster.config.v2.NodesConfig;
import com.talrinor.rediscluster.config.v2.ReadWriteConfig;
import com.talrinor.rediscluster.exeption.NoNodesException;
import com.talrinor.rediscluster.notification.NotifyService;
import com.talrinor.rediscluster.util.ClientIdentity;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 通过代理获取配置
 * 暂未实现
 */
public class R2mProxyProvider implements IProvider {
    private Logger                      log                = LoggerFactory.getLogger(getClass());
    /**
     * Returned as-is by getClusterNodes; once non-empty, init returns immediately.
     */
    private Set<HostAndPort>            jedisClusterNodes  = new HashSet<HostAndPort>();
    
    private final ClientIdentity        clientIdentity;

    /**
     * Semicolon-separated list; the single-argument constructor keeps this default.
     */
    private String servers ="gateway.example;";

    public R2mProxyProvider(String appName, String servers) {
        this.servers = servers;
        clientIdentity = new ClientIdentity(appName);
    }

    public R2mProxyProvider(String appName) {
        clientIdentity = new ClientIdentity(appName);
    }

    /**
     * Splitting "a;b" on ';' yields two entries; a trailing separator adds no empty entry, since
     * split drops trailing empties.
     */
    public void init() {
        if (jedisClusterNodes.size() > 0) {
            return;
        }
        String[] serverList = servers.split(";");
        for(String s:serverList){
        }

        
        if(jedisClusterNodes.size() == 0 ){   
            throw new NoNodesException("");
        }
        
    }

    @Override
    public synchronized Set<HostAndPort> getClusterNodes() {
        init();
        return jedisClusterNodes;
    }

    @Override
    public ClientIdentity getClientIdentity() {
        return this.clientIdentity;
    }


    @Override
    public String getAppName() {
        return this.clientIdentity.getAppName();
    }

    @Override
    public NodesConfig getConfig(NodesConfig nodesConfig) {
        // Echoes the argument unchanged.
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
    public String toString() {
        // Only servers is printed; node state is omitted.
        final StringBuffer sb = new StringBuffer("R2mProxyProvider{");
        sb.append("servers='").append(servers).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
