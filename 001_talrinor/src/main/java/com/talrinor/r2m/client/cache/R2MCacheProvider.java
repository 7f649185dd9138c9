/*
 * Builds one cluster client after Spring has injected its properties. afterPropertiesSet asks a
 * ZkProvider, built from appName and connectString, for the set of cluster nodes. It then
 * constructs a JedisCluster from those nodes with the timeouts, redirection limit and pool config
 * held in fields. The setters must therefore run before afterPropertiesSet, and getJedisCluster
 * yields null until it has run.
 */
package com.talrinor.r2m.client.cache;

import com.talrinor.r2m.client.cache.interfaces.ICache;
import redis.clients.jedis.HostAndPort;
import com.talrinor.r2m.client.jedis.JedisCluster;
import com.talrinor.rediscluster.provider.IProvider;
import com.talrinor.rediscluster.provider.ZkProvider;

import java.util.Set;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.springframework.beans.factory.InitializingBean;

@Deprecated
public class R2MCacheProvider implements ICache, InitializingBean {

    /**
     * Stays null until afterPropertiesSet assigns it; no setter rebuilds it.
     */
    private JedisCluster jedisCluster;

    private String appName;
    private String connectString;
    /**
     * These defaults apply when no setter is called, and each value is read only once, inside
     * afterPropertiesSet.
     */
    private int connectionTimeout = 2000;
    private int soTimeout = 2000;
    private int maxRedirections = 5;
    private int zkTimeout = 25000;

    private GenericObjectPoolConfig poolConfig = new GenericObjectPoolConfig();

    @Override
    public void afterPropertiesSet() throws Exception {
        // zkTimeout is passed for both timeout arguments of the provider.
        IProvider iProvider = new ZkProvider(appName, connectString, zkTimeout, zkTimeout);
        Set<HostAndPort> nodes = iProvider.getClusterNodes();
        this.jedisCluster = new JedisCluster(nodes, connectionTimeout, soTimeout, maxRedirections, poolConfig);
    }

    @Override
    public JedisCluster getJedisCluster() {
        return jedisCluster;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setConnectString(String connectString) {
        this.connectString = connectString;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public void setSoTimeout(int soTimeout) {
        this.soTimeout = soTimeout;
    }

    public void setMaxRedirections(int maxRedirections) {
        this.maxRedirections = maxRedirections;
    }

    public void setZkTimeout(int zkTimeout) {
        this.zkTimeout = zkTimeout;
    }

    public void setPoolConfig(GenericObjectPoolConfig poolConfig) {
        this.poolConfig = poolConfig;
    }
}
