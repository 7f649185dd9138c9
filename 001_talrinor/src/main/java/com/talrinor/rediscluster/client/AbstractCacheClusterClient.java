/*
 * Exposes the cluster client's single-call command set. Most commands wrap one Jedis call in an
 * anonymous CacheClientActionCommand: execute receives a connection, and run is given the routing
 * key or keys plus an R or W tag. Multi-key string commands (mset, mget, multi-key del and unlink)
 * go through a ConcurrentPipeline or a pipelined client instead. Key-less script load and flush
 * run on every master through NodesHelper, and pub/sub goes to any node. Object variants turn
 * values into bytes before a raw set and back after a raw get. Connection handler, configs,
 * executor and stat buffer are inherited; each call builds fresh command or pipeline objects.
 */
package com.talrinor.rediscluster.client;

import com.google.protobuf.Message;
import com.talrinor.r2m.client.jedis.BinaryClient;
import redis.clients.jedis.BitOP;
import redis.clients.jedis.BitPosParams;
import redis.clients.jedis.GeoCoordinate;
import redis.clients.jedis.GeoRadiusResponse;
import redis.clients.jedis.GeoUnit;
import com.talrinor.r2m.client.jedis.Jedis;
import com.talrinor.r2m.client.jedis.JedisClusterConnectionHandler;
import com.talrinor.r2m.client.jedis.JedisPool;
import redis.clients.jedis.JedisPubSub;
import redis.clients.jedis.ScanParams;
import redis.clients.jedis.ScanResult;
import com.talrinor.r2m.client.jedis.SortingParams;
import redis.clients.jedis.Tuple;
import com.talrinor.r2m.client.jedis.params.GeoRadiusParam;
import redis.clients.jedis.params.ZAddParams;
import redis.clients.jedis.util.KeyMergeUtil;
import com.talrinor.r2m.client.util.SafeEncoder;
import com.talrinor.rediscluster.client.annotation.Key;
import com.talrinor.rediscluster.config.v2.ReadWriteConfig;
import com.talrinor.rediscluster.experimental.NodesHelper;
import com.talrinor.rediscluster.experimental.PipelineHelper;
import com.talrinor.rediscluster.serializer.Serializer;
import com.talrinor.rediscluster.util.RWTag;
import com.talrinor.rediscluster.util.SerializationUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

/**
 * Stays abstract. connectionHandler, readWriteConfig, nodesConfig, pipelineExecutor,
 * MAX_KEY_LENGTH, getStatBuffer, getObjSerializer, getConnectionHandler and multiKeyDelImpl are
 * not declared here and come from the superclass or the implemented interfaces; every command
 * below reads them fresh on each call.
 */
public abstract class AbstractCacheClusterClient extends AbstractSyncCacheClusterClient implements CacheCommands, ScriptCommands, MultiKeysCommands, PipelineCommands {
    /**
     * Builds a new PipelinedCacheClusterClient on the shared connection handler and hands
     * timeout_ms to it unchanged, so each call yields a separate pipeline object.
     */
    @Override
    public PipelinedCacheClusterClient pipelined(int timeout_ms) {
        return new PipelinedCacheClusterClient(getConnectionHandler(), timeout_ms);
    }

    /**
     * Default pipeline timeout is ten times the node-level Redis timeout; for example a Redis
     * timeout of 300 gives 3000 for the pipeline, in the same unit the config uses.
     */
    @Override
    public PipelinedCacheClusterClient pipelined() {
        return new PipelinedCacheClusterClient(getConnectionHandler(), this.nodesConfig.getRedisTimeOut() * 10);
    }

    /**
     * Uses the same ten-times default as pipelined() and the client's shared pipelineExecutor,
     * then funnels into the (int, ExecutorService) overload, which does the construction.
     */
    @Override
    public ConcurrentPipeline getPipeline() {
        return getPipeline(this.nodesConfig.getRedisTimeOut() * 10, this.pipelineExecutor);
    }

    /**
     * Caller picks the timeout; the executor is still the shared pipelineExecutor.
     */
    @Override
    public ConcurrentPipeline getPipeline(int timeout) {
        return getPipeline(timeout, this.pipelineExecutor);
    }

    /**
     * No timeout is computed on this path; it ends in the ConcurrentPipeline constructor that
     * takes a ReadWriteConfig and no timeout, so any timeout is left to that constructor.
     */
    @Override
    public ConcurrentPipeline getPipeline(ReadWriteConfig readWriteConfig) {
        return getPipeline(readWriteConfig, this.pipelineExecutor);
    }

    /**
     * Combines an explicit timeout with a caller-supplied ReadWriteConfig and falls back to the
     * shared executor, ending in the three-argument constructor.
     */
    @Override
    public ConcurrentPipeline getPipeline(int timeout, ReadWriteConfig readWriteConfig) {
        return getPipeline(timeout, readWriteConfig, this.pipelineExecutor);
    }

    /**
     * Terminal overload for the config-only path: every getPipeline variant without a timeout ends
     * here, with whatever executor the caller passed.
     */
    @Override
    public ConcurrentPipeline getPipeline(ReadWriteConfig readWriteConfig, ExecutorService executorService) {
        return new ConcurrentPipeline(getConnectionHandler(), readWriteConfig, executorService);
    }

    /**
     * Terminal overload for the timeout-only path; getPipeline() and getPipeline(int) both end
     * here.
     */
    @Override
    public ConcurrentPipeline getPipeline(int timeout, ExecutorService executorService) {
        return new ConcurrentPipeline(getConnectionHandler(), timeout, executorService);
    }

    /**
     * Terminal overload taking every setting; getPipeline(int, ReadWriteConfig) ends here.
     */
    @Override
    public ConcurrentPipeline getPipeline(int timeout, ReadWriteConfig readWriteConfig, ExecutorService executorService) {
        return new ConcurrentPipeline(getConnectionHandler(), timeout, readWriteConfig, executorService);
    }

    /**
     * Returns a SimpleCustomClient that reuses this client's connection handler and object
     * serializer but runs under the given ReadWriteConfig instead of this.readWriteConfig, leaving
     * this client's own config untouched.
     */
    @Override
    public CacheClusterClient loadTempConfig(ReadWriteConfig config) {
        return new SimpleCustomClient(getConnectionHandler(), config, getObjSerializer());
    }

