/*
 * Sends one Redis command to the cluster node that serves its key's slot and retries on failure,
 * with a subclass supplying execute. run computes the slot, applies the read and write drop rates,
 * then calls runWithRetries, which sends writes and master reads to the slot's node and follows
 * MOVED and ASK redirections until the attempt budget runs out. Reads under other policies first
 * go through runWithSlaveNodes, which picks a slave, mixed or dc-bound connection and falls back
 * to the master path on failure. Slot, rwTag and readPolicy are instance state, and a switch to
 * MASTER_READ persists for later runs of the same instance.
 */
package com.talrinor.rediscluster.client;

import com.talrinor.r2m.client.jedis.Jedis;
import com.talrinor.r2m.client.jedis.JedisClusterConnectionHandler;
import redis.clients.jedis.exceptions.JedisAskDataException;
import redis.clients.jedis.exceptions.JedisClusterException;
import com.talrinor.r2m.client.jedis.exceptions.JedisClusterMaxRedirectionsException;
import redis.clients.jedis.exceptions.JedisConnectionException;
import redis.clients.jedis.exceptions.JedisMovedDataException;
import redis.clients.jedis.exceptions.JedisRedirectionException;
import com.talrinor.r2m.client.util.JedisClusterCRC16;
import com.talrinor.r2m.client.util.SafeEncoder;
import com.talrinor.rediscluster.config.v2.ReadWriteConfig;
import com.talrinor.rediscluster.exeption.DCReadSlaveOnlyException;
import com.talrinor.rediscluster.exeption.R2mNullClientException;
import com.talrinor.rediscluster.exeption.R2mRateLimitException;
import com.talrinor.rediscluster.monitor.TPStatBuffer;
import com.talrinor.rediscluster.util.RWPolicy;
import com.talrinor.rediscluster.util.RWTag;

import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs a command on the node serving the key's slot, with retries and redirections.
 *
 */
public abstract class CacheClientActionCommand<T> {

    private static Logger log = LoggerFactory.getLogger(CacheClientActionCommand.class);
    private ThreadLocal<Jedis> askConnection = new ThreadLocal<>();
    protected JedisClusterConnectionHandler connectionHandler;
    /**
     * Attempt budget for each path: every failure or redirection costs one, and each fallback out
     * of the slave path starts again with this full amount.
     */
    private int maxRedirections;
    private int rwTag;
    /**
     * Starts as the configured policy, but any write and every slave-path fallback overwrite it
     * with MASTER_READ, and nothing in this class sets it back.
     */
    private RWPolicy readPolicy;
    private ReadWriteConfig readWriteConfig;
    /**
     * Set by run before routing; the DC policies and the error messages read this field instead of
     * recomputing it from the key.
     */
    private int slot; // 当前命令对应的slot
    private String clusterName; // 集群名称
    // 统计时间相关辅助字段
    private TPStatBuffer buffer = null; // 统计buffer
    /**
     * Created lazily by appendTrace; it holds one host:port---message line per failure and goes
     * into the max-redirections error.
     */
    private StringBuilder errorTraceStringBuilder = null;// useful when error occurs

    /**
     * Updated whenever the any-node or slave path picks a connection; runWithRetries does not
     * update it.
     */
    private volatile Jedis currentNode = null; // 当前连接的节点

    /**
     * Leaves buffer and clusterName null, so no stats are kept and error messages show [null] as
     * the cluster name.
     */
    public CacheClientActionCommand(JedisClusterConnectionHandler connectionHandler, ReadWriteConfig rwConfig) {
        this.connectionHandler = connectionHandler;
        this.maxRedirections = rwConfig.getMaxRedirections();
        this.readPolicy = rwConfig.getReadWritePolicy();
        this.readWriteConfig = rwConfig;
    }

    /**
     * Reads the cluster name from the handler when there is one; a null handler is accepted here,
     * but run then throws R2mNullClientException.
     */
    public CacheClientActionCommand(JedisClusterConnectionHandler connectionHandler, ReadWriteConfig rwConfig,
            TPStatBuffer buffer) {
        this.connectionHandler = connectionHandler;
        this.maxRedirections = rwConfig.getMaxRedirections();
        this.readPolicy = rwConfig.getReadWritePolicy();
        this.readWriteConfig = rwConfig;
        this.buffer = buffer;
        this.clusterName = connectionHandler == null ? null : connectionHandler.getClusterName();
    }

    public abstract T execute(Jedis connection);

    /**
     * Skips the clock read when there is no buffer; run only uses the returned value when a buffer
     * exists.
     */
    private long currentTimeMillis() {
        if (this.buffer != null) {
            return System.currentTimeMillis();
        } else {
            return 0;
        }
    }

