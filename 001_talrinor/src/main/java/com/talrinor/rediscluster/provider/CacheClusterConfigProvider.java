/*
 * Picks the first provider in an ordered list that yields any cluster nodes and forwards config
 * and notify-service lookups to it. afterPropertiesSet walks the providers, sending each failure
 * to the start-up handler and collecting its message. It reports a no-nodes error if none gave
 * nodes; otherwise it passes the node set to every recorder. finalProvider and clientIdentity come
 * from the last provider whose getClusterNodes call returned, even if the set it returned was
 * empty.
 */
package com.talrinor.rediscluster.provider;

import redis.clients.jedis.HostAndPort;
import com.talrinor.rediscluster.config.v2.NodesConfig;
import com.talrinor.rediscluster.config.v2.ReadWriteConfig;
import com.talrinor.rediscluster.exeption.ConfigErrorException;
import com.talrinor.rediscluster.exeption.DefaultStartUpExceptionProcessor;
import com.talrinor.rediscluster.exeption.NoNodesException;
import com.talrinor.rediscluster.exeption.StartUpExceptionHandler;
import com.talrinor.rediscluster.notification.NotifyService;
import com.talrinor.rediscluster.util.ClientIdentity;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

public class CacheClusterConfigProvider implements IProvider, InitializingBean {

    private static Logger log = LoggerFactory.getLogger(CacheClusterConfigProvider.class);

    private List<IProvider> providers;
    private List<IRecorder> recorders;
    private NotifyService notifyService = null;
    /**
     * When false, getNotifyService returns null even if a service was injected.
     */
    private boolean notifyServiceEnable = true;
    private IProvider finalProvider = null;
    private Set<HostAndPort> nodes = new HashSet<HostAndPort>();
    private ClientIdentity clientIdentity = null;
    /**
     * Decides whether provider, recorder and no-nodes failures stop start-up; it can be replaced
     * through the setter.
     */
    private StartUpExceptionHandler startUpExceptionHandler = new DefaultStartUpExceptionProcessor();

    /**
     * A null or empty provider list throws ConfigErrorException. Example: with providers A and B,
     * where A throws and B returns two nodes, err holds A's message and nodes is B's set. The loop
     * stops at B, and the recorders save those two nodes.
     */
    @Override
    public void afterPropertiesSet() {
        StringBuilder err = new StringBuilder();
        if (providers == null || providers.size() < 1) {
            throw new ConfigErrorException("not enough config providers");
        }
        for (IProvider currentProvider : providers) {
            try {
                nodes = currentProvider.getClusterNodes();
                finalProvider = currentProvider;
                clientIdentity = currentProvider.getClientIdentity();


            } catch (Exception e) {
                err.append("\n").append(e.getMessage()).append(" : ").append(currentProvider.toString());
                startUpExceptionHandler.handleProviderException(e);
            }
            // This check also runs after a failure, testing the set left by an earlier provider or
            // the initial empty set.
            if (nodes.size() > 0) {
                break;
            } else {
                log.warn("[ConfigProvider] try to use next provider");
            }
        }
        if (nodes.size() == 0) {
            NoNodesException e = new NoNodesException("no nodes found found from all providers :" + err.toString());
            // If the handler returns instead of throwing, start-up continues with no nodes and
            // possibly a null finalProvider.
            startUpExceptionHandler.handleNoNodesException(e);
        }

        if (recorders != null && recorders.size() > 0 && nodes.size() > 0) {
            for (IRecorder recorder : recorders) {
                try {
                    recorder.saveClusterNodes(this.nodes);
                } catch (Exception e) {
                    startUpExceptionHandler.handleRecorderException(e);
                }
            }
        }

        // Also applies when the chosen provider returned a null identity, so clientIdentity is set
        // once start-up finishes.
        if (clientIdentity == null) {
            clientIdentity = new ClientIdentity("ua-CCCP");
        }

    }

    @Override
    public NodesConfig getConfig(NodesConfig nodesConfig) {
        // Both config lookups return the caller's object unchanged when no provider was chosen.
        if (finalProvider == null) {
            log.warn("[ConfigProvider] skipping reloading nodesConfig");
            return nodesConfig;
        }

        return finalProvider.getConfig(nodesConfig);
    }

    @Override
    public ReadWriteConfig getConfig(ReadWriteConfig readWriteConfig) {
        if (finalProvider == null) {
            log.warn("[ConfigProvider] skipping reloading readWriteConfig");
            return readWriteConfig;
        }

        return finalProvider.getConfig(readWriteConfig);
    }

    @Override
    public NotifyService getNotifyService() {
        // A null finalProvider or a false enable flag gives null, even for an injected service.
        if (finalProvider == null || !notifyServiceEnable) {
            return null;
        }

        // A service injected through setNotifyService is returned as is; otherwise the chosen
        // provider's service is fetched and kept once it is non-null.
        if (notifyService == null) {
            if (finalProvider.getNotifyService() != null) {
                this.notifyService = finalProvider.getNotifyService();
            }
        }
        return notifyService;
    }

    @Override
    public Integer getDcId() {
        // Returns null whichever provider was chosen.
        return null;
    }

    @Override
    public Set<HostAndPort> getClusterNodes() {
        // Returns the field itself, so callers share the set chosen at start-up.
        return nodes;
    }


    @Override
    public ClientIdentity getClientIdentity() {
        return clientIdentity;
    }

    @Override
    public String getAppName() {
        return clientIdentity.getAppName();
    }

    public void setStartUpExceptionHandler(StartUpExceptionHandler startUpExceptionHandler) {
        this.startUpExceptionHandler = startUpExceptionHandler;
    }

    public void setProviders(List<IProvider> providers) {
        this.providers = providers;
    }

    public void setRecorders(List<IRecorder> recorders) {
        this.recorders = recorders;
    }

    public void setNotifyService(NotifyService notifyService) {
        this.notifyService = notifyService;
    }

    public void setNotifyServiceEnable(boolean notifyServiceEnable) {
        this.notifyServiceEnable = notifyServiceEnable;
    }

}
