/*
 * Runs a Redis cluster pipeline by routing each command's key to its hash slot's node, holding one
 * borrowed connection per node for the pipeline's life. Commands issued through the inherited
 * PipelineBase methods go through getClient, which also appends the node's connection to clients
 * once per command. sync and syncAndReturnAll read one reply for each entry in that order and
 * collect errors instead of stopping. They release every connection through close, then throw a
 * ClusterGroupException if anything failed. getPipelinedClient serves subclasses with optional
 * replica reads and records nothing in clients.
 */
package com.talrinor.rediscluster.client;

import com.talrinor.r2m.client.jedis.Client;
import com.talrinor.r2m.client.jedis.Jedis;
import com.talrinor.r2m.client.jedis.JedisClusterConnectionHandler;
import com.talrinor.r2m.client.jedis.JedisPool;
import redis.clients.jedis.PipelineBase;
import redis.clients.jedis.exceptions.JedisClusterException;
import redis.clients.jedis.exceptions.JedisDataException;
import redis.clients.jedis.exceptions.JedisMovedDataException;
import com.talrinor.r2m.client.util.JedisClusterCRC16;
import com.talrinor.rediscluster.exeption.ClusterGroupException;
import com.talrinor.rediscluster.exeption.R2mNullClientException;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * 按 key 所在 slot 将管道命令分发到对应节点的集群管道客户端
 */
public class PipelinedCacheClusterClient extends PipelineBase implements Closeable {

    private List<FutureResult> results = new ArrayList<FutureResult>();

    /**
     * Maps a node's host:port to the connection borrowed for it; each node is borrowed from its
     * pool at most once until close.
     */
    private HashMap<String,Jedis> clientsMap = new HashMap<String,Jedis>();
    /**
     * Holds one entry per command, so a node's connection repeats once for each command sent to
     * it. sync reads replies in this order.
     */
    private Queue<Jedis> clients = new LinkedList<Jedis>();

    private int timeout=500;
    JedisClusterConnectionHandler connectionHandler;
    /**
     * Starts true, so closing without a successful sync marks every connection broken. sync clears
     * it and sets it again on any error.
     */
    private boolean broken = true;

    @Deprecated
    public PipelinedCacheClusterClient(JedisClusterConnectionHandler connectionHandler){
        this.connectionHandler = connectionHandler;
    }

    public PipelinedCacheClusterClient(JedisClusterConnectionHandler connectionHandler, int timeout_ms){
        this.connectionHandler = connectionHandler;
        // Timeouts below 500 ms are raised to 500: 200 gives 500, while 1500 stays 1500.
        timeout = timeout_ms < timeout ? timeout : timeout_ms;
    }

    private static class FutureResult {

        private Client client;

        public FutureResult(Client client) {
            this.client = client;
        }

        public Object get() {
            return client.getOne();
        }

    }

    @Override
    protected Client getClient(String key) {
        int slot = JedisClusterCRC16.getSlot(key);
        return getClientBySlot(slot);
    }

    @Override
    protected Client getClient(byte[] key) {
        int slot = JedisClusterCRC16.getSlot(key);
        return getClientBySlot(slot);
    }

    protected Client getClientBySlot(int slot){
        if (connectionHandler == null)
            throw new R2mNullClientException();

        JedisPool connectionPoolFromSlot = connectionHandler.getConnectionPoolFromSlot(slot);
        String nodeKey = getNodeKey(connectionPoolFromSlot);
        Jedis jedis;
        // Reuses the node's connection, so all commands for one node share one socket and their
        // replies queue in send order.
        if(clientsMap.containsKey(nodeKey)){
            jedis = clientsMap.get(nodeKey);
        }
        else{
            jedis = connectionPoolFromSlot.getResource();
            // The socket timeout is changed on the borrowed connection; close rolls it back before
            // returning the connection.
            jedis.getClient().updateSoTimeout(timeout);
            clientsMap.put(nodeKey,jedis);
        }

        if (jedis == null) {
            throw new JedisClusterException("No node to dispatch this pipeline command to Redis Cluster.");
        }
        this.clients.add(jedis);
        results.add(new FutureResult(jedis.getClient()));
        return jedis.getClient();
    }

    protected <K> Client getPipelinedClient(K key, boolean slaveRead) {
        int slot = JedisClusterCRC16.getSlot(key);
        return getPipelinedClientBySlot(slot, slaveRead);
    }

