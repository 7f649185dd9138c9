/*
 * Supplies cluster nodes, config and a notify service from a config center through a
 * CCNotifyService. afterPropertiesSet combines tenant name, tenant app, group and app name into a
 * ClientIdentity and creates the service from address and token. Every lookup method then
 * delegates to that service. The config loaders fall back to the caller's object when nothing is
 * stored or the read fails, and the password is applied to every node config returned.
 */
package com.talrinor.rediscluster.provider;

import com.google.gson.Gson;
import redis.clients.jedis.HostAndPort;
import com.talrinor.rediscluster.config.v2.NodesConfig;
import com.talrinor.rediscluster.config.v2.ReadWriteConfig;
import com.talrinor.rediscluster.notification.NotifyService;
import com.talrinor.rediscluster.notification.service.CCNotifyService;
import com.talrinor.rediscluster.util.ClientIdentity;
import com.talrinor.rediscluster.util.EncryptUtil;
import com.talrinor.rediscluster.util.RWPolicy;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

public class CCProvider implements IProvider ,InitializingBean {

    private final static Logger log = LoggerFactory.getLogger(CCProvider.class);
    private ClientIdentity clientIdentity;
    private CCNotifyService ccNotifyService;
    private String token;
    private String address;
    private String password;
    private String tenantName;
    private String tenantApp;
    private String groupName;
    private String appName;
    private RWPolicy rwPolicy;

    public void setAddress(String address) {
        this.address = address;
    }

    public void setToken(String token) {
        this.token = token;
    }


    public void setTenantApp(String tenantApp) {
        this.tenantApp = tenantApp;
    }

    public void setTenantName(String tenantName) {
        this.tenantName = tenantName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    /**
     * Only the result of EncryptUtil.decrypt is kept, and that value is what getConfig puts on
     * node configs.
     */
    public void setPassword(String password) {
        this.password = EncryptUtil.decrypt(password);
    }

    public void setRwPolicy(RWPolicy rwPolicy) {
        this.rwPolicy = rwPolicy;
    }

    /**
     * Must run after all setters, since both the identity and the service are built from their
     * values. Every method below dereferences ccNotifyService or clientIdentity, so none of them
     * works before this runs.
     */
    @Override
    public void afterPropertiesSet() {
        clientIdentity = new ClientIdentity(tenantName,tenantApp,groupName,appName);

        this.ccNotifyService = new CCNotifyService(address,token,clientIdentity);
    }

    /**
     * Synchronized, so concurrent callers fetch the topology one at a time.
     */
    @Override
    public synchronized Set<HostAndPort> getClusterNodes() {
        return ccNotifyService.getTopo();
    }

    @Override
    public NodesConfig getConfig(NodesConfig nodesConfig) {
        log.info("[CCProvider] reloading JedisPoolConfig on startup");
        // The password is set on the incoming config before the remote read, so the fallback
        // returned on null JSON or on an error still carries it. A parsed config replaces the
        // input entirely and gets the same password.
        nodesConfig.setPassword(this.password);

        try {
            String configJson = ccNotifyService.getNodeConfigJson(clientIdentity.getFullName());
            if (configJson == null) {
                log.info("[CCProvider] skip reloading JedisPoolConfig");
                return nodesConfig;
            }
            NodesConfig config = new Gson().fromJson(configJson, NodesConfig.class);
            config.setPassword(password);
            return config;
        } catch(Exception e) {
            log.error("[CCProvider] reload JedisPoolConfig err ",e);
        }
        return nodesConfig;
    }

    @Override
    public ReadWriteConfig getConfig(ReadWriteConfig readWriteConfig) {
        log.info("[CCProvider] reloading ReadWriteConfig on startup");
        try {
            String configJson = ccNotifyService.getRwConfigJson(clientIdentity.getFullName());
            // When nothing is stored, the configured rwPolicy, if set, is applied to the caller's
            // config.
            if (configJson == null){
                log.info("[CCProvider] skip reloading ReadWriteConfig");
                if (rwPolicy != null){
                    readWriteConfig.setReadWritePolicy(rwPolicy);
                }
                return readWriteConfig;
            }
            readWriteConfig = new Gson().fromJson(configJson, ReadWriteConfig.class);
        } catch(Exception e) {
            log.error("[CCProvider] reload ReadWriteConfig err ", e);
        }
        // After a parse error this is still the caller's object, because the assignment happens
        // only once fromJson succeeds.
        return readWriteConfig;
    }

    @Override
    public NotifyService getNotifyService() {

        return ccNotifyService;
    }

    @Override
    public Integer getDcId() {
        return ccNotifyService.getDcId();
    }

    @Override
    public String toString() {
        return "CCProvider{" +
                "name='" + clientIdentity.getFullName() + '\'' +
                ", address=" + address +
                '}';
    }

    @Override
    public ClientIdentity getClientIdentity() {
        return clientIdentity;
    }
    @Override
    public String getAppName() {
        return clientIdentity.getAppName();
    }
}
