/*
 * Hands out Jedis connections for a cluster from pools held by the inherited cache, either the
 * pool mapped to a slot or the first healthy pool among shuffled candidates. Every constructor
 * ends in one of the two superclass constructors, and the single-timeout forms use one value as
 * both connect and socket timeout. Connections for replica reads are sent READONLY once, and a
 * flag on the connection records it so a reused pooled connection skips the command. In the
 * probing and replica paths, a connection that fails after being borrowed is closed before the
 * exception leaves.
 */
package com.talrinor.r2m.client.jedis;

import redis.clients.jedis.exceptions.JedisConnectionException;
import com.talrinor.rediscluster.config.v2.NodesConfig;
import com.talrinor.rediscluster.util.ClientIdentity;

import java.util.List;
import java.util.Set;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

import redis.clients.jedis.HostAndPort;

public class JedisSlotBasedConnectionHandler extends JedisClusterConnectionHandler {

	/**
	 * Unpacks a NodesConfig: the identity's toString becomes the client name and its app name the
	 * cluster name, while the pool, both timeouts and the password come from the config.
	 */
	public JedisSlotBasedConnectionHandler(NodesConfig config,
			ClientIdentity clientIdentity, boolean getDc) {
		this(config.getNodes(), config.getPoolConfig(),
				config.getRedisTimeOut(), config.getSocketTimeout(),				
				clientIdentity.toString(), clientIdentity.getAppName(),
				config.getPassword(), getDc);
		
	}

	public JedisSlotBasedConnectionHandler(Set<HostAndPort> nodes,
			final GenericObjectPoolConfig poolConfig, int timeout, String password) {
		this(nodes, poolConfig, timeout, timeout, password);
	}

	public JedisSlotBasedConnectionHandler(Set<HostAndPort> nodes,
			final GenericObjectPoolConfig poolConfig, int timeout,
			String clientName, String clusterName, String password, boolean getDc) {
		this(nodes, poolConfig, timeout, timeout, clientName, clusterName, password, getDc);
	}

	public JedisSlotBasedConnectionHandler(Set<HostAndPort> nodes,
			final GenericObjectPoolConfig poolConfig, int connectionTimeout,
			int soTimeout, String password) {
		super(nodes, poolConfig, connectionTimeout, soTimeout, password);
	}

	public JedisSlotBasedConnectionHandler(Set<HostAndPort> nodes,
			final GenericObjectPoolConfig poolConfig, int connectionTimeout,
			int soTimeout, String clientName, String clusterName, String password, boolean getDc) {
		super(nodes, poolConfig, connectionTimeout, soTimeout, clientName, clusterName, password, getDc);
	}

	/**
	 * Tries pools in shuffled order and returns the first connection whose PING reply is PONG,
	 * ignoring case. A null resource skips to the next pool, and a connection with any other reply
	 * is closed first. If the list is empty or every pool is passed over, the last throw reports
	 * how many nodes the cache holds.
	 */
	@Override
	public Jedis getConnection() {
		List<JedisPool> pools = getShuffledNodesPool();
		int i = 0;
		for (JedisPool pool : pools) {
			Jedis jedis = null;
			try {
				jedis = pool.getResource();
				if (jedis == null) {
					continue;
				}
				String result = jedis.ping();
				if (!result.equalsIgnoreCase("pong")) {
					jedis.close();
					continue;
				}
				return jedis;
			} catch (Exception ex) {
				if (jedis != null) {
					jedis.close();
				}
				//出现异常后直接抛出，不再尝试其他节点
				if (++i >= 1) {
					throw new JedisConnectionException(
							"may be no reachable node in cluster! cause:"
									+ ex.getMessage());
				}
			}
		}

		throw new JedisConnectionException(
				"no reachable node in cluster , total : "
						+ cache.getAllNodes().values().size());
	}