    /**
     * Pattern used by nearly every single-key command below: run receives the key to route on and
     * a tag, W here because SET writes, and execute is then called with the Jedis connection run
     * picks; the reply string is returned as given.
     */
    @Override
    public String set(@Key final String key, final String value) {
        return new CacheClientActionCommand<String>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public String execute(Jedis client) {
                return client.set(key, value);
            }
        }.run(key, RWTag.W);
    }

    /**
     * nxxx and expx are passed straight through, so set(k, v, "NX", "PX", 5000) writes only when k
     * is absent and expires it after 5000 ms; Redis replies nil when an NX or XX condition blocks
     * the write.
     */
    @Override
    public String set(@Key final String key, final String value, final String nxxx, final String expx, final long time) {
        return new CacheClientActionCommand<String>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public String execute(Jedis client) {
                return client.set(key, value, nxxx, expx, time);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Removes a key's expiry; Redis replies 1 when a timeout was removed and 0 when the key was
     * missing or had none. Tagged W because it changes key metadata.
     */
    @Override
    public Long persist(@Key final String key) {
        return new CacheClientActionCommand<Long>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis client) {
                return client.persist(key);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Writes pairs through a ConcurrentPipeline rather than one MSET, since the pairs may hash to
     * different slots on different nodes. Failures do not propagate as exceptions: any Exception
     * leads to a fixed message string instead of "OK".
     */
    @Override
    public String mset(String... keysvalues) {
        // The limit counts array entries, not pairs: 4000 entries are 2000 key/value pairs. The
        // check runs before the try, so exceeding it throws instead of returning the failure
        // string.
        if (keysvalues.length > 4000) {
            throw new RuntimeException("too many keys~");
        }
        // Stays "OK" unless the outer catch below replaces it; callers have to compare the string
        // to spot a failure.
        String res = "OK";
        try {
            // The per-key pipeline timeout is multiplied by the entry count halved, i.e. by the
            // pair count; for example 10 entries with 5 per key give 10 * 5 / 2 = 25.
            ConcurrentPipeline pipeline = getPipeline(keysvalues.length * this.readWriteConfig.getPipelineTimeoutPerKey() / 2);
            // Holds the failure thrown from the pipeline body so the finally block can attach a
            // close failure to it as suppressed instead of letting close hide it.
            Throwable e = null;
            try {
                // keysvalues alternates key, value
                for (int keyIndex = 0; keyIndex < keysvalues.length; keyIndex++) {
                    String s = keysvalues[keyIndex];
                    // Second increment of the loop variable steps to the value, so each iteration
                    // consumes one pair. With an odd-length array the last key has no value, the
                    // index runs past the end, and the resulting exception is turned into the
                    // failure string.
                    keyIndex++;
                    pipeline.set(s, keysvalues[keyIndex]);
                }
                // Sends every queued SET in one go; the per-key replies are discarded, so only a
                // thrown exception signals failure.
                pipeline.execute();
            } catch (Throwable e1) {
                e = e1;
                throw e1;
            } finally {
                // Mirrors try-with-resources: close always runs; when the body already failed, a
                // failure from close is recorded as suppressed on the first error.
                if (pipeline != null) {
                    if (e != null) {
                        try {
                            pipeline.close();
                        } catch (Throwable e1) {
                            e.addSuppressed(e1);
                        }
                    } else {
                        pipeline.close();
                    }
                }
            }
        } catch (Exception e) {
            res = "At least one command in pipeline failed.";
        }
        return res;
    }

    /**
     * Read command: the R tag lets run treat it as a read, unlike the W-tagged writes above; a
     * missing key gives null.
     */
    @Override
    public String get(@Key final String key) {
        return new CacheClientActionCommand<String>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public String execute(Jedis client) {
                return client.get(key);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Fetches each key with its own GET in a ConcurrentPipeline, so keys may live on different
     * nodes. Unlike mset, failures from the pipeline are rethrown to the caller.
     */
    @Override
    public List<String> mget(String... keys) {
        // MAX_KEY_LENGTH is not declared in this class; the check runs before any pipeline is
        // built.
        if (keys.length > MAX_KEY_LENGTH) {
            throw new RuntimeException("too many keys~");
        }
        List<String> res = new ArrayList<>();
        // Every entry is a key here, so the timeout is the key count times the per-key timeout
        // without halving, e.g. 100 keys at 5 each give 500; this client's readWriteConfig is
        // passed too, which mset does not do.
        ConcurrentPipeline pipeline = getPipeline(keys.length * this.readWriteConfig.getPipelineTimeoutPerKey(), this.readWriteConfig);
        Throwable e = null;
        try {
            for (String key : keys) {
                pipeline.get(key);
            }
            // Replies come back as one Object list; each is converted below in the order execute
            // returns them.
            List<Object> r = pipeline.execute();
            for (Object o : r) {
                // A null reply means the key was missing; adding null keeps one slot per reply
                // instead of dropping it, so the list stays the same length.
                if (o == null) {
                    res.add(null);
                } else {
                    // Non-null replies are turned into text through toString.
                    res.add(o.toString());
                }
            }
        } catch (Throwable e1) {
            e = e1;
            throw e1;
        } finally {
            if (pipeline != null) {
                if (e != null) {
                    try {
                        pipeline.close();
                    } catch (Throwable e1) {
                        e.addSuppressed(e1);
                    }
                } else {
                    pipeline.close();
                }
            }
        }
        return res;
    }

    /**
     * Returns whether the single key exists.
     */
    @Override
    public Boolean exists(@Key final String key) {
        return new CacheClientActionCommand<Boolean>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Boolean execute(Jedis client) {
                return client.exists(key);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Relative expiry in seconds; expire(k, 60) drops k a minute later, and Redis replies 1 when
     * the timeout was set and 0 when the key is missing.
     */
    @Override
    public Long expire(@Key final String key, final int seconds) {
        return new CacheClientActionCommand<Long>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis client) {
                return client.expire(key, seconds);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Millisecond form of expire; pexpire(k, 1500) drops k after 1.5 seconds.
     */
    @Override
    public Long pexpire(@Key final String key, final long milliseconds) {
        return new CacheClientActionCommand<Long>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis client) {
                return client.pexpire(key, milliseconds);
            }
        }.run(key, RWTag.W);
    }

    /**
     * unixTime is an absolute time in seconds since the epoch, not a duration; a time already in
     * the past removes the key.
     */
    @Override
    public Long expireAt(@Key final String key, final long unixTime) {
        return new CacheClientActionCommand<Long>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis client) {
                return client.expireAt(key, unixTime);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Absolute expiry in milliseconds since the epoch; mixing this up with expireAt's seconds
     * would set a deadline far in the future.
     */
    @Override
    public Long pexpireAt(@Key final String key, final long millisecondsTimestamp) {
        return new CacheClientActionCommand<Long>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis client) {
                return client.pexpireAt(key, millisecondsTimestamp);
            }
        }.run(key, RWTag.W);
    }

    @Override
    public Long del(final String key) {
        return new CacheClientActionCommand<Long>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis client) {
                return client.del(key);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Does not send one multi-key DEL; it hands the key count and a handler to multiKeyDelImpl,
     * and the handler queues one DEL per key on whatever pipelined client it is given, so keys in
     * different slots can be deleted.
     */
    @Override
    public Long del(final String... keys) {
        return multiKeyDelImpl(keys.length, new PipelineHelper.PipelineHandler() {
            @Override
            public void handle(PipelinedCacheClusterClient pipelinedCacheClusterClient) {
                for (String key : keys) {
                    pipelinedCacheClusterClient.del(key);
                }
            }
        });
    }

    /**
     * UNLINK removes the key like DEL but lets the server reclaim the memory in the background;
     * the reply counts keys removed.
     */
    @Override
    public Long unlink(final String key) {
        return new CacheClientActionCommand<Long>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis client) {
                return client.unlink(key);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Same fan-out as multi-key del, with one UNLINK queued per key instead of DEL.
     */
    @Override
    public Long unlink(final String... keys) {
        return multiKeyDelImpl(keys.length, new PipelineHelper.PipelineHandler() {
            @Override
            public void handle(PipelinedCacheClusterClient pipelinedCacheClusterClient) {
                for (String key : keys) {
                    pipelinedCacheClusterClient.unlink(key);
                }
            }
        });
    }

    /**
     * All values go in one LPUSH on the key's node, each pushed at the head in turn, so lpush("l",
     * "a", "b") leaves "b" first; the reply is the new list length.
     */
    @Override
    public Long lpush(@Key final String key, final String... string) {
        return new CacheClientActionCommand<Long>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis client) {
                return client.lpush(key, string);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Values are appended at the tail in argument order, so rpush("l", "a", "b") leaves "b" last.
     */
    @Override
    public Long rpush(@Key final String key, final String... string) {
        return new CacheClientActionCommand<Long>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis client) {
                return client.rpush(key, string);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Removes and returns the head; null when the list is missing or empty. Tagged W because it
     * removes the element.
     */
    @Override
    public String lpop(@Key final String key) {
        return new CacheClientActionCommand<String>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public String execute(Jedis client) {
                return client.lpop(key);
            }
        }.run(key, RWTag.W);
    }

    @Override
    public String rpop(@Key final String key) {
        return new CacheClientActionCommand<String>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public String execute(Jedis client) {
                return client.rpop(key);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Blocking pop on one key: the connection waits up to timeout seconds, 0 meaning no limit, for
     * an element. Tagged W because it removes the element; on success Redis returns the key and
     * the popped value.
     */
    @Override
    public List<String> blpop(final int timeout, @Key final String key) {
        return new CacheClientActionCommand<List<String>>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public List<String> execute(Jedis client) {
                return client.blpop(timeout, key);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Same as blpop but pops from the tail.
     */
    @Override
    public List<String> brpop(final int timeout, @Key final String key) {
        return new CacheClientActionCommand<List<String>>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public List<String> execute(Jedis client) {
                return client.brpop(timeout, key);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Indexes are inclusive and negative ones count from the tail, so lrange(k, 0, -1) returns the
     * whole list and lrange(k, 0, 0) its first element.
     */
    @Override
    public List<String> lrange(@Key final String key, final long start, final long end) {
        return new CacheClientActionCommand<List<String>>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public List<String> execute(Jedis client) {
                return client.lrange(key, start, end);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Missing key reads as length 0.
     */
    @Override
    public Long llen(@Key final String key) {
        return new CacheClientActionCommand<Long>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis client) {
                return client.llen(key);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Negative index counts from the tail; an index outside the list gives null.
     */
    @Override
    public String lindex(@Key final String key, final long index) {
        return new CacheClientActionCommand<String>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public String execute(Jedis client) {
                return client.lindex(key, index);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Reply is 1 when the field is new and 0 when an existing field was overwritten.
     */
    @Override
    public Long hset(@Key final String key, final String field, final String value) {
        return new CacheClientActionCommand<Long>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis client) {
                return client.hset(key, field, value);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Returns null when either the hash or the field is missing.
     */
    @Override
    public String hget(@Key final String key, final String field) {
        return new CacheClientActionCommand<String>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public String execute(Jedis client) {
                return client.hget(key, field);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Writes every entry of the map in one command on the key's node.
     */
    @Override
    public String hmset(@Key final String key, final Map<String, String> hash) {
        return new CacheClientActionCommand<String>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public String execute(Jedis client) {
                return client.hmset(key, hash);
            }
        }.run(key, RWTag.W);
    }

    /**
     * The returned list lines up with fields by position, with null for each field not in the
     * hash.
     */
    @Override
    public List<String> hmget(@Key final String key, final String... fields) {
        return new CacheClientActionCommand<List<String>>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public List<String> execute(Jedis client) {
                return client.hmget(key, fields);
            }
        }.run(key, RWTag.R);
    }

    /**
     * A missing key comes back as an empty map.
     */
    @Override
    public Map<String, String> hgetAll(@Key final String key) {
        return new CacheClientActionCommand<Map<String, String>>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Map<String, String> execute(Jedis client) {
                return client.hgetAll(key);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Removes the given fields and returns how many existed.
     */
    @Override
    public Long hdel(@Key final String key, final String... field) {
        return new CacheClientActionCommand<Long>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis client) {
                return client.hdel(key, field);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Writes only when the key is absent: reply 1 when written, 0 when the key already existed and
     * was left unchanged.
     */
    @Override
    public Long setnx(@Key final String key, final String value) {
        return new CacheClientActionCommand<Long>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis client) {
                return client.setnx(key, value);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Value and expiry in seconds are set together in one command, so there is no moment where the
     * key exists without a timeout.
     */
    @Override
    public String setex(@Key final String key, final int seconds, final String value) {
        return new CacheClientActionCommand<String>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public String execute(Jedis client) {
                return client.setex(key, seconds, value);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Millisecond form of setex.
     */
    @Override
    public String psetex(@Key final String key, final long milliseconds, final String value) {
        return new CacheClientActionCommand<String>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public String execute(Jedis client) {
                return client.psetex(key, milliseconds, value);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Subtracts integer from the stored number, treating a missing key as 0; decrBy(k, 3) on a
     * missing k leaves -3.
     */
    @Override
    public Long decrBy(@Key final String key, final long integer) {
        return new CacheClientActionCommand<Long>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis client) {
                return client.decrBy(key, integer);
            }
        }.run(key, RWTag.W);
    }

    @Override
    public Long decr(@Key final String key) {
        return new CacheClientActionCommand<Long>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis client) {
                return client.decr(key);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Adds integer to the stored number; a missing key counts as 0 and a non-integer value makes
     * Redis reject the command.
     */
    @Override
    public Long incrBy(@Key final String key, final long integer) {
        return new CacheClientActionCommand<Long>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis client) {
                return client.incrBy(key, integer);
            }
        }.run(key, RWTag.W);
    }

    @Override
    public Long incr(@Key final String key) {
        return new CacheClientActionCommand<Long>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis client) {
                return client.incr(key);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Floating increment: incrByFloat(k, 0.5) on "1" stores and returns 1.5.
     */
    @Override
    public Double incrByFloat(@Key final String key, final double value) {
        return new CacheClientActionCommand<Double>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Double execute(Jedis connection) {
                return connection.incrByFloat(key, value);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Returns the Redis type name such as "string", "list" or "hash", and "none" for a missing
     * key.
     */
    @Override
    public String type(@Key final String key) {
        return new CacheClientActionCommand<String>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public String execute(Jedis client) {
                return client.type(key);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Remaining lifetime in seconds: -1 when the key has no expiry and -2 when it does not exist.
     */
    @Override
    public Long ttl(@Key final String key) {
        return new CacheClientActionCommand<Long>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis client) {
                return client.ttl(key);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Millisecond form of ttl with the same -1 and -2 replies.
     */
    @Override
    public Long pttl(@Key final String key) {
        return new CacheClientActionCommand<Long>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis client) {
                return client.pttl(key);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Length in bytes of the stored string; 0 for a missing key.
     */
    @Override
    public Long strlen(@Key final String key) {
        return new CacheClientActionCommand<Long>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis connection) {
                return connection.strlen(key);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Sets or clears one bit and returns the bit's previous value; the string grows as needed to
     * reach offset.
     */
    @Override
    public Boolean setbit(@Key final String key, final long offset, final boolean value) {
        return new CacheClientActionCommand<Boolean>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Boolean execute(Jedis connection) {
                return connection.setbit(key, offset, value);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Same as the boolean form, but the bit value is given as a string.
     */
    @Override
    public Boolean setbit(@Key final String key, final long offset, final String value) {
        return new CacheClientActionCommand<Boolean>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Boolean execute(Jedis connection) {
                return connection.setbit(key, offset, value);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Bits past the end of the string read as false.
     */
    @Override
    public Boolean getbit(@Key final String key, final long offset) {
        return new CacheClientActionCommand<Boolean>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Boolean execute(Jedis connection) {
                return connection.getbit(key, offset);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Counts set bits across the whole string value.
     */
    @Override
    public Long bitcount(@Key final String key) {
        return new CacheClientActionCommand<Long>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis connection) {
                return connection.bitcount(key);
            }
        }.run(key, RWTag.R);
    }

    /**
     * start and end are byte offsets, not bit offsets, so bitcount(k, 0, 0) counts only the bits
     * of the first byte.
     */
    @Override
    public Long bitcount(@Key final String key, final long start, final long end) {
        return new CacheClientActionCommand<Long>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis connection) {
                return connection.bitcount(key, start, end);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Position of the first bit equal to value, counted from the start of the string.
     */
    @Override
    public Long bitpos(@Key final String key, final boolean value) {
        return new CacheClientActionCommand<Long>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis connection) {
                return connection.bitpos(key, value);
            }
        }.run(key, RWTag.R);
    }

    /**
     * params narrows the search to a byte range.
     */
    @Override
    public Long bitpos(@Key final String key, final boolean value, final BitPosParams params) {
        return new CacheClientActionCommand<Long>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis connection) {
                return connection.bitpos(key, value, params);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Involves several keys, so run receives every key instead of one; the merged array puts the
     * destination first, e.g. destKey "d" with sources "a", "b" gives {"d", "a", "b"} and a count
     * of 3.
     */
    @Override
    public Long bitop(final BitOP op, @Key final String destKey, final String... srcKeys) {
        String[] mergedKeys = KeyMergeUtil.merge(destKey, srcKeys);
        return new CacheClientActionCommand<Long>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis connection) {
                return connection.bitop(op, destKey, srcKeys);
            }
        }.run(RWTag.W, mergedKeys.length, mergedKeys);
    }

    /**
     * Writes the new value and returns the old one, null if the key was absent, in one command.
     */
    @Override
    public String getSet(@Key final String key, final String value) {
        return new CacheClientActionCommand<String>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public String execute(Jedis client) {
                return client.getSet(key, value);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Overwrites from byte offset onward, padding with zero bytes if the string is shorter; the
     * reply is the new length.
     */
    @Override
    public Long setrange(@Key final String key, final long offset, final String value) {
        return new CacheClientActionCommand<Long>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis connection) {
                return connection.setrange(key, offset, value);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Offsets are inclusive and may be negative to count from the end, so getrange(k, 0, -1)
     * returns the whole value.
     */
    @Override
    public String getrange(@Key final String key, final long startOffset, final long endOffset) {
        return new CacheClientActionCommand<String>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public String execute(Jedis connection) {
                return connection.getrange(key, startOffset, endOffset);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Appends to the value, creating the key when missing; the reply is the resulting length.
     */
    @Override
    public Long append(@Key final String key, final String value) {
        return new CacheClientActionCommand<Long>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis client) {
                return client.append(key, value);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Inclusive start and end offsets into the stored string, in the same style as getrange.
     */
    @Override
    public String substr(@Key final String key, final int start, final int end) {
        return new CacheClientActionCommand<String>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public String execute(Jedis client) {
                return client.substr(key, start, end);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Sets the field only when it does not exist yet: reply 1 when written and 0 when left
     * unchanged.
     */
    @Override
    public Long hsetnx(@Key final String key, final String field, final String value) {
        return new CacheClientActionCommand<Long>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis client) {
                return client.hsetnx(key, field, value);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Adds value to the integer in the field, starting from 0 when the field is absent.
     */
    @Override
    public Long hincrBy(@Key final String key, final String field, final long value) {
        return new CacheClientActionCommand<Long>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis client) {
                return client.hincrBy(key, field, value);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Floating form of hincrBy; returns the new field value.
     */
    @Override
    public Double hincrByFloat(@Key final String key, final String field, final double value) {
        return new CacheClientActionCommand<Double>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Double execute(Jedis client) {
                return client.hincrByFloat(key, field, value);
            }
        }.run(key, RWTag.W);
    }

    /**
     * True when the field exists in the hash.
     */
    @Override
    public Boolean hexists(@Key final String key, final String field) {
        return new CacheClientActionCommand<Boolean>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Boolean execute(Jedis client) {
                return client.hexists(key, field);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Number of fields; 0 for a missing key.
     */
    @Override
    public Long hlen(@Key final String key) {
        return new CacheClientActionCommand<Long>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis client) {
                return client.hlen(key);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Field names of the hash as a set.
     */
    @Override
    public Set<String> hkeys(@Key final String key) {
        return new CacheClientActionCommand<Set<String>>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Set<String> execute(Jedis client) {
                return client.hkeys(key);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Values of the hash as a list.
     */
    @Override
    public List<String> hvals(@Key final String key) {
        return new CacheClientActionCommand<List<String>>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public List<String> execute(Jedis client) {
                return client.hvals(key);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Keeps only the inclusive range start..end; ltrim(k, 0, 99) leaves at most the first 100
     * elements.
     */
    @Override
    public String ltrim(@Key final String key, final long start, final long end) {
        return new CacheClientActionCommand<String>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public String execute(Jedis client) {
                return client.ltrim(key, start, end);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Replaces the element at index; an index outside the list makes Redis reject the command.
     */
    @Override
    public String lset(@Key final String key, final long index, final String value) {
        return new CacheClientActionCommand<String>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public String execute(Jedis client) {
                return client.lset(key, index, value);
            }
        }.run(key, RWTag.W);
    }

    /**
     * count > 0 removes matches from the head, count < 0 from the tail, and 0 removes all; lrem(k,
     * -2, "x") drops the last two "x".
     */
    @Override
    public Long lrem(@Key final String key, final long count, final String value) {
        return new CacheClientActionCommand<Long>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis client) {
                return client.lrem(key, count, value);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Adds all members in one command; the reply counts only members that were not already
     * present.
     */
    @Override
    public Long sadd(@Key final String key, final String... member) {
        return new CacheClientActionCommand<Long>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis client) {
                return client.sadd(key, member);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Whole set in one reply, which can be large for big sets.
     */
    @Override
    public Set<String> smembers(@Key final String key) {
        return new CacheClientActionCommand<Set<String>>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Set<String> execute(Jedis client) {
                return client.smembers(key);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Removes the given members and returns how many were present.
     */
    @Override
    public Long srem(@Key final String key, final String... member) {
        return new CacheClientActionCommand<Long>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis client) {
                return client.srem(key, member);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Removes and returns a random member, hence the W tag even though it also reads.
     */
    @Override
    public String spop(@Key final String key) {
        return new CacheClientActionCommand<String>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public String execute(Jedis client) {
                return client.spop(key);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Member count; 0 for a missing key.
     */
    @Override
    public Long scard(@Key final String key) {
        return new CacheClientActionCommand<Long>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis client) {
                return client.scard(key);
            }
        }.run(key, RWTag.R);
    }

    /**
     * True only when member is in the set.
     */
    @Override
    public Boolean sismember(@Key final String key, final String member) {
        return new CacheClientActionCommand<Boolean>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Boolean execute(Jedis client) {
                return client.sismember(key, member);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Returns 1 when member was new and 0 when only its score changed.
     */
    @Override
    public Long zadd(@Key final String key, final double score, final String member) {
        return new CacheClientActionCommand<Long>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis client) {
                return client.zadd(key, score, member);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Adds or updates every member of the map in one ZADD.
     */
    @Override
    public Long zadd(@Key final String key, final Map<String, Double> scoreMembers) {
        return new CacheClientActionCommand<Long>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis client) {
                return client.zadd(key, scoreMembers);
            }
        }.run(key, RWTag.W);
    }

    /**
     * NX flag: only members not yet in the set are added and existing scores are left as they are.
     */
    @Override
    public Long zaddnx(@Key final String key, final Map<String, Double> scoreMembers) {
        return new CacheClientActionCommand<Long>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis client) {
                return client.zadd(key, scoreMembers, ZAddParams.zAddParams().nx());
            }
        }.run(key, RWTag.W);
    }

    /**
     * XX flag: only members already in the set are updated and no new members are added.
     */
    @Override
    public Long zaddxx(@Key final String key, final Map<String, Double> scoreMembers) {
        return new CacheClientActionCommand<Long>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis client) {
                return client.zadd(key, scoreMembers, ZAddParams.zAddParams().xx());
            }
        }.run(key, RWTag.W);
    }

    /**
     * CH flag changes the reply to count changed members too: with one new member and one existing
     * member given a new score the reply is 2, where plain zadd would give 1.
     */
    @Override
    public Long zaddch(@Key final String key, final Map<String, Double> scoreMembers) {
        return new CacheClientActionCommand<Long>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis client) {
                return client.zadd(key, scoreMembers, ZAddParams.zAddParams().ch());
            }
        }.run(key, RWTag.W);
    }

    /**
     * NX with CH: adds only new members, and the reply counts them.
     */
    @Override
    public Long zaddnxch(@Key final String key, final Map<String, Double> scoreMembers) {
        return new CacheClientActionCommand<Long>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis client) {
                return client.zadd(key, scoreMembers, ZAddParams.zAddParams().nx().ch());
            }
        }.run(key, RWTag.W);
    }

    /**
     * XX with CH: updates only existing members, and the reply counts those whose score actually
     * changed.
     */
    @Override
    public Long zaddxxch(@Key final String key, final Map<String, Double> scoreMembers) {
        return new CacheClientActionCommand<Long>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis client) {
                return client.zadd(key, scoreMembers, ZAddParams.zAddParams().xx().ch());
            }
        }.run(key, RWTag.W);
    }

    /**
     * One random member without removing it; null for a missing key.
     */
    @Override
    public String srandmember(@Key final String key) {
        return new CacheClientActionCommand<String>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public String execute(Jedis client) {
                return client.srandmember(key);
            }
        }.run(key, RWTag.R);
    }

    /**
     * A positive count returns distinct members, at most the set size; a negative count may repeat
     * members and returns exactly its absolute value of them.
     */
    @Override
    public List<String> srandmember(@Key final String key, final int count) {
        return new CacheClientActionCommand<List<String>>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public List<String> execute(Jedis client) {
                return client.srandmember(key, count);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Inserts value before or after the first occurrence of pivot; returns -1 when pivot is absent
     * and 0 when the key is missing.
     */
    @Override
    public Long linsert(@Key final String key, final BinaryClient.LIST_POSITION where, final String pivot, final String value) {
        return new CacheClientActionCommand<Long>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis client) {
                return client.linsert(key, where, pivot, value);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Pushes only when the list already exists; against a missing key it returns 0 and creates
     * nothing.
     */
    @Override
    public Long lpushx(@Key final String key, final String string) {
        return new CacheClientActionCommand<Long>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis client) {
                return client.lpushx(key, string);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Tail form of lpushx with the same behaviour on a missing key.
     */
    @Override
    public Long rpushx(@Key final String key, final String string) {
        return new CacheClientActionCommand<Long>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis client) {
                return client.rpushx(key, string);
            }
        }.run(key, RWTag.W);
    }

    /**
     * flag is never read: this overload and those following it with a trailing boolean forward to
     * the form without flag, so they route and tag exactly like it.
     */
    @Override
    public String get(@Key String key, boolean flag) {
        return get(key);
    }

    @Override
    public Boolean exists(@Key String key, boolean flag) {
        return exists(key);
    }

    @Override
    public List<String> lrange(@Key String key, long start, long end, boolean flag) {
        return lrange(key, start, end);
    }

    @Override
    public Long llen(@Key String key, boolean flag) {
        return llen(key);
    }

    @Override
    public String lindex(@Key String key, long index, boolean flag) {
        return lindex(key, index);
    }

    @Override
    public String hget(@Key String key, String field, boolean flag) {
        return hget(key, field);
    }

    /**
     * Same forwarding; fields arrive as an array here, which matches the varargs form.
     */
    @Override
    public List<String> hmget(@Key String key, String[] fields, boolean flag) {
        return hmget(key, fields);
    }

    @Override
    public Map<String, String> hgetAll(@Key String key, boolean flag) {
        return hgetAll(key);
    }

    @Override
    public String type(@Key String key, boolean flag) {
        return type(key);
    }

    @Override
    public Long ttl(@Key String key, boolean flag) {
        return ttl(key);
    }

    @Override
    public String substr(@Key String key, int start, int end, boolean flag) {
        return substr(key, start, end);
    }

    @Override
    public Boolean hexists(@Key String key, String field, boolean flag) {
        return hexists(key, field);
    }

    @Override
    public Long hlen(@Key String key, boolean flag) {
        return hlen(key);
    }

    @Override
    public Set<String> hkeys(@Key String key, boolean flag) {
        return hkeys(key);
    }

    @Override
    public List<String> hvals(@Key String key, boolean flag) {
        return hvals(key);
    }

    @Override
    public Set<String> smembers(@Key String key, boolean flag) {
        return smembers(key);
    }

    @Override
    public Long scard(@Key String key, boolean flag) {
        return scard(key);
    }

    @Override
    public Boolean sismember(@Key String key, String member, boolean flag) {
        return sismember(key, member);
    }

    @Override
    public String srandmember(@Key String key, boolean flag) {
        return srandmember(key);
    }

    /**
     * Returns the value in Redis's serialized form, which restore accepts; null for a missing key.
     */
    @Override
    public byte[] dump(@Key final String key) {
        return new CacheClientActionCommand<byte[]>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public byte[] execute(Jedis client) {
                return client.dump(key);
            }
        }.run(key, RWTag.R);
    }

    /**
     * ttl is in milliseconds and 0 means no expiry; Redis rejects the command when the key already
     * exists.
     */
    @Override
    public String restore(@Key final String key, final int ttl, final byte[] serializedValue) {
        return new CacheClientActionCommand<String>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public String execute(Jedis client) {
                return client.restore(key, ttl, serializedValue);
            }
        }.run(key, RWTag.W);
    }

    /**
     * replace is passed through as a string argument; the form without it leaves an existing key
     * in place and fails.
     */
    @Override
    public String restore(@Key final String key, final int ttl, final byte[] serializedValue, final String replace) {
        return new CacheClientActionCommand<String>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public String execute(Jedis client) {
                return client.restore(key, ttl, serializedValue, replace);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Inclusive rank range in ascending score order; zrange(k, 0, -1) returns all members.
     */
    @Override
    public Set<String> zrange(@Key final String key, final long start, final long end) {
        return new CacheClientActionCommand<Set<String>>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Set<String> execute(Jedis connection) {
                return connection.zrange(key, start, end);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Removes the given members and returns how many were present.
     */
    @Override
    public Long zrem(@Key final String key, final String... member) {
        return new CacheClientActionCommand<Long>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis connection) {
                return connection.zrem(key, member);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Adds score to member's score, creating the member at that score when missing; returns the
     * new score.
     */
    @Override
    public Double zincrby(@Key final String key, final double score, final String member) {
        return new CacheClientActionCommand<Double>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Double execute(Jedis connection) {
                return connection.zincrby(key, score, member);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Zero-based rank in ascending order; null when member is absent.
     */
    @Override
    public Long zrank(@Key final String key, final String member) {
        return new CacheClientActionCommand<Long>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis connection) {
                return connection.zrank(key, member);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Rank counted from the highest score, so the top member is 0.
     */
    @Override
    public Long zrevrank(@Key final String key, final String member) {
        return new CacheClientActionCommand<Long>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis connection) {
                return connection.zrevrank(key, member);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Rank range in descending score order.
     */
    @Override
    public Set<String> zrevrange(@Key final String key, final long start, final long end) {
        return new CacheClientActionCommand<Set<String>>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Set<String> execute(Jedis connection) {
                return connection.zrevrange(key, start, end);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Same range as zrange, with each member's score in a Tuple.
     */
    @Override
    public Set<Tuple> zrangeWithScores(@Key final String key, final long start, final long end) {
        return new CacheClientActionCommand<Set<Tuple>>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Set<Tuple> execute(Jedis connection) {
                return connection.zrangeWithScores(key, start, end);
            }
        }.run(key, RWTag.R);
    }

    @Override
    public Set<Tuple> zrevrangeWithScores(@Key final String key, final long start, final long end) {
        return new CacheClientActionCommand<Set<Tuple>>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Set<Tuple> execute(Jedis connection) {
                return connection.zrevrangeWithScores(key, start, end);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Member count; 0 for a missing key.
     */
    @Override
    public Long zcard(@Key final String key) {
        return new CacheClientActionCommand<Long>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis connection) {
                return connection.zcard(key);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Null when member is absent.
     */
    @Override
    public Double zscore(@Key final String key, final String member) {
        return new CacheClientActionCommand<Double>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Double execute(Jedis connection) {
                return connection.zscore(key, member);
            }
        }.run(key, RWTag.R);
    }

    /**
     * SORT can store its result under another key, so it carries the W tag even for a plain sort.
     */
    @Override
    public List<String> sort(@Key final String key) {
        return new CacheClientActionCommand<List<String>>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public List<String> execute(Jedis connection) {
                return connection.sort(key);
            }
        }.run(key, RWTag.W);
    }

    @Override
    public List<String> sort(@Key final String key, final SortingParams sortingParameters) {
        return new CacheClientActionCommand<List<String>>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public List<String> execute(Jedis connection) {
                return connection.sort(key, sortingParameters);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Inclusive score bounds given as doubles.
     */
    @Override
    public Long zcount(@Key final String key, final double min, final double max) {
        return new CacheClientActionCommand<Long>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis connection) {
                return connection.zcount(key, min, max);
            }
        }.run(key, RWTag.R);
    }

    /**
     * String bounds allow exclusive and infinite limits, e.g. zcount(k, "(1", "+inf") counts
     * scores above 1.
     */
    @Override
    public Long zcount(@Key final String key, final String min, final String max) {
        return new CacheClientActionCommand<Long>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis connection) {
                return connection.zcount(key, min, max);
            }
        }.run(key, RWTag.R);
    }

    @Override
    public Set<String> zrangeByScore(@Key final String key, final double min, final double max) {
        return new CacheClientActionCommand<Set<String>>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Set<String> execute(Jedis connection) {
                return connection.zrangeByScore(key, min, max);
            }
        }.run(key, RWTag.R);
    }

    @Override
    public Set<String> zrangeByScore(@Key final String key, final String min, final String max) {
        return new CacheClientActionCommand<Set<String>>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Set<String> execute(Jedis connection) {
                return connection.zrangeByScore(key, min, max);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Arguments come max before min in the reverse forms; swapping them returns an empty set.
     */
    @Override
    public Set<String> zrevrangeByScore(@Key final String key, final double max, final double min) {
        return new CacheClientActionCommand<Set<String>>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Set<String> execute(Jedis connection) {
                return connection.zrevrangeByScore(key, max, min);
            }
        }.run(key, RWTag.R);
    }

    /**
     * offset and count page the result like LIMIT, so offset 10 and count 10 return the second
     * page of ten.
     */
    @Override
    public Set<String> zrangeByScore(@Key final String key, final double min, final double max, final int offset, final int count) {
        return new CacheClientActionCommand<Set<String>>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Set<String> execute(Jedis connection) {
                return connection.zrangeByScore(key, min, max, offset, count);
            }
        }.run(key, RWTag.R);
    }

    @Override
    public Set<String> zrevrangeByScore(@Key final String key, final String max, final String min) {
        return new CacheClientActionCommand<Set<String>>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Set<String> execute(Jedis connection) {
                return connection.zrevrangeByScore(key, max, min);
            }
        }.run(key, RWTag.R);
    }

    @Override
    public Set<String> zrangeByScore(@Key final String key, final String min, final String max, final int offset, final int count) {
        return new CacheClientActionCommand<Set<String>>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Set<String> execute(Jedis connection) {
                return connection.zrangeByScore(key, min, max, offset, count);
            }
        }.run(key, RWTag.R);
    }

    @Override
    public Set<String> zrevrangeByScore(@Key final String key, final double max, final double min, final int offset, final int count) {
        return new CacheClientActionCommand<Set<String>>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Set<String> execute(Jedis connection) {
                return connection.zrevrangeByScore(key, max, min, offset, count);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Score range with scores included in Tuples, ascending.
     */
    @Override
    public Set<Tuple> zrangeByScoreWithScores(@Key final String key, final double min, final double max) {
        return new CacheClientActionCommand<Set<Tuple>>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Set<Tuple> execute(Jedis connection) {
                return connection.zrangeByScoreWithScores(key, min, max);
            }
        }.run(key, RWTag.R);
    }

    @Override
    public Set<Tuple> zrevrangeByScoreWithScores(@Key final String key, final double max, final double min) {
        return new CacheClientActionCommand<Set<Tuple>>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Set<Tuple> execute(Jedis connection) {
                return connection.zrevrangeByScoreWithScores(key, max, min);
            }
        }.run(key, RWTag.R);
    }

    @Override
    public Set<Tuple> zrangeByScoreWithScores(@Key final String key, final double min, final double max, final int offset, final int count) {
        return new CacheClientActionCommand<Set<Tuple>>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Set<Tuple> execute(Jedis connection) {
                return connection.zrangeByScoreWithScores(key, min, max, offset, count);
            }
        }.run(key, RWTag.R);
    }

    @Override
    public Set<String> zrevrangeByScore(@Key final String key, final String max, final String min, final int offset, final int count) {
        return new CacheClientActionCommand<Set<String>>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Set<String> execute(Jedis connection) {
                return connection.zrevrangeByScore(key, max, min, offset, count);
            }
        }.run(key, RWTag.R);
    }

    @Override
    public Set<Tuple> zrangeByScoreWithScores(@Key final String key, final String min, final String max) {
        return new CacheClientActionCommand<Set<Tuple>>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Set<Tuple> execute(Jedis connection) {
                return connection.zrangeByScoreWithScores(key, min, max);
            }
        }.run(key, RWTag.R);
    }

    @Override
    public Set<Tuple> zrevrangeByScoreWithScores(@Key final String key, final String max, final String min) {
        return new CacheClientActionCommand<Set<Tuple>>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Set<Tuple> execute(Jedis connection) {
                return connection.zrevrangeByScoreWithScores(key, max, min);
            }
        }.run(key, RWTag.R);
    }

    @Override
    public Set<Tuple> zrangeByScoreWithScores(@Key final String key, final String min, final String max, final int offset, final int count) {
        return new CacheClientActionCommand<Set<Tuple>>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Set<Tuple> execute(Jedis connection) {
                return connection.zrangeByScoreWithScores(key, min, max, offset, count);
            }
        }.run(key, RWTag.R);
    }

    @Override
    public Set<Tuple> zrevrangeByScoreWithScores(@Key final String key, final double max, final double min, final int offset, final int count) {
        return new CacheClientActionCommand<Set<Tuple>>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Set<Tuple> execute(Jedis connection) {
                return connection.zrevrangeByScoreWithScores(key, max, min, offset, count);
            }
        }.run(key, RWTag.R);
    }

    @Override
    public Set<Tuple> zrevrangeByScoreWithScores(@Key final String key, final String max, final String min, final int offset, final int count) {
        return new CacheClientActionCommand<Set<Tuple>>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Set<Tuple> execute(Jedis connection) {
                return connection.zrevrangeByScoreWithScores(key, max, min, offset, count);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Removes by inclusive rank; zremrangeByRank(k, 0, 1) drops the two lowest-scored members.
     */
    @Override
    public Long zremrangeByRank(@Key final String key, final long start, final long end) {
        return new CacheClientActionCommand<Long>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis connection) {
                return connection.zremrangeByRank(key, start, end);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Removes members whose score lies in the inclusive range; returns how many were removed.
     */
    @Override
    public Long zremrangeByScore(@Key final String key, final double start, final double end) {
        return new CacheClientActionCommand<Long>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis connection) {
                return connection.zremrangeByScore(key, start, end);
            }
        }.run(key, RWTag.W);
    }

    @Override
    public Long zremrangeByScore(@Key final String key, final String start, final String end) {
        return new CacheClientActionCommand<Long>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis connection) {
                return connection.zremrangeByScore(key, start, end);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Lexical bounds use "[" for inclusive, "(" for exclusive and "-" or "+" for the open ends,
     * e.g. "[a" to "(c"; meaningful when all scores are equal.
     */
    @Override
    public Long zlexcount(@Key final String key, final String min, final String max) {
        return new CacheClientActionCommand<Long>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis connection) {
                return connection.zlexcount(key, min, max);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Members in lexical order between the bounds.
     */
    @Override
    public Set<String> zrangeByLex(@Key final String key, final String min, final String max) {
        return new CacheClientActionCommand<Set<String>>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Set<String> execute(Jedis connection) {
                return connection.zrangeByLex(key, min, max);
            }
        }.run(key, RWTag.R);
    }

    @Override
    public Set<String> zrangeByLex(@Key final String key, final String min, final String max, final int offset, final int count) {
        return new CacheClientActionCommand<Set<String>>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Set<String> execute(Jedis connection) {
                return connection.zrangeByLex(key, min, max, offset, count);
            }
        }.run(key, RWTag.R);
    }

    @Override
    public Set<String> zrevrangeByLex(@Key final String key, final String max, final String min) {
        return new CacheClientActionCommand<Set<String>>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Set<String> execute(Jedis connection) {
                return connection.zrevrangeByLex(key, max, min);
            }
        }.run(key, RWTag.R);
    }

    @Override
    public Set<String> zrevrangeByLex(@Key final String key, final String max, final String min, final int offset, final int count) {
        return new CacheClientActionCommand<Set<String>>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Set<String> execute(Jedis connection) {
                return connection.zrevrangeByLex(key, max, min, offset, count);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Removes members in the lexical range and returns the count.
     */
    @Override
    public Long zremrangeByLex(@Key final String key, final String min, final String max) {
        return new CacheClientActionCommand<Long>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis connection) {
                return connection.zremrangeByLex(key, min, max);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Cursor-based iteration: start with "0" and pass back the cursor from each result until it
     * returns "0" again.
     */
    @Override
    public ScanResult<Map.Entry<String, String>> hscan(@Key final String key, final String cursor) {
        return new CacheClientActionCommand<ScanResult<Map.Entry<String, String>>>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public ScanResult<Map.Entry<String, String>> execute(Jedis connection) {
                return connection.hscan(key, cursor);
            }
        }.run(key, RWTag.R);
    }

    /**
     * params can set MATCH and COUNT; COUNT is a hint, so a page may hold more or fewer entries.
     */
    @Override
    public ScanResult<Map.Entry<String, String>> hscan(@Key final String key, final String cursor, final ScanParams params) {
        return new CacheClientActionCommand<ScanResult<Map.Entry<String, String>>>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public ScanResult<Map.Entry<String, String>> execute(Jedis connection) {
                return connection.hscan(key, cursor, params);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Same cursor protocol over set members.
     */
    @Override
    public ScanResult<String> sscan(@Key final String key, final String cursor) {
        return new CacheClientActionCommand<ScanResult<String>>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public ScanResult<String> execute(Jedis connection) {
                return connection.sscan(key, cursor);
            }
        }.run(key, RWTag.R);
    }

    @Override
    public ScanResult<String> sscan(@Key final String key, final String cursor, final ScanParams params) {
        return new CacheClientActionCommand<ScanResult<String>>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public ScanResult<String> execute(Jedis connection) {
                return connection.sscan(key, cursor, params);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Same cursor protocol over sorted-set members with their scores.
     */
    @Override
    public ScanResult<Tuple> zscan(@Key final String key, final String cursor) {
        return new CacheClientActionCommand<ScanResult<Tuple>>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public ScanResult<Tuple> execute(Jedis connection) {
                return connection.zscan(key, cursor);
            }
        }.run(key, RWTag.R);
    }

    @Override
    public ScanResult<Tuple> zscan(@Key final String key, final String cursor, final ScanParams params) {
        return new CacheClientActionCommand<ScanResult<Tuple>>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public ScanResult<Tuple> execute(Jedis connection) {
                return connection.zscan(key, cursor, params);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Adds elements to a HyperLogLog; replies 1 when its estimate changed.
     */
    @Override
    public Long pfadd(@Key final String key, final String... elements) {
        return new CacheClientActionCommand<Long>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis connection) {
                return connection.pfadd(key, elements);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Approximate count of distinct elements added.
     */
    @Override
    public Long pfcount(@Key final String key) {
        return new CacheClientActionCommand<Long>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis connection) {
                return connection.pfcount(key);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Same key merging as bitop: the destination comes first, then the sources, and run receives
     * all of them.
     */
    @Override
    public String pfmerge(@Key final String destKey, final String... srcKeys) {
        String[] mergedKeys = KeyMergeUtil.merge(destKey, srcKeys);
        return new CacheClientActionCommand<String>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public String execute(Jedis connection) {
                return connection.pfmerge(destKey, srcKeys);
            }
        }.run(RWTag.W, mergedKeys.length, mergedKeys);
    }

    /**
     * Key and value are encoded outside execute, so a serializer failure is raised before any
     * command runs; routing uses the string key while SET sends the raw bytes.
     */
    @Override
    public String setObject(@Key final String key, final Object value) {
        final byte[] rawKey = SafeEncoder.encode(key);
        final byte[] rawValue = SerializationUtils.serialize(value, getObjSerializer());
        return new CacheClientActionCommand<String>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public String execute(Jedis client) {
                return client.set(rawKey, rawValue);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Same as setObject but with a caller-given Serializer in place of the client's default.
     */
    @Override
    public <E> String setObject(@Key final String key, final E value, final Serializer<E> serializer) {
        final byte[] rawKey = SafeEncoder.encode(key);
        final byte[] rawValue = SerializationUtils.serialize(value, serializer);
        return new CacheClientActionCommand<String>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public String execute(Jedis client) {
                return client.set(rawKey, rawValue);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Protobuf messages use the serialize overload without a serializer argument.
     */
    @Override
    public <T extends Message> String setObject(@Key final String key, final T value) {
        final byte[] rawKey = SafeEncoder.encode(key);
        final byte[] rawValue = SerializationUtils.serialize(value);
        return new CacheClientActionCommand<String>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public String execute(Jedis client) {
                return client.set(rawKey, rawValue);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Serialized with the default serializer and written with SETEX so value and seconds-based
     * expiry land together.
     */
    @Override
    public String setObjectEx(@Key final String key, final int seconds, final Object value) {
        final byte[] rawKey = SafeEncoder.encode(key);
        final byte[] rawValue = SerializationUtils.serialize(value, getObjSerializer());
        return new CacheClientActionCommand<String>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public String execute(Jedis client) {
                return client.setex(rawKey, seconds, rawValue);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Caller-given serializer with a seconds-based expiry.
     */
    @Override
    public <E> String setObjectEx(@Key final String key, final int seconds, final E value, final Serializer<E> serializer) {
        final byte[] rawKey = SafeEncoder.encode(key);
        final byte[] rawValue = SerializationUtils.serialize(value, serializer);
        return new CacheClientActionCommand<String>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public String execute(Jedis client) {
                return client.setex(rawKey, seconds, rawValue);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Protobuf message with a seconds-based expiry.
     */
    @Override
    public <T extends Message> String setObjectEx(@Key final String key, final int seconds, final T value) {
        final byte[] rawKey = SafeEncoder.encode(key);
        final byte[] rawValue = SerializationUtils.serialize(value);
        return new CacheClientActionCommand<String>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public String execute(Jedis client) {
                return client.setex(rawKey, seconds, rawValue);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Millisecond-expiry form of setObjectEx, using PSETEX.
     */
    @Override
    public String psetObjectEx(@Key final String key, final long milliseconds, final Object value) {
        final byte[] rawKey = SafeEncoder.encode(key);
        final byte[] rawValue = SerializationUtils.serialize(value, getObjSerializer());
        return new CacheClientActionCommand<String>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public String execute(Jedis client) {
                return client.psetex(rawKey, milliseconds, rawValue);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Caller-given serializer with a millisecond expiry.
     */
    @Override
    public <E> String psetObjectEx(@Key final String key, final long milliseconds, final E value, final Serializer<E> serializer) {
        final byte[] rawKey = SafeEncoder.encode(key);
        final byte[] rawValue = SerializationUtils.serialize(value, serializer);
        return new CacheClientActionCommand<String>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public String execute(Jedis client) {
                return client.psetex(rawKey, milliseconds, rawValue);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Protobuf message with a millisecond expiry.
     */
    @Override
    public <T extends Message> String psetObjectEx(@Key final String key, final long milliseconds, final T value) {
        final byte[] rawKey = SafeEncoder.encode(key);
        final byte[] rawValue = SerializationUtils.serialize(value);
        return new CacheClientActionCommand<String>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public String execute(Jedis client) {
                return client.psetex(rawKey, milliseconds, rawValue);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Shared read path for the getObject methods: routes on the raw key bytes with the R tag and
     * returns the stored bytes for the caller to deserialize.
     */
    private byte[] getRawValueFromRawKey(@Key final byte[] rawKey) {
        return new CacheClientActionCommand<byte[]>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public byte[] execute(Jedis client) {
                return client.get(rawKey);
            }
        }.run(rawKey, RWTag.R);
    }

    /**
     * Deserializes with the client's default serializer, which must match the one used when the
     * value was written.
     */
    @Override
    public Object getObject(@Key String key) {
        return SerializationUtils.deserialize(getRawValueFromRawKey(SafeEncoder.encode(key)), getObjSerializer());
    }

    /**
     * serializer must be the counterpart of the one used by setObject for this key.
     */
    @Override
    public <E> E getObject(@Key String key, Serializer<E> serializer) {
        return SerializationUtils.deserialize(getRawValueFromRawKey(SafeEncoder.encode(key)), serializer);
    }

    /**
     * clazz names the protobuf message type to parse the bytes into.
     */
    @Override
    public <T extends Message> T getObject(@Key String key, Class<T> clazz) {
        return SerializationUtils.deserialize(getRawValueFromRawKey(SafeEncoder.encode(key)), clazz);
    }

    /**
     * Passes the key as the script's only key, so it sees it as KEYS[1] with no ARGV; always
     * tagged W since a script may write.
     */
    @Override
    public Object eval(final String script, @Key final String key) {
        return new CacheClientActionCommand<Object>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Object execute(Jedis connection) {
                return connection.eval(script, 1, key);
            }
        }.run(key, RWTag.W);
    }

    /**
     * args are copied into a list and become ARGV, with key as the only KEYS entry; eval(s, "k",
     * "1", "2") runs with KEYS {"k"} and ARGV {"1", "2"}.
     */
    @Override
    public Object eval(final String script, @Key final String key, final String... args) {
        final List<String> keys = new ArrayList<>(1);
        keys.add(key);
        final List<String> values = new ArrayList<>(Arrays.asList(args));
        return new CacheClientActionCommand<Object>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Object execute(Jedis connection) {
                return connection.eval(script, keys, values);
            }
        }.run(key, RWTag.W);
    }

    /**
     * List form of the previous overload; args is passed on as given.
     */
    @Override
    public Object eval(final String script, @Key final String key, final List<String> args) {
        final List<String> keys = new ArrayList<>(1);
        keys.add(key);
        return new CacheClientActionCommand<Object>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Object execute(Jedis connection) {
                return connection.eval(script, keys, args);
            }
        }.run(key, RWTag.W);
    }

    /**
     * params holds the keys first and then the arguments; run gets keyCount with the whole array,
     * so with keyCount 2 and params {"a", "b", "x"} the keys are "a" and "b".
     */
    @Override
    public Object eval(final String script, final int keyCount, final String... params) {
        return new CacheClientActionCommand<Object>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Object execute(Jedis connection) {
                return connection.eval(script, keyCount, params);
            }
        }.run(RWTag.W, keyCount, params);
    }

    /**
     * Keys and arguments arrive separately; the keys list is turned into an array so run can route
     * on every key.
     */
    @Override
    public Object eval(final String script, final List<String> keys, final List<String> args) {
        return new CacheClientActionCommand<Object>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Object execute(Jedis connection) {
                return connection.eval(script, keys, args);
            }
        }.run(RWTag.W, keys.size(), keys.toArray(new String[keys.size()]));
    }

    /**
     * Runs a loaded script by SHA1 digest, with the same keys-first layout of params as eval.
     */
    @Override
    public Object evalsha(final String sha1, final int keyCount, final String... params) {
        return new CacheClientActionCommand<Object>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Object execute(Jedis connection) {
                return connection.evalsha(sha1, keyCount, params);
            }
        }.run(RWTag.W, keyCount, params);
    }

    /**
     * Key-list form of evalsha; routes on all keys like the matching eval overload.
     */
    @Override
    public Object evalsha(final String sha1, final List<String> keys, final List<String> args) {
        return new CacheClientActionCommand<Object>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Object execute(Jedis connection) {
                return connection.evalsha(sha1, keys, args);
            }
        }.run(RWTag.W, keys.size(), keys.toArray(new String[keys.size()]));
    }

    /**
     * Single key passed as KEYS[1], as in eval(script, key).
     */
    @Override
    public Object evalsha(final String sha1, @Key final String key) {
        return new CacheClientActionCommand<Object>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Object execute(Jedis connection) {
                return connection.evalsha(sha1, 1, key);
            }
        }.run(key, RWTag.W);
    }

    /**
     * key only chooses the node to ask; a script loaded elsewhere may not be known there.
     */
    @Override
    public Boolean scriptExists(final String sha1, @Key final String key) {
        return new CacheClientActionCommand<Boolean>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Boolean execute(Jedis connection) {
                return connection.scriptExists(sha1);
            }
        }.run(key, RWTag.R);
    }

    /**
     * One Boolean per digest, in argument order, from the node that owns key.
     */
    @Override
    public List<Boolean> scriptExists(@Key final String key, final String... sha1) {
        return new CacheClientActionCommand<List<Boolean>>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public List<Boolean> execute(Jedis connection) {
                return connection.scriptExists(sha1);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Loads the script on the node that owns key only; evalsha on keys held by other nodes can
     * then fail with a missing-script error.
     */
    @Override
    public String scriptLoad(final String script, @Key final String key) {
        return new CacheClientActionCommand<String>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public String execute(Jedis connection) {
                return connection.scriptLoad(script);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Loads the script on the master nodes with no key involved, so evalsha works whatever node a
     * later key maps to.
     */
    @Override
    public String scriptLoad(final String script) {
        try {
            Map<String, String> res = new NodesHelper<String>(this.connectionHandler.getMasterNodes()) {
                @Override
                public Map<String, JedisPool> setNodes(JedisClusterConnectionHandler connectionHandler) {
                    // Node set handed to this helper: the master nodes.
                    return connectionHandler.getMasterNodes();
                }

                @Override
                public String handle(Jedis jedis) {
                    // Called once per node with a connection to it; the reply is the digest for
                    // that node.
                    return jedis.scriptLoad(script);
                }

                @Override
                public void handleException(String hnp, Exception e) {
                    // Per-node failures are reported here, printed to standard output with the
                    // node name.
                    System.out.println(hnp + " got Exception : " + e.getMessage());
                }
            }.run();
            // every master returns the same sha, so the first one is enough
            String sha = null;
            // Takes the value of the first entry in the map's iteration order; with an empty
            // result map the method returns null.
            Iterator<String> it = res.keySet().iterator();
            if (it.hasNext()) {
                sha = res.get(it.next());
            }
            return sha;
        } catch (InterruptedException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Flushes the script cache only on the node that owns key.
     */
    @Override
    public String scriptFlush(@Key final String key) {
        return new CacheClientActionCommand<String>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public String execute(Jedis connection) {
                return connection.scriptFlush();
            }
        }.run(key, RWTag.W);
    }

    /**
     * Key-less flush: the helper is built from the connection handler and sends SCRIPT FLUSH to
     * each master node.
     */
    @Override
    public String scriptFlush() {
        try {
            Map<String, String> res = new NodesHelper<String>(this.connectionHandler) {
                @Override
                public Map<String, JedisPool> setNodes(JedisClusterConnectionHandler connectionHandler) {
                    return connectionHandler.getMasterNodes();
                }

                @Override
                public String handle(Jedis jedis) {
                    return jedis.scriptFlush();
                }

                @Override
                public void handleException(String hnp, Exception e) {
                    System.out.println(hnp + " got Exception : " + e.getMessage());
                }
            }.run();
            // Like scriptLoad, returns the reply from the first map entry in iteration order, or
            // null when the map is empty.
            String reply = null;
            Iterator<String> it = res.keySet().iterator();
            if (it.hasNext()) {
                reply = res.get(it.next());
            }
            return reply;
        } catch (InterruptedException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * The braces make key the cluster hash tag. Only the text between the first '{' and the next '}'
     * is hashed, so every name built from the same key lands in the same slot. Example:
     * getBrlKey("q", "src") gives "{q}src" and getBrlKey("q", "dst") gives "{q}dst".
     */
    @Override
    public String getBrlKey(String key, String name) {
        return "{" + key + "}" + name;
    }

    /**
     * source and destination are wrapped in key's hash tag, so with key "jobs" and names "in",
     * "out" the command moves from "{jobs}in" to "{jobs}out"; routing on the bare "jobs" hits the
     * same slot since only "jobs" is hashed.
     */
    @Override
    public String brpoplpush(@Key final String key, String source, String destination, final int timeout) {
        final String finalSource = getBrlKey(key, source);
        final String finalDestination = getBrlKey(key, destination);
        return new CacheClientActionCommand<String>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public String execute(Jedis connection) {
                return connection.brpoplpush(finalSource, finalDestination, timeout);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Names are used as given, so both must already share a slot; run receives both keys with a
     * count of 2.
     */
    @Override
    public String brpoplpush(@Key final String source, final String destination, final int timeout) {
        return new CacheClientActionCommand<String>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public String execute(Jedis connection) {
                return connection.brpoplpush(source, destination, timeout);
            }
        }.run(RWTag.W, 2, source, destination);
    }

    /**
     * Non-blocking form of the hash-tagged brpoplpush: moves the tail of "{key}source" to the head
     * of "{key}destination".
     */
    @Override
    public String rpoplpush(@Key final String key, String source, String destination) {
        final String finalSource = getBrlKey(key, source);
        final String finalDestination = getBrlKey(key, destination);
        return new CacheClientActionCommand<String>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public String execute(Jedis connection) {
                return connection.rpoplpush(finalSource, finalDestination);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Raw names with both passed to run, as in the blocking form.
     */
    @Override
    public String rpoplpush(@Key final String source, final String destination) {
        return new CacheClientActionCommand<String>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public String execute(Jedis connection) {
                return connection.rpoplpush(source, destination);
            }
        }.run(RWTag.W, 2, source, destination);
    }

    /**
     * Pub/sub is not tied to a key slot, so it runs on any node instead of a routed one; the reply
     * counts receivers.
     */
    @Override
    public Long publish(final String channel, final String message) {
        return new CacheClientActionCommand<Long>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis connection) {
                return connection.publish(channel, message);
            }
        }.runWithAnyNode();
    }

    /**
     * Jedis subscribe blocks the calling thread until jedisPubSub unsubscribes; the 0 only fills
     * the Integer result type.
     */
    @Override
    public void subscribe(final JedisPubSub jedisPubSub, final String... channels) {
        new CacheClientActionCommand<Integer>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Integer execute(Jedis connection) {
                connection.subscribe(jedisPubSub, channels);
                return 0;
            }
        }.runWithAnyNode();
    }

    /**
     * Pattern form of subscribe, with the same blocking behaviour.
     */
    @Override
    public void psubscribe(final JedisPubSub jedisPubSub, final String... patterns) {
        new CacheClientActionCommand<Integer>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Integer execute(Jedis connection) {
                connection.psubscribe(jedisPubSub, patterns);
                return 0;
            }
        }.runWithAnyNode();
    }

    /**
     * Asks the connection handler to ping every node instead of routing a single PING.
     */
    @Override
    public String ping() {
        return this.connectionHandler.pingAllNodes();
    }

    /**
     * Longitude comes before latitude; the reply counts newly added members.
     */
    @Override
    public Long geoadd(@Key final String key, final double longitude, final double latitude, final String member) {
        return new CacheClientActionCommand<Long>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis connection) {
                return connection.geoadd(key, longitude, latitude, member);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Adds every member in the map with its coordinate.
     */
    @Override
    public Long geoadd(@Key final String key, final Map<String, GeoCoordinate> memberCoordinateMap) {
        return new CacheClientActionCommand<Long>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis connection) {
                return connection.geoadd(key, memberCoordinateMap);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Distance in metres when no unit is given; null when either member is missing.
     */
    @Override
    public Double geodist(@Key final String key, final String member1, final String member2) {
        return new CacheClientActionCommand<Double>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Double execute(Jedis connection) {
                return connection.geodist(key, member1, member2);
            }
        }.run(key, RWTag.R);
    }

    @Override
    public Double geodist(@Key final String key, final String member1, final String member2, final GeoUnit unit) {
        return new CacheClientActionCommand<Double>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Double execute(Jedis connection) {
                return connection.geodist(key, member1, member2, unit);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Returns a geohash string per member, in argument order.
     */
    @Override
    public List<String> geohash(@Key final String key, final String... members) {
        return new CacheClientActionCommand<List<String>>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public List<String> execute(Jedis connection) {
                return connection.geohash(key, members);
            }
        }.run(key, RWTag.R);
    }

    /**
     * One coordinate per member, null for missing members.
     */
    @Override
    public List<GeoCoordinate> geopos(@Key final String key, final String... members) {
        return new CacheClientActionCommand<List<GeoCoordinate>>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public List<GeoCoordinate> execute(Jedis connection) {
                return connection.geopos(key, members);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Plain georadius carries the W tag, while the Readonly variants below carry R.
     */
    @Override
    public List<GeoRadiusResponse> georadius(@Key final String key, final double longitude, final double latitude, final double radius, final GeoUnit unit) {
        return new CacheClientActionCommand<List<GeoRadiusResponse>>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public List<GeoRadiusResponse> execute(Jedis connection) {
                return connection.georadius(key, longitude, latitude, radius, unit);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Read-only variant, tagged R.
     */
    @Override
    public List<GeoRadiusResponse> georadiusReadonly(@Key final String key, final double longitude, final double latitude, final double radius, final GeoUnit unit) {
        return new CacheClientActionCommand<List<GeoRadiusResponse>>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public List<GeoRadiusResponse> execute(Jedis connection) {
                return connection.georadiusReadonly(key, longitude, latitude, radius, unit);
            }
        }.run(key, RWTag.R);
    }

    /**
     * param adds options such as distances, coordinates, count or ordering to each response.
     */
    @Override
    public List<GeoRadiusResponse> georadius(@Key final String key, final double longitude, final double latitude, final double radius, final GeoUnit unit, final GeoRadiusParam param) {
        return new CacheClientActionCommand<List<GeoRadiusResponse>>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public List<GeoRadiusResponse> execute(Jedis connection) {
                return connection.georadius(key, longitude, latitude, radius, unit, param);
            }
        }.run(key, RWTag.W);
    }

    @Override
    public List<GeoRadiusResponse> georadiusReadonly(@Key final String key, final double longitude, final double latitude, final double radius, final GeoUnit unit, final GeoRadiusParam param) {
        return new CacheClientActionCommand<List<GeoRadiusResponse>>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public List<GeoRadiusResponse> execute(Jedis connection) {
                return connection.georadiusReadonly(key, longitude, latitude, radius, unit, param);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Centre is an existing member's position instead of coordinates; tagged W like plain
     * georadius.
     */
    @Override
    public List<GeoRadiusResponse> georadiusByMember(@Key final String key, final String member, final double radius, final GeoUnit unit) {
        return new CacheClientActionCommand<List<GeoRadiusResponse>>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public List<GeoRadiusResponse> execute(Jedis connection) {
                return connection.georadiusByMember(key, member, radius, unit);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Read-only member-centred search, tagged R.
     */
    @Override
    public List<GeoRadiusResponse> georadiusByMemberReadonly(@Key final String key, final String member, final double radius, final GeoUnit unit) {
        return new CacheClientActionCommand<List<GeoRadiusResponse>>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public List<GeoRadiusResponse> execute(Jedis connection) {
                return connection.georadiusByMemberReadonly(key, member, radius, unit);
            }
        }.run(key, RWTag.R);
    }

    @Override
    public List<GeoRadiusResponse> georadiusByMember(@Key final String key, final String member, final double radius, final GeoUnit unit, final GeoRadiusParam param) {
        return new CacheClientActionCommand<List<GeoRadiusResponse>>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public List<GeoRadiusResponse> execute(Jedis connection) {
                return connection.georadiusByMember(key, member, radius, unit, param);
            }
        }.run(key, RWTag.W);
    }

    @Override
    public List<GeoRadiusResponse> georadiusByMemberReadonly(@Key final String key, final String member, final double radius, final GeoUnit unit, final GeoRadiusParam param) {
        return new CacheClientActionCommand<List<GeoRadiusResponse>>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public List<GeoRadiusResponse> execute(Jedis connection) {
                return connection.georadiusByMemberReadonly(key, member, radius, unit, param);
            }
        }.run(key, RWTag.R);
    }

    /**
     * BITFIELD can both read and write sub-fields, so it always carries the W tag; arguments are
     * passed through unchanged.
     */
    @Override
    public List<Long> bitfield(@Key final String key, final String... arguments) {
        return new CacheClientActionCommand<List<Long>>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public List<Long> execute(Jedis connection) {
                return connection.bitfield(key, arguments);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Byte length of the field's value; 0 when the hash or field is missing.
     */
    @Override
    public Long hstrlen(@Key final String key, final String field) {
        return new CacheClientActionCommand<Long>(this.connectionHandler, this.readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis connection) {
                return connection.hstrlen(key, field);
            }
        }.run(key, RWTag.R);
    }
}