    /**
     * Runs on any connection the handler gives, with no slot routing, retry or redirection
     * handling; the connection is released in finally even when an exception is rethrown.
     */
    public T runWithAnyNode() {
        Jedis connection = null;
        try {
            connection = connectionHandler.getConnection();
            currentNode = connection;
            return execute(connection);
        } catch (JedisConnectionException e) {
            throw e;
        } finally {
            releaseConnection(connection);
        }
    }

    public T run(String key, int rwTag) {
        return run(SafeEncoder.encode(key), rwTag);
    }

    /**
     * Order matters: slot and rwTag must be set before rwLimit, which reads rwTag, and a drop by
     * rwLimit throws before timing starts, so it reaches neither error() nor success().
     */
    public T run(byte[] key, int rwTag) {
        if (key == null) {
            throw new JedisClusterException("No way to dispatch this command to Redis Cluster.");
        }
        if (null == connectionHandler) {
            throw new R2mNullClientException();
        }
        this.slot = JedisClusterCRC16.getSlot(key);
        this.rwTag = rwTag;
        // compute rate limit
        rwLimit();
        long begin = currentTimeMillis();
        try {
            return runWithRetries(key, this.maxRedirections, null);
        } catch (RuntimeException e) {
            // 异常时，统计错误次数
            if (buffer != null) {
                buffer.error();
            }
            throw e;
        } finally {
            // The finally block reports elapsed time through success() whether or not an exception
            // was thrown, so a failed call is counted by error() and also timed.
            if (buffer != null) {
                long elapsed = currentTimeMillis() - begin;
                buffer.success((int) elapsed);
            }
        }


    }

    /**
     * The first keyCount keys must hash to the first key's slot, and routing then uses only the
     * first key; with a single key the check is skipped. Example: {user}:a and {user}:b share the
     * hash tag user and pass, while plain a and b usually differ and throw.
     */
    public T run(int rwTag, int keyCount, String... keys) {
        if (keys == null || keys.length == 0 || keyCount <= 0) {
            throw new JedisClusterException("No way to dispatch this command to Redis Cluster.");
        }
        if (keys.length > 1) {
            int slot = JedisClusterCRC16.getSlot(keys[0]);
            for (int i = 1; i < keyCount; i++) {
                int nextSlot = JedisClusterCRC16.getSlot(keys[i]);
                if (slot != nextSlot) {
                    throw new JedisClusterException(
                            "No way to dispatch this command to Redis Cluster because keys have different slots.");
                }
            }
        }
        return run(SafeEncoder.encode(keys[0]), rwTag);
    }

    /**
     * Same slot check as the String variant, applied to byte-array keys.
     */
    public T runBinary(int rwTag, int keyCount, byte[]... keys) {
        if (keys == null || keys.length == 0 || keyCount <= 0) {
            throw new JedisClusterException("No way to dispatch this command to Redis Cluster.");
        }
        if (keys.length > 1) {
            int slot = JedisClusterCRC16.getSlot(keys[0]);
            for (int i = 1; i < keyCount; i++) {
                int nextSlot = JedisClusterCRC16.getSlot(keys[i]);
                if (slot != nextSlot) {
                    throw new JedisClusterException(
                            "No way to dispatch this command to Redis Cluster because keys have different slots.");
                }
            }
        }
        return run(keys[0], rwTag);
    }

    /**
     * Adds a host:port prefix only when a connection exists, so a failure to obtain a connection
     * is logged with just its message.
     */
    private void appendTrace(Jedis connection, String msg) {
        if (null == errorTraceStringBuilder) {
            this.errorTraceStringBuilder = new StringBuilder();
        }
        if (connection != null) {
            errorTraceStringBuilder.append(connection.getClient().getHost()).append(":")
                    .append(connection.getClient().getPort()).append("---");
        }
        errorTraceStringBuilder.append(msg).append("\n");
    }

    private String getTrace() {
        return this.errorTraceStringBuilder == null ? "" : this.errorTraceStringBuilder.toString();
    }

    /**
     * rw cotrol , use dropRate to sample a rw, if this request continue to go through, the rwPolicy will turn to
     * MASTER_READ.
     */
    private void rwLimit() {
        int wDropRate = this.readWriteConfig.getWriteDropRate();
        int rDropRate = this.readWriteConfig.getReadDropRate();
        // Drop rates are percentages: nextInt(100) gives 0 to 99, so a write rate of 30 rejects a
        // write when the draw is below 30, about 30 in 100, and a rate of 100 or more rejects
        // every write.
        if ((rwTag & RWTag.W) > 0 && wDropRate > 0) {
            Random random = new Random();
            if (random.nextInt(100) < wDropRate) {
                log.debug("rate limit detected , r2m drop write !");
                throw new R2mRateLimitException(RWTag.W);
            }
        }
        // A tag with both the R and W bits is tested against both rates, the write rate first.
        if ((rwTag & RWTag.R) > 0 && rDropRate > 0) {
            Random random = new Random();
            if (random.nextInt(100) < rDropRate) {
                log.debug("rate limit detected , r2m drop read !");
                throw new R2mRateLimitException(RWTag.R);
            }
        }
        // Any write forces master routing, and because readPolicy is a field the change persists
        // for later runs of this instance.
        if ((rwTag & RWTag.W) > 0) {
            readPolicy = RWPolicy.MASTER_READ;
        }
    }

