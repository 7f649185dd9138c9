/*
 * Pools connections to one host and port, using this package's Jedis. Its Factory connects and
 * prepares each new connection, pings it on validation and quits it on destroy. The role is set
 * from outside and only stored here, and nodeKey gives the map key under which the cluster cache
 * files this pool.
 */
package com.talrinor.r2m.client.jedis;

import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.PooledObjectFactory;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.exceptions.JedisException;

/**
 * Pool of fork Jedis connections to one node, with the node's role in the cluster ("master" or
 * "slave").
 */
public class JedisPool extends redis.clients.jedis.JedisPool {

    private final String host;
    private final int port;
    private String role;

    public JedisPool(final GenericObjectPoolConfig poolConfig, final String host, final int port,
            final int connectionTimeout, final int soTimeout, final String password, final int database,
            final String clientName) {
        super(poolConfig, host, port, connectionTimeout, soTimeout, password, database, clientName);
        this.host = host;
        this.port = port;
        // replaces the internal pool built above, which has made no connection yet
        initPool(poolConfig, new Factory(host, port, connectionTimeout, soTimeout, password, database, clientName));
    }

    @Override
    public Jedis getResource() {
        // The cast holds because Factory makes only this package's Jedis; any other object in the
        // pool would fail here with ClassCastException.
        return (Jedis) super.getResource();
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    /**
     * "host:port", the key of the node maps of JedisClusterInfoCache.
     */
    public String nodeKey() {
        return host + ":" + port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public HostAndPort getHostAndPort() {
        return new HostAndPort(host, port);
    }

    /**
     * Makes connected fork Jedis (AUTH, SELECT and CLIENT SETNAME as configured; an empty password
     * means none), checks them with PING and closes them with QUIT.
     */
    private static class Factory implements PooledObjectFactory<redis.clients.jedis.Jedis> {
        private final String host;
        private final int port;
        private final int connectionTimeout;
        private final int soTimeout;
        private final String password;
        private final int database;
        private final String clientName;

        Factory(String host, int port, int connectionTimeout, int soTimeout, String password, int database,
                String clientName) {
            this.host = host;
            this.port = port;
            this.connectionTimeout = connectionTimeout;
            this.soTimeout = soTimeout;
            this.password = password;
            this.database = database;
            this.clientName = clientName;
        }

        @Override
        public PooledObject<redis.clients.jedis.Jedis> makeObject() throws Exception {
            Jedis jedis = new Jedis(host, port, connectionTimeout, soTimeout);
            try {
                // Connecting first means a node that cannot be reached fails inside the try. The
                // catch then closes the half-made connection before the error reaches the pool.
                jedis.connect();
                if (password != null && !password.isEmpty()) {
                    jedis.auth(password);
                }
                // Database 0 is the one a fresh Redis connection starts on, so SELECT is sent only
                // for other numbers.
                if (database != 0) {
                    jedis.select(database);
                }
                if (clientName != null) {
                    jedis.clientSetname(clientName);
                }
            } catch (JedisException e) {
                jedis.close();
                throw e;
            }
            return new DefaultPooledObject<redis.clients.jedis.Jedis>(jedis);
        }

        @Override
        public void destroyObject(PooledObject<redis.clients.jedis.Jedis> p) throws Exception {
            redis.clients.jedis.Jedis jedis = p.getObject();
            // A connection that never connected or has already dropped has nothing to quit.
            if (jedis.isConnected()) {
                try {
                    // QUIT is tried first so the server closes its side. A failure there still
                    // goes on to disconnect, and a failure of either is swallowed so that the pool
                    // can finish destroying the object.
                    try {
                        jedis.quit();
                    } catch (Exception e) {
                    }
                    jedis.disconnect();
                } catch (Exception e) {
                }
            }
        }

        @Override
        public boolean validateObject(PooledObject<redis.clients.jedis.Jedis> p) {
            try {
                redis.clients.jedis.Jedis jedis = p.getObject();
                // A reply other than PONG, or any exception, makes the connection invalid, so the
                // pool drops it.
                return jedis.isConnected() && jedis.ping().equals("PONG");
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        public void activateObject(PooledObject<redis.clients.jedis.Jedis> p) throws Exception {
            redis.clients.jedis.Jedis jedis = p.getObject();
            // A borrower may have selected another database; on each borrow this puts the
            // connection back on the configured one before it is handed out.
            if (jedis.getDB() != database) {
                jedis.select(database);
            }
        }

        /**
         * Nothing is reset on return; the database is set again in activateObject on the next
         * borrow instead.
         */
        @Override
        public void passivateObject(PooledObject<redis.clients.jedis.Jedis> p) throws Exception {
        }
    }
}
