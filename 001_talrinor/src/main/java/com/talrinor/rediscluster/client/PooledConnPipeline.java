/*
 * Resolves a key to its cluster slot, picks the slot's master pool or, for slave reads, its
 * replica pool, and hands out the client of a Jedis borrowed from that pool. Connections are
 * cached by node key, so later keys on the same node reuse one connection. Each new connection
 * gets this pipeline's socket timeout, and replica connections are put into read-only mode. close
 * restores the timeout and state of each cached connection and closes it, so callers must call
 * close to give connections back.
 */
package com.talrinor.rediscluster.client;

import com.talrinor.r2m.client.jedis.Client;
import com.talrinor.r2m.client.jedis.Jedis;
import com.talrinor.r2m.client.jedis.JedisClusterConnectionHandler;
import com.talrinor.r2m.client.jedis.JedisPool;
import redis.clients.jedis.exceptions.JedisClusterException;
import com.talrinor.r2m.client.util.JedisClusterCRC16;
import com.talrinor.rediscluster.exeption.R2mNullClientException;

import java.io.Closeable;
import java.util.HashMap;
import java.util.Map;

/**
 * Borrows at most one pooled Jedis per node at a time and returns them all on close.
 */
public class PooledConnPipeline implements Closeable {

    private final JedisClusterConnectionHandler connectionHandler;

    private Map<String, Jedis> clientsMap = new HashMap<String, Jedis>();
    /**
     * Applied through updateSoTimeout to each connection when it is first borrowed; close rolls it
     * back.
     */
    private int timeout = 500;

    protected PooledConnPipeline(JedisClusterConnectionHandler connectionHandler) {
        this.connectionHandler = connectionHandler;
    }
    
    protected PooledConnPipeline(JedisClusterConnectionHandler connectionHandler, int timeout) {
        this.connectionHandler = connectionHandler;
        this.timeout = timeout;
    }
    
    protected <K> Client getPipelinedClient(K key, boolean slaveRead) {
        int slot = JedisClusterCRC16.getSlot(key);
        return getPipelinedClientBySlot(slot, slaveRead);
    }

    private Client getPipelinedClientBySlot(int slot, boolean slaveRead) {
        if (connectionHandler == null) {
        	throw new R2mNullClientException();
        }
        JedisPool connectionPoolFromSlot = null;
        // A slave read falls back to the master pool when the slot has no replica pool.
        if (slaveRead) {
        	connectionPoolFromSlot = connectionHandler.getSlaveConnectionPoolFromSlot(slot);
        	if(connectionPoolFromSlot == null) {
        		connectionPoolFromSlot = connectionHandler.getConnectionPoolFromSlot(slot);
        	}
        } else {
        	connectionPoolFromSlot = connectionHandler.getConnectionPoolFromSlot(slot);
        }
        if (connectionPoolFromSlot == null) {
        	throw new JedisClusterException("Connection for the given slot is not properly initialized.");
        }
        // Keyed by node rather than slot, so two slots served by the same node share one
        // connection.
        String nodeKey = connectionPoolFromSlot.nodeKey();
        Jedis jedis;
        
        if (clientsMap.containsKey(nodeKey)) {
        	jedis = clientsMap.get(nodeKey);
        } else {
        	jedis = connectionPoolFromSlot.getResource();
        	try {
        		// READONLY is sent once per connection; the flag stored on the Jedis stops a
        		// pooled connection that was already switched from being switched again.
        		if (connectionPoolFromSlot.getRole().equalsIgnoreCase("SLAVE") && !jedis.getReadonlyStat()) {
        			jedis.readonly();
        			jedis.setReadonlyStat(true);
        		}
        		jedis.getClient().updateSoTimeout(timeout);
        	} catch (RuntimeException e) {
        		// Not yet in the map, so close would not give it back.
        		jedis.close();
        		throw e;
        	}
        	clientsMap.put(nodeKey, jedis);
        }
        
        if (jedis == null) {
            throw new JedisClusterException("No node to dispatch the pipelined command.");
        }
        return jedis.getClient();
    }

    @Override
    public void close() {
        // If jedis.close throws, jedis stays non-null and the finally block calls close once more;
        // after a normal close it is nulled to avoid a second close.
        for (String clientKey : clientsMap.keySet()) {
            Jedis jedis = null;
            try {
            	jedis = clientsMap.get(clientKey);
            	try {
            	    // rollback timeout for reuse scene
            	    jedis.getClient().rollbackTimeout();
	            	jedis.resetState();
	            } catch (RuntimeException e) {
	            	// ignore exceptions. do not impact 'jedis.close'
	            }
            	jedis.close();
                jedis = null;
            } catch (Exception e) {
            } finally {
            	if (jedis != null) {
            		jedis.close();
            	}
            }
        }
        // Emptied so a later close does not close the same connections again and a later borrow
        // starts fresh.
        clientsMap.clear();
    }
}