    protected Client getPipelinedClientBySlot(int slot, boolean slaveRead) {
        if (connectionHandler == null)
            throw new R2mNullClientException();

        JedisPool connectionPoolFromSlot;
        // Replica reads fall back to the regular slot pool when no replica pool exists. A null
        // pool either way is an error.
        if (slaveRead) {
            connectionPoolFromSlot = connectionHandler.getSlaveConnectionPoolFromSlot(slot);
            if (connectionPoolFromSlot == null)
                connectionPoolFromSlot = connectionHandler.getConnectionPoolFromSlot(slot);
        } else
            connectionPoolFromSlot = connectionHandler.getConnectionPoolFromSlot(slot);

        if (connectionPoolFromSlot == null) {
            throw new JedisClusterException("Connection for the given slot is not properly initialized.");
        }

        String nodeKey = getNodeKey(connectionPoolFromSlot);
        Jedis jedis;
        if(clientsMap.containsKey(nodeKey)){
            jedis = clientsMap.get(nodeKey);
        }
        else{
            jedis = connectionPoolFromSlot.getResource();
            // A newly borrowed connection to a SLAVE-role pool calls readonly() once. The flag
            // kept on the connection stops it being repeated when the pool hands out the same
            // connection again.
            if(connectionPoolFromSlot.getRole().equalsIgnoreCase("SLAVE")){
                if(!jedis.getReadonlyStat()) {
                    jedis.readonly();
                    jedis.setReadonlyStat(true);
                }
            }
            jedis.getClient().updateSoTimeout(timeout);
            clientsMap.put(nodeKey,jedis);
        }

        if (jedis == null) {
            throw new JedisClusterException("No node to dispatch the pipelined command.");
        }
        return jedis.getClient();
    }

    @Override
    public void close() {
        for (String clientKey : clientsMap.keySet()) {
            Jedis jedis = null;
            try {
                jedis = clientsMap.get(clientKey);
                // Connections that may still hold unread replies are marked broken, so the pool
                // drops them instead of reusing them.
                if (broken)
                    jedis.getClient().broken();
                try {
                    // Failures while restoring the timeout or state are ignored, so the connection
                    // is still returned.
                    jedis.getClient().rollbackTimeout();
                    jedis.resetState();
                } catch (RuntimeException ignored) {
                }
                jedis.close();
                // Nulled after a successful close, so the finally block closes it only when an
                // earlier step threw.
                jedis = null;
            } catch (Exception ignored) {
            } finally {
                if (jedis != null) {
                    jedis.close();
                }
            }
        }
        // Emptying all three collections lets this object be used for a new pipeline.
        clients.clear();
        results.clear();
        clientsMap.clear();
    }

    public void sync() {
        this.broken = false;
        boolean needRefresh = false;
        List<RuntimeException> exceptions = new ArrayList<RuntimeException>();
        // Every queued entry is read even after an error, so later replies are not left on the
        // sockets.
        for (Jedis jedis : this.clients) {
            try {
                generateResponse(getOne(jedis));
            } catch (RuntimeException e) {
                broken = true;
                if (e instanceof JedisMovedDataException) {
                    needRefresh = true;
                }
                exceptions.add(e);
            }
        }
        // Connections are released before the slot cache refresh and the throw.
        this.close();
        if (exceptions.size() > 0) {
            // A MOVED reply means the slot map is stale, so it is refreshed once for all errors.
            if (needRefresh) {
                this.connectionHandler.renewSlotCache();
            }
            throw new ClusterGroupException(exceptions);
        }
    }

    public List<Object> syncAndReturnAll() {
        this.broken = false;
        boolean needRefresh = false;
        List<Object> executedResult = new ArrayList<Object>();
        List<RuntimeException> exceptions = new ArrayList<RuntimeException>();
        for (Jedis jedis : this.clients) {
            try {
                executedResult.add(generateResponse(getOne(jedis)).get());
            } catch (RuntimeException e) {
                broken = true;
                if (e instanceof JedisMovedDataException) {
                    needRefresh = true;
                }
                exceptions.add(e);
                // The exception also takes that command's place in the results, keeping positions
                // aligned with the commands.
                executedResult.add(e);
            }
        }
        this.close();
        if (exceptions.size() > 0) {
            if (needRefresh) {
                this.connectionHandler.renewSlotCache();
            }
            throw new ClusterGroupException(exceptions,executedResult);
        }
        return executedResult;
    }

    /**
     * An error reply still takes its Response, so the replies after it keep their places.
     */
    private Object getOne(Jedis jedis) {
        try {
            return jedis.getClient().getOne();
        } catch (JedisDataException e) {
            generateResponse(e);
            throw e;
        }
    }

    private String getNodeKey(JedisPool jedisPool) {
        // A node is identified by host:port, so two pools for the same address share one
        // connection.
        return jedisPool.getHost() + ":" + jedisPool.getPort();
    }
}