    private T runWithRetries(byte[] key, int attempts, JedisRedirectionException redirect) {
        // non-master read policies go to the slave path first
        if (this.readPolicy != RWPolicy.MASTER_READ) {
            return runWithSlaveNodes(key, readPolicy);
        }

        // mantain max redirects
        if (attempts <= 0) {
            JedisClusterMaxRedirectionsException e = new JedisClusterMaxRedirectionsException(
                    new StringBuilder().append("[").append(this.clusterName).append("] ")
                            .append("Too many Cluster maxRedirections? ").append("slot : ")
                            .append(slot).append(" \n Trace : ").append(getTrace()).toString());
            log.error(e.getMessage(), e);
            throw e;
        }

        // get connection
        Jedis connection = null;
        try {
            // A redirect goes to the node named in the exception rather than looking up the slot,
            // and an ASK reply first needs the ASKING command on that node.
            if (redirect != null) {
                // redirects
                connection = connectionHandler.getConnectionFromNode(redirect.getTargetNode());
                if (redirect instanceof JedisAskDataException) {
                    // asking, redo the operation
                    connection.asking();
                }
            } else {
                // normal
                connection = connectionHandler.getConnectionFromSlot(slot);
            }

            return execute(connection);
        }


        catch (JedisConnectionException jce) {
            appendTrace(connection, jce.getMessage());
            // Released and nulled here so this frame's finally block does not close it a second
            // time.
            releaseConnection(connection);
            connection = null;
            // 最后一次重试前刷新一下slot cache
            if (attempts <= 1) {
                connectionHandler.renewSlotCache();
            }
            // A connection error keeps the previous redirect, so a retry after ASK or MOVED goes
            // back to that same target node.
            return runWithRetries(key, attempts - 1, redirect);
        } catch (JedisRedirectionException jre) {
            // if MOVED redirection occurred,
            // 1) execute renewSlotCache() for avoid MOVED redirection
            // 2) execute operation for new node
            appendTrace(connection, jre.getMessage());
            // Only MOVED renews the slot cache, passing the connection that got the reply; ASK is
            // a one-time redirect and leaves the map as it is.
            if (jre instanceof JedisMovedDataException) {
                this.connectionHandler.renewSlotCache(connection);
            }

            releaseConnection(connection);
            connection = null;

            // The caught exception becomes the redirect for the next attempt and carries the
            // target node.
            return runWithRetries(key, attempts - 1, jre);
        } finally {
            releaseConnection(connection);
        }
    }

    /***
     * retry read slave(s)
     *
     * @param attempts
     * @return
     */
    private T runWithSlaveRetries(int attempts) {
        // mantain max redirects
        if (attempts <= 0) {
            JedisClusterMaxRedirectionsException e = new JedisClusterMaxRedirectionsException(
                    new StringBuilder().append("[").append(this.clusterName).append("] ")
                            .append("Slave too many Cluster maxRedirections? ").append("slot : ")
                            .append(slot).append(" \n Trace : ").append(getTrace()).toString());
            log.error(e.getMessage(), e);
            throw e;
        }

        // get slave connection
        Jedis connection = null;
        try {
            // Each retry asks the handler again for a slave of the slot; redirections are not
            // caught here, so they propagate up to run.
            connection = connectionHandler.getSlaveConnectionFromSlot(slot);
            currentNode = connection;
            return execute(connection);
        } catch (JedisConnectionException jce) {
            appendTrace(connection, jce.getMessage());
            releaseConnection(connection);
            connection = null;

            // 最后一次重试前刷新一下slot cache
            if (attempts <= 1) {
                connectionHandler.renewSlotCache();
            }
            return runWithSlaveRetries(attempts - 1);
        } finally {
            releaseConnection(connection);
        }
    }

