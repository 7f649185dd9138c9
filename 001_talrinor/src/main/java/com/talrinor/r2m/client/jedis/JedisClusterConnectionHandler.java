package com.talrinor.r2m.client.jedis;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.exceptions.JedisConnectionException;
import redis.clients.jedis.exceptions.JedisException;

/**
 * Owns the cluster layout cache, seeds it from the first reachable start node and keeps it up to
 * date. Subclasses decide which connection serves a slot.
 */
public abstract class JedisClusterConnectionHandler implements Closeable {

    /**
     * Replaced as a whole by rebuildSlotsCache.
     */
    protected volatile JedisClusterInfoCache cache;

    private String clientName;
    private String clusterName;
    private boolean getDc;
    /**
     * Time of the last check made by renewSlotCacheLazy.
     */
    private final AtomicLong lastRenewTime = new AtomicLong();

    protected JedisClusterConnectionHandler() {
    }

    public JedisClusterConnectionHandler(Set<HostAndPort> nodes, final GenericObjectPoolConfig poolConfig,
            int connectionTimeout, int soTimeout, String password) {
        this(nodes, poolConfig, connectionTimeout, soTimeout, null, null, password, false);
    }

    public JedisClusterConnectionHandler(Set<HostAndPort> nodes, final GenericObjectPoolConfig poolConfig,
            int connectionTimeout, int soTimeout, String clientName, String clusterName, String password,
            boolean getDc) {
        this.clientName = clientName;
        this.clusterName = clusterName;
        this.getDc = getDc;
        this.cache = initializeSlotsCache(nodes, poolConfig, connectionTimeout, soTimeout, password);
    }

    public abstract Jedis getConnection();

    public abstract Jedis getSlavesConnection();

    public abstract JedisPool getConnectionPoolFromSlot(int slot);

    public abstract JedisPool getSlaveConnectionPoolFromSlot(int slot);

    public abstract Jedis getConnectionFromSlot(int slot);

    public abstract Jedis getSlaveConnectionFromSlot(int slot);

    public abstract Jedis getMixedConnectionFromSlot(int slot);

    public abstract Jedis getSlaveConnectionOfSlotFromDc(int slot, int dcId);

    public abstract Jedis getAnotherSlaveOrMasterFromSlot(int slot, int dcId);

    /**
     * A connection to the node a redirection names, adding its pool as a master when unknown.
     */
    public Jedis getConnectionFromNode(HostAndPort node) {
        cache.setMasterNodeIfNotExist(node);
        return cache.getMasterNode(JedisClusterInfoCache.getNodeKey(node)).getResource();
    }

    public Map<String, JedisPool> getNodes() {
        return cache.getAllNodes();
    }

    public Map<String, JedisPool> getMasterNodes() {
        return cache.getMasterNodes();
    }

    public Map<String, JedisPool> getSlaveNodes() {
        return cache.getSlaveNodes();
    }

    protected List<JedisPool> getShuffledNodesPool() {
        List<JedisPool> pools = new ArrayList<JedisPool>(getNodes().values());
        Collections.shuffle(pools);
        return pools;
    }

    protected List<JedisPool> getShuffledSlavesNodesPool() {
        List<JedisPool> pools = new ArrayList<JedisPool>(getSlaveNodes().values());
        Collections.shuffle(pools);
        return pools;
    }

    public String getClusterName() {
        return clusterName;
    }

    /**
     * Reloads the slots from the first node that answers.
     */
    public void renewSlotCache() {
        for (JedisPool pool : getShuffledNodesPool()) {
            Jedis jedis = null;
            try {
                jedis = pool.getResource();
                cache.discoverClusterSlots(jedis);
                return;
            } catch (JedisConnectionException e) {
                // try the next node
            } finally {
                if (jedis != null) {
                    jedis.close();
                }
            }
        }
    }

    /**
     * Reloads the slots through the given connection, or from any node when it fails.
     */
    public void renewSlotCache(Jedis jedis) {
        try {
            cache.discoverClusterSlots(jedis);
        } catch (JedisConnectionException e) {
            renewSlotCache();
        }
    }

    /**
     * renewSlotCacheIfNeed at most once per minInterval milliseconds.
     *
     * @return true when the cache was updated
     */
    public boolean renewSlotCacheLazy(long minInterval) {
        long last = lastRenewTime.get();
        long now = System.currentTimeMillis();
        if (now - last < minInterval || !lastRenewTime.compareAndSet(last, now)) {
            return false;
        }
        return renewSlotCacheIfNeed();
    }

    /**
     * Asks the first node that answers for CLUSTER SLOTS and reloads the cache only when a node
     * changed its role or joined or left.
     *
     * @return true when the cache was updated
     */
    public boolean renewSlotCacheIfNeed() {
        for (JedisPool pool : getShuffledNodesPool()) {
            Jedis jedis = null;
            try {
                jedis = pool.getResource();
                List<Object> slots = cache.checkClusterNeedUpdate(jedis);
                return slots != null && cache.discoverClusterSlots(slots, getDc);
            } catch (JedisConnectionException e) {
                // try the next node
            } finally {
                if (jedis != null) {
                    jedis.close();
                }
            }
        }
        return false;
    }

    /**
     * PINGs every node.
     *
     * @return "PONG"
     * @throws JedisException wrapping the first failure, so its message starts with the class
     *             name of the cause
     */
    public String pingAllNodes() {
        for (JedisPool pool : getNodes().values()) {
            Jedis jedis = null;
            try {
                jedis = pool.getResource();
                jedis.ping();
            } catch (Exception e) {
                throw new JedisException(e);
            } finally {
                if (jedis != null) {
                    jedis.close();
                }
            }
        }
        return "PONG";
    }

    /**
     * Builds a new cache from the given nodes and settings (one timeout for connect and socket),
     * switches to it and closes the pools of the old one.
     */
    public synchronized void rebuildSlotsCache(Set<HostAndPort> nodes, GenericObjectPoolConfig poolConfig, int timeout,
            String password) {
        JedisClusterInfoCache old = cache;
        cache = initializeSlotsCache(nodes, poolConfig, timeout, timeout, password);
        if (old != null) {
            closePools(old.getAllNodes());
        }
    }

    @Override
    public void close() {
        closePools(getNodes());
    }

    /**
     * A new cache filled from the first start node that can be reached. An empty password, the
     * providers' default, means none.
     */
    private JedisClusterInfoCache initializeSlotsCache(Set<HostAndPort> nodes, GenericObjectPoolConfig poolConfig,
            int connectionTimeout, int soTimeout, String password) {
        JedisClusterInfoCache newCache = new JedisClusterInfoCache(poolConfig, connectionTimeout, soTimeout,
                password, clientName, clusterName);
        for (HostAndPort node : nodes) {
            Jedis jedis = null;
            try {
                jedis = new Jedis(node.getHost(), node.getPort(), connectionTimeout, soTimeout);
                if (password != null && !password.isEmpty()) {
                    jedis.auth(password);
                }
                if (clientName != null) {
                    jedis.clientSetname(clientName);
                }
                newCache.discoverClusterNodesAndSlots(jedis, getDc);
                break;
            } catch (JedisConnectionException e) {
                // try the next node
            } finally {
                if (jedis != null) {
                    jedis.close();
                }
            }
        }
        return newCache;
    }

    private static void closePools(Map<String, JedisPool> pools) {
        for (JedisPool pool : pools.values()) {
            try {
                pool.close();
            } catch (Exception e) {
                // close the others anyway
            }
        }
    }
}