	/**
	 * Probes replica pools the same way as getConnection, and on success turns on READONLY for the
	 * chosen connection before returning it.
	 */
	@Override
	public Jedis getSlavesConnection() {
		List<JedisPool> pools = getShuffledSlavesNodesPool();
		int i = 0;
		for (JedisPool pool : pools) {
			Jedis jedis = null;
			try {
				jedis = pool.getResource();
				if (jedis == null) {
					continue;
				}			
				String result = jedis.ping();
				if (!result.equalsIgnoreCase("pong")) {
					jedis.close();
					continue;
				} 
				// The flag lives on the connection, so a pooled connection that was already
				// switched does not repeat the round trip.
				if(jedis.getReadonlyStat()==false){
					jedis.readonly();
					jedis.setReadonlyStat(true);
				}
				return jedis;
			} catch (Exception ex) {
				if (jedis != null) {
					jedis.close();
				}
				//出现异常后直接抛出，不再尝试其他节点
				if (++i >= 1) {
					throw new JedisConnectionException(
							"may be no reachable slave node in cluster! cause:"
									+ ex.getMessage());
				}
			}
		}

		throw new JedisConnectionException(
				"no reachable slave node in cluster , slaves : "
						+ cache.getSlaveNodes().values().size());
	}

	@Override
	public JedisPool getConnectionPoolFromSlot(int slot) {
		return cache.getSlotPool(slot);
	}
	
	@Override
	public JedisPool getSlaveConnectionPoolFromSlot(int slot) {
		return cache.getSlaveSlotPool(slot);
	}

	/**
	 * Falls back to probing any node when the cache maps no pool to the slot; errors from
	 * getResource propagate unchanged.
	 */
	@Override
	public Jedis getConnectionFromSlot(int slot) {
		JedisPool connectionPool = cache.getSlotPool(slot);
		if (connectionPool != null) {
			return connectionPool.getResource();
		} else {
			return getConnection();
		}
	}

	/**
	 * A missing pool and any failure while borrowing or sending READONLY both end in the same
	 * JedisConnectionException, without the original cause, instead of the null that the dc
	 * variant returns.
	 */
	@Override
	public Jedis getSlaveConnectionFromSlot(int slot){
		        JedisPool connectionPool = cache.getSlaveSlotPool(slot);
			if (connectionPool != null) {
				Jedis jedis = null;
				try {
					jedis = connectionPool.getResource();
					if(jedis.getReadonlyStat()==false){
						jedis.readonly();
						jedis.setReadonlyStat(true);
					}
					return jedis;
				} catch (Exception e) {
					if (jedis != null) {
						jedis.close();
					}
				}
			}
		throw new JedisConnectionException("may be no reachable slave node");			
	}
	
	/**
	 * The pool the cache picks may be a master or a replica; READONLY goes out only when the
	 * pool's role is slave, ignoring case.
	 */
	@Override
	public Jedis getMixedConnectionFromSlot(int slot){
	    JedisPool connectionPool = cache.getMixedSlaveSlotPool(slot);
		if (connectionPool != null) {
			Jedis jedis = null;
			try {
				jedis = connectionPool.getResource();			    	
					if(connectionPool.getRole().equalsIgnoreCase("slave") &&  jedis.getReadonlyStat()==false){
					jedis.readonly();
					jedis.setReadonlyStat(true);
				}
				return jedis;
			} catch (Exception e) {
				if (jedis != null) {
					jedis.close();
				}
			}
		}
	throw new JedisConnectionException("may be no reachable node");			
}
	
	@Override
	public Jedis getSlaveConnectionOfSlotFromDc(int slot, int dcId){
		// Returns null when the cache has no pool for this slot and dc. Errors from getResource
		// propagate uncaught; a failed READONLY closes the connection before it propagates.
		JedisPool connectionPool = cache.getSlaveOfSlotFromDc(slot, dcId);
		if (connectionPool !=null) {
			Jedis jedis = connectionPool.getResource();
			try {
				if(jedis.getReadonlyStat()==false){
					jedis.readonly();
					jedis.setReadonlyStat(true);
				}
			} catch (RuntimeException e) {
				jedis.close();
				throw e;
			}
			return jedis;
		}
		else{
			return null;
		}
	}
	
	/**
	 * Follows the same contract as getSlaveConnectionOfSlotFromDc: null when the cache offers no
	 * pool, errors from getResource propagate, and a failed READONLY closes the connection and
	 * rethrows.
	 */
	@Override
	public Jedis getAnotherSlaveOrMasterFromSlot(int slot, int dcId){
		 JedisPool connectionPool = cache.getAnotherSlaveOrMaster(slot, dcId);
			if (connectionPool !=null) {
				Jedis jedis = connectionPool.getResource();
				try {
					if(jedis.getReadonlyStat()==false){
						jedis.readonly();
						jedis.setReadonlyStat(true);
					}
				} catch (RuntimeException e) {
					jedis.close();
					throw e;
				}
				return jedis;
			}
			else{
				return null;
			}	
	}

}