    /***
     * read the slave nodes, if failed, try master
     *
     * @param key
     * @param slavePolicy
     * @return
     */
    private T runWithSlaveNodes(byte[] key, RWPolicy slavePolicy) {
        // get connection
        Jedis connection = null;
        try {
            // SLAVE_READ and MIXED_READ compute the slot from the key, while the DC cases use the
            // slot field; SLAVE_ONLY and any other policy reach default and leave connection null.
            switch (slavePolicy) {
                case SLAVE_READ:
                    connection = connectionHandler.getSlaveConnectionFromSlot(JedisClusterCRC16.getSlot(key));
                    break;
                case MIXED_READ:
                    connection = connectionHandler.getMixedConnectionFromSlot(JedisClusterCRC16.getSlot(key));
                    break;
                case DC_SLAVE_ONLY:
                    // Throws DCReadSlaveOnlyException when no client dcId is configured or when
                    // the handler returns no slave of this slot in that dc.
                    if (readWriteConfig.getClientDcId() != null) {
                        connection = connectionHandler.getSlaveConnectionOfSlotFromDc(slot,
                                readWriteConfig.getClientDcId());
                        if (connection == null) {
                            throw new DCReadSlaveOnlyException(
                                    "Tried to read from a data center not available to this cluster.");
                        }
                        log.debug("DC_SLAVE_ONLY: getting connection from DC: {}, ip/port: {}",
                                this.readWriteConfig.getClientDcId(), connection.getClient());
                    } else {
                        throw new DCReadSlaveOnlyException("Data center id not specified for DC_SLAVE_ONLY.");
                    }
                    break;
                case DC_SLAVE_FIRST:
                    if (readWriteConfig.getClientDcId() == null) {
                        throw new DCReadSlaveOnlyException("Data center id not specified for DC_SLAVE_FIRST.");
                    } else {
                        // Tries a slave in the client's dc first, then
                        // getAnotherSlaveOrMasterFromSlot. The flag keeps the fallback from being
                        // called twice, and if the fallback itself threw, the exception is
                        // swallowed and connection stays null.
                        boolean triedAnotherConn = false;
                        try {
                            connection = connectionHandler.getSlaveConnectionOfSlotFromDc(slot,
                                    readWriteConfig.getClientDcId());
                            if (connection == null) {
                                // try to get any slave in another dc
                                triedAnotherConn = true;
                                connection = connectionHandler.getAnotherSlaveOrMasterFromSlot(slot,
                                        readWriteConfig.getClientDcId());
                            }
                        } catch (Exception e) {
                            if (!triedAnotherConn) {
                                connection = connectionHandler.getAnotherSlaveOrMasterFromSlot(slot,
                                        readWriteConfig.getClientDcId());
                            }
                        }
                        if (connection != null) {
                            log.debug("DC_SLAVE_FIRST: getting connection from ip/port: {}", connection.getClient());
                        }
                    }
                    break;
                default:
                    // MASTER_READ是在上层处理，这里不处理
                    break;
            }

            // 拿不到从节点连接时，改为重试从节点或回退到主节点
            if (connection == null) {
                log.warn("Failed to get connection from slave node.");
                if (slavePolicy == RWPolicy.SLAVE_ONLY) {
                    return runWithSlaveRetries(this.maxRedirections);
                }
                connectionHandler.renewSlotCacheLazy(1000L);
                this.readPolicy = RWPolicy.MASTER_READ;
                return runWithRetries(key, this.maxRedirections, null);
            }

            currentNode = connection;
            return execute(connection);
        } catch (JedisConnectionException jce) {
            appendTrace(connection, jce.getMessage());
            // After a connection error, SLAVE_ONLY keeps retrying slaves while every other policy
            // moves to the master path, as in the null-connection case.
            if (slavePolicy == RWPolicy.SLAVE_ONLY) {
                return runWithSlaveRetries(this.maxRedirections);
            }
            connectionHandler.renewSlotCacheLazy(1000L);
            this.readPolicy = RWPolicy.MASTER_READ;
            return runWithRetries(key, this.maxRedirections, null);
        } catch (JedisRedirectionException jre) {
            appendTrace(connection, jre.getMessage());
            // A redirection from a slave is counted once in the buffer, then handed to
            // runWithRetries, which under MASTER_READ follows it with a full budget.
            if (jre instanceof JedisMovedDataException) {
                this.connectionHandler.renewSlotCache(connection);
            }

            releaseConnection(connection);
            connection = null;

            // 如果是移动请求，统计一下转向的次数
            if (buffer != null) {
                buffer.redirection();
            }

            this.readPolicy = RWPolicy.MASTER_READ;
            return runWithRetries(key, this.maxRedirections, jre);

        } finally {
            releaseConnection(connection);
        }
    }

    /**
     * Accepts null so every finally block can call it even after a catch has already released and
     * nulled the connection.
     */
    protected void releaseConnection(Jedis connection) {
        if (connection != null) {
            connection.close();
        }
    }
}
