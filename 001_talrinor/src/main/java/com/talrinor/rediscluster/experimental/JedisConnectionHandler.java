/*
 * Presents one Redis node as if it were a whole cluster, so code written against
 * JedisClusterConnectionHandler can run against a single server. The constructor builds one
 * JedisPool, tags it "master" and stores it under the node's string form. Every connection or pool
 * lookup then draws from that same pool, whatever slot, data-centre id or replica preference is
 * passed. The node maps expose that single entry as both all nodes and masters, while the replica
 * map is always empty.
 */
package com.talrinor.rediscluster.experimental;

import redis.clients.jedis.HostAndPort;
import com.talrinor.r2m.client.jedis.Jedis;
import com.talrinor.r2m.client.jedis.JedisClusterConnectionHandler;
import com.talrinor.r2m.client.jedis.JedisPool;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

/**
 * 
 * @描述:兼容单节点测试
 */
public class JedisConnectionHandler extends JedisClusterConnectionHandler {

    private JedisPool nodePool;

    private Map<String, JedisPool> poolMap = new HashMap<String, JedisPool>();

    public JedisConnectionHandler(HostAndPort node, final GenericObjectPoolConfig poolConfig, int connectionTimeout,
            int soTimeout) {
        // With no password or client name given, the pool connects without a password and names
        // its connections "ua".
        this(node, poolConfig, connectionTimeout, soTimeout, null, "ua");
    }

    public JedisConnectionHandler(HostAndPort node, final GenericObjectPoolConfig poolConfig, int connectionTimeout,
            int soTimeout, String clientName) {
        this(node, poolConfig, connectionTimeout, soTimeout, null, clientName);
    }

    public JedisConnectionHandler(HostAndPort node, final GenericObjectPoolConfig poolConfig, int connectionTimeout,
            int soTimeout,
            String password, String clientName) {

        // Database index 0 is fixed here, so every caller works in the server's default database.
        nodePool =
                new JedisPool(poolConfig, node.getHost(), node.getPort(), connectionTimeout, soTimeout,
                        password, 0, clientName);
        nodePool.setRole("master");
        poolMap.put(node.toString(), nodePool);

    }

    @Override
    public Jedis getConnection() {
        return nodePool.getResource();
    }

    @Override
    public Jedis getSlavesConnection() {
        // Replica requests are served from the master pool because it is the only pool held; the
        // same holds for every slot-based lookup below.
        return nodePool.getResource();
    }

    @Override
    public JedisPool getConnectionPoolFromSlot(int slot) {
        return nodePool;
    }

    @Override
    public JedisPool getSlaveConnectionPoolFromSlot(int slot) {
        return nodePool;
    }

    @Override
    public Jedis getConnectionFromSlot(int slot) {
        return nodePool.getResource();
    }

    @Override
    public Jedis getSlaveConnectionFromSlot(int slot) {
        return nodePool.getResource();
    }

    @Override
    public Jedis getMixedConnectionFromSlot(int slot) {
        return nodePool.getResource();
    }

    @Override
    public Jedis getSlaveConnectionOfSlotFromDc(int slot, int dcId) {
        return nodePool.getResource();
    }

    @Override
    public Jedis getAnotherSlaveOrMasterFromSlot(int slot, int dcId) {
        return nodePool.getResource();
    }

    @Override
    public Map<String, JedisPool> getNodes() {
        // Returns the live map rather than a copy, so a caller's changes to it are seen by later
        // calls to getNodes and getMasterNodes.
        return poolMap;
    }

    @Override
    public Map<String, JedisPool> getMasterNodes() {
        return poolMap;
    }

    @Override
    public Map<String, JedisPool> getSlaveNodes() {
        // A new empty map is built on each call, so anything a caller puts into it is not kept.
        return new HashMap<String, JedisPool>();
    }

}
