/*
 * Exposes the binary-key cache and script commands of a clustered Redis client on top of
 * BaseCacheClusterClient, which supplies connectionHandler, readWriteConfig, getStatBuffer and the
 * pipeline factories. A one-key command wraps a single Jedis call in a fresh anonymous
 * CacheClientActionCommand and hands it to run with the key and an RWTag of R or W. Commands that
 * name several keys, such as bitop, pfmerge, the keyCount and list forms of eval and evalsha, and
 * the two-name list moves, pass the key count and keys to runBinary instead. mset, mget and the
 * varargs del and unlink split their work into per-key commands sent through a pipeline, and
 * publish and the subscribe calls go through runWithAnyNode with no key at all.
 */
package com.talrinor.rediscluster.client;

import com.talrinor.r2m.client.jedis.BinaryClient;
import redis.clients.jedis.BinaryJedisPubSub;
import redis.clients.jedis.BitOP;
import redis.clients.jedis.BitPosParams;
import redis.clients.jedis.GeoCoordinate;
import redis.clients.jedis.GeoRadiusResponse;
import redis.clients.jedis.GeoUnit;
import com.talrinor.r2m.client.jedis.Jedis;
import redis.clients.jedis.ScanParams;
import redis.clients.jedis.ScanResult;
import com.talrinor.r2m.client.jedis.SortingParams;
import redis.clients.jedis.Tuple;
import com.talrinor.r2m.client.jedis.params.GeoRadiusParam;
import redis.clients.jedis.params.ZAddParams;
import redis.clients.jedis.util.KeyMergeUtil;
import com.talrinor.r2m.client.util.SafeEncoder;
import com.talrinor.rediscluster.client.annotation.Key;
import com.talrinor.rediscluster.experimental.PipelineHelper;
import com.talrinor.rediscluster.util.RWTag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds no fields of its own, so all shared state (connection handler, read/write config, stat
 * buffer) lives in the base class. A new command object is built on every method call, which keeps
 * the command bodies free of shared mutable state. A subclass only has to supply what the base
 * class and the four implemented interfaces leave abstract.
 */
public abstract class AbstractBinaryCacheClusterClient extends BaseCacheClusterClient implements
        BinaryCacheCommands, PipelineCommands, ScriptCommands, MultiKeysCommands {

    /**
     * Shared by the varargs del and unlink. It pipelines one command per key through the supplied
     * handler and sums the integer replies. The pipeline timeout grows linearly with the key
     * count: for 10 keys it is 10 times readWriteConfig.getPipelineTimeoutPerKey().
     */
    protected Long multiKeyDelImpl(int length, PipelineHelper.PipelineHandler pipelineHandler) {
        // The handler passed in decides which command is queued per key; this method only sizes
        // the timeout and collects replies, so it works for any command whose reply is a Long
        // count.
        PipelineHelper pipelineHelper = new PipelineHelper(pipelined(
                length * readWriteConfig.getPipelineTimeoutPerKey()), pipelineHandler);

        // The running total is a primitive long and is boxed to Long only on return. An empty key
        // array yields no replies, so the result is 0.
        long deleted = 0;
        // Blocks until the pipeline has been flushed and its replies read back, so the sum below
        // sees the whole batch.
        List<Object> res = pipelineHelper.syncAndReturnAll();
        for (Object re : res) {
            // Null replies are skipped rather than unboxed, which would throw. For replies 1,
            // null, 1 the total is 2; for 1, 0, 1 it is also 2, since a key that did not exist
            // contributes 0.
            if (re != null) {
                // The cast expects each non-null reply to be a Long, as DEL and UNLINK return
                // integer counts; any other reply type would raise ClassCastException here.
                deleted += (Long) re;
            }
        }
        return deleted;
    }

    @Override
    public String set(@Key final byte[] key, final byte[] value) {
        // The command gets the connection handler, the read/write config and the stat buffer, then
        // run picks a connection for the key and calls execute on it. The W tag marks this as a
        // write; read methods below differ only in passing RWTag.R.
        return new CacheClientActionCommand<String>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public String execute(Jedis client) {
                // execute is the only code that touches the connection; the value it returns
                // becomes the result of run and of this method.
                return client.set(key, value);
            }
        }.run(key, RWTag.W);
    }

    /**
     * The nxxx and expx byte arrays go to Jedis unchanged, so the caller supplies the raw option
     * words and time in the unit that expx names. Tagged W like the plain set.
     */
    @Override
    public String set(@Key final byte[] key, final byte[] value, final byte[] nxxx, final byte[] expx,
            final long time) {
        return new CacheClientActionCommand<String>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public String execute(Jedis connection) {
                return connection.set(key, value, nxxx, expx, time);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Stores the value with an expiry in seconds in one command, so no window exists where the key
     * is set without a timeout.
     */
    @Override
    public String setex(@Key final byte[] key, final int seconds, final byte[] value) {
        return new CacheClientActionCommand<String>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public String execute(Jedis client) {
                return client.setex(key, seconds, value);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Same as setex but the expiry is in milliseconds.
     */
    @Override
    public String psetex(@Key final byte[] key, final long milliseconds, final byte[] value) {
        return new CacheClientActionCommand<String>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public String execute(Jedis client) {
                return client.psetex(key, milliseconds, value);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Returns 1 when the key was created and 0 when it already existed and nothing changed.
     */
    @Override
    public Long setnx(@Key final byte[] key, final byte[] value) {
        return new CacheClientActionCommand<Long>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis connection) {
                return connection.setnx(key, value);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Writes key/value pairs with one pipelined SET per pair rather than a single MSET, so the
     * keys need not share a slot. It reports failure as a returned string, not an exception.
     */
    @Override
    public String mset(byte[]... keysvalues) {
        // The limit is on array elements, so at most 2000 pairs pass; it is checked before any
        // pipeline is opened. mget uses MAX_KEY_LENGTH instead of this figure.
        if (keysvalues.length > 4000) {
            throw new RuntimeException("too many keys~");
        }
        // Stays "OK" unless the catch below replaces it, so a caller must compare the returned
        // text to tell success from failure.
        String res = "OK";
        // The array holds a key and a value per pair, so the per-key timeout is multiplied by
        // length and then halved: 6 elements with a per-key timeout of t give 3t.
        // try-with-resources closes the pipeline whether or not execute throws.
        try (ConcurrentPipeline pipeline = getPipeline(keysvalues.length * readWriteConfig.getPipelineTimeoutPerKey()
                / 2)) {
            // The body advances keyIndex once through ++keyIndex and the loop header advances it
            // again. For [k1, v1, k2, v2]: keyIndex 0 queues set(k1, v1) and becomes 1, then 2
            // queues set(k2, v2). With an odd length the last ++keyIndex reads past the end, and
            // that exception lands in the catch below.
            for (int keyIndex = 0; keyIndex < keysvalues.length; keyIndex++) {
                pipeline.set(keysvalues[keyIndex], keysvalues[++keyIndex]);
            }
            // Sends the queued SETs; their individual replies are not inspected, only whether
            // execute throws.
            pipeline.execute();
        } catch (Exception e) {
            res = "At least one command in pipeline failed.";
        }
        return res;
    }

    /**
     * Returns the raw bytes stored at key, or null when Jedis reports no value.
     */
    @Override
    public byte[] get(@Key final byte[] key) {
        return new CacheClientActionCommand<byte[]>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public byte[] execute(Jedis client) {
                return client.get(key);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Reads several keys with one pipelined GET per key, so they need not share a slot. Unlike
     * mset, failures propagate as exceptions.
     */
    @Override
    public List<byte[]> mget(byte[]... keys) {
        // The cap comes from MAX_KEY_LENGTH in the base class and is checked before any connection
        // work.
        if (keys.length > MAX_KEY_LENGTH) {
            throw new RuntimeException("too many keys~");
        }
        // Filled in the order of the pipeline replies, one entry per reply.
        List<byte[]> res = new ArrayList<>();

        // Uses the getPipeline overload that also receives readWriteConfig; the timeout is
        // keys.length times the per-key timeout, e.g. 20 keys at t each give 20t.
        try (ConcurrentPipeline pipeline = getPipeline(keys.length * readWriteConfig.getPipelineTimeoutPerKey(),
                readWriteConfig)) {
            for (byte[] key : keys) {
                pipeline.get(key);
            }
            // execute returns the replies as plain Objects, which the loop narrows to byte[].
            List<Object> r = pipeline.execute();
            for (Object o : r) {
                // A key with no value gives a null entry, so the result keeps one slot per reply;
                // for keys a and b with only a set, the list is [valueOfA, null].
                if (o == null) {
                    res.add(null);
                    continue;
                }
                // A reply that is not a byte[] would raise ClassCastException here.
                res.add((byte[]) o);
            }
        }

        return res;
    }

    /**
     * Tagged R; answers whether the single key is present.
     */
    @Override
    public Boolean exists(@Key final byte[] key) {
        return new CacheClientActionCommand<Boolean>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Boolean execute(Jedis client) {
                return client.exists(key);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Sets a relative expiry in seconds; returns 1 when the timeout was set and 0 when the key
     * does not exist.
     */
    @Override
    public Long expire(@Key final byte[] key, final int seconds) {
        return new CacheClientActionCommand<Long>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis client) {
                return client.expire(key, seconds);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Relative expiry in milliseconds, otherwise the same as expire.
     */
    @Override
    public Long pexpire(@Key final byte[] key, final long milliseconds) {
        return new CacheClientActionCommand<Long>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis connection) {
                return connection.pexpire(key, milliseconds);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Absolute expiry as a Unix time in seconds; a time already in the past removes the key.
     */
    @Override
    public Long expireAt(@Key final byte[] key, final long unixTime) {
        return new CacheClientActionCommand<Long>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis connection) {
                return connection.expireAt(key, unixTime);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Absolute expiry as a Unix time in milliseconds.
     */
    @Override
    public Long pexpireAt(@Key final byte[] key, final long millisecondsTimestamp) {
        return new CacheClientActionCommand<Long>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis connection) {
                return connection.pexpireAt(key, millisecondsTimestamp);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Tagged R since it only reads the remaining lifetime in seconds; Redis returns -2 for a
     * missing key and -1 for a key with no expiry.
     */
    @Override
    public Long ttl(@Key final byte[] key) {
        return new CacheClientActionCommand<Long>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis connection) {
                return connection.ttl(key);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Same as ttl but in milliseconds, with the same -2 and -1 markers.
     */
    @Override
    public Long pttl(@Key final byte[] key) {
        return new CacheClientActionCommand<Long>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis connection) {
                return connection.pttl(key);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Subtracts integer from the stored number and returns the new value; a missing key starts at
     * 0, so decrBy(k, 5) on an absent k returns -5.
     */
    @Override
    public Long decrBy(@Key final byte[] key, final long integer) {
        return new CacheClientActionCommand<Long>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis connection) {
                return connection.decrBy(key, integer);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Shorthand for a decrement by one.
     */
    @Override
    public Long decr(@Key final byte[] key) {
        return new CacheClientActionCommand<Long>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis connection) {
                return connection.decr(key);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Adds integer to the stored number; the value must parse as a 64-bit integer or the server
     * returns an error.
     */
    @Override
    public Long incrBy(@Key final byte[] key, final long integer) {
        return new CacheClientActionCommand<Long>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis connection) {
                return connection.incrBy(key, integer);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Adds a double to the stored number and returns the new value as Double.
     */
    @Override
    public Double incrByFloat(@Key final byte[] key, final double value) {
        return new CacheClientActionCommand<Double>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Double execute(Jedis connection) {
                return connection.incrByFloat(key, value);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Increment by one; a missing key becomes 1.
     */
    @Override
    public Long incr(@Key final byte[] key) {
        return new CacheClientActionCommand<Long>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis connection) {
                return connection.incr(key);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Appends bytes and returns the new length; on a missing key it behaves like set and returns
     * the value's length.
     */
    @Override
    public Long append(@Key final byte[] key, final byte[] value) {
        return new CacheClientActionCommand<Long>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis connection) {
                return connection.append(key, value);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Offsets are inclusive byte positions and may be negative to count from the end, so 0 and -1
     * return the whole value.
     */
    @Override
    public byte[] substr(@Key final byte[] key, final int start, final int end) {
        return new CacheClientActionCommand<byte[]>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public byte[] execute(Jedis connection) {
                return connection.substr(key, start, end);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Returns the value length in bytes, or 0 when the key does not exist.
     */
    @Override
    public Long strlen(@Key final byte[] key) {
        return new CacheClientActionCommand<Long>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis connection) {
                return connection.strlen(key);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Single-key delete sent as one DEL through run; it returns 1 when the key was removed and 0
     * when it was absent.
     */
    @Override
    public Long del(final byte[] key) {

        return new CacheClientActionCommand<Long>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis client) {
                return client.del(key);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Like del, but the server frees the value's memory in the background.
     */
    @Override
    public Long unlink(final byte[] key) {

        return new CacheClientActionCommand<Long>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis client) {
                return client.unlink(key);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Sets the new value and returns the previous one in a single command, or null when there was
     * none.
     */
    @Override
    public byte[] getSet(@Key final byte[] key, final byte[] value) {
        return new CacheClientActionCommand<byte[]>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public byte[] execute(Jedis connection) {
                return connection.getSet(key, value);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Sends one DEL per key through a pipeline instead of one multi-key DEL, so keys in different
     * slots can be deleted together. The result is the number actually removed: deleting a, b, c
     * where only a and c exist returns 2.
     */
    @Override
    public Long del(final byte[]... keys) {
        // The anonymous handler captures keys; multiKeyDelImpl runs it on the pipelined client to
        // queue the commands.
        PipelineHelper.PipelineHandler handler = new PipelineHelper.PipelineHandler() {
            @Override
            public void handle(PipelinedCacheClusterClient pipelinedCacheClusterClient) {
                for (byte[] key : keys) {
                    pipelinedCacheClusterClient.del(key);
                }
            }
        };
        // keys.length only sizes the pipeline timeout; the keys themselves reach the pipeline
        // through the handler.
        return multiKeyDelImpl(keys.length, handler);
    }

    /**
     * Same per-key pipelining as the varargs del, with UNLINK in place of DEL, and the same summed
     * count.
     */
    @Override
    public Long unlink(final byte[]... keys) {
        PipelineHelper.PipelineHandler handler = new PipelineHelper.PipelineHandler() {
            @Override
            public void handle(PipelinedCacheClusterClient pipelinedCacheClusterClient) {
                for (byte[] key : keys) {
                    pipelinedCacheClusterClient.unlink(key);
                }
            }
        };
        return multiKeyDelImpl(keys.length, handler);
    }

    /**
     * Pushes all given values in one command; they are inserted one after another at the head, so
     * pushing a, b, c leaves c first. Returns the new list length.
     */
    @Override
    public Long lpush(@Key final byte[] key, final byte[]... string) {
        return new CacheClientActionCommand<Long>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis client) {
                return client.lpush(key, string);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Appends the values at the tail in argument order and returns the new length.
     */
    @Override
    public Long rpush(@Key final byte[] key, final byte[]... string) {
        return new CacheClientActionCommand<Long>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis client) {
                return client.rpush(key, string);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Tagged W although it returns data, because the element is removed; returns null on an empty
     * or missing list.
     */
    @Override
    public byte[] lpop(@Key final byte[] key) {
        return new CacheClientActionCommand<byte[]>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public byte[] execute(Jedis client) {
                return client.lpop(key);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Removes and returns the last element, tagged W for the same reason as lpop.
     */
    @Override
    public byte[] rpop(@Key final byte[] key) {
        return new CacheClientActionCommand<byte[]>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public byte[] execute(Jedis client) {
                return client.rpop(key);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Wraps the one key in a single-element array for Jedis; the timeout is in seconds and 0
     * blocks with no limit. Tagged W since a popped element is removed.
     */
    @Override
    public List<byte[]> blpop(final int timeout, @Key final byte[] key) {
        return new CacheClientActionCommand<List<byte[]>>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public List<byte[]> execute(Jedis client) {
                return client.blpop(timeout, new byte[][] { key });
            }
        }.run(key, RWTag.W);
    }

    /**
     * Tail-side counterpart of blpop with the same one-key array and timeout rules.
     */
    @Override
    public List<byte[]> brpop(final int timeout, @Key final byte[] key) {
        return new CacheClientActionCommand<List<byte[]>>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public List<byte[]> execute(Jedis client) {
                return client.brpop(timeout, new byte[][] { key });
            }
        }.run(key, RWTag.W);
    }

    /**
     * start and end are inclusive indexes and may be negative, so 0 and -1 return the whole list.
     */
    @Override
    public List<byte[]> lrange(@Key final byte[] key, final long start, final long end) {
        return new CacheClientActionCommand<List<byte[]>>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public List<byte[]> execute(Jedis client) {
                return client.lrange(key, start, end);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Keeps only the inclusive index range and drops the rest; a range past the end empties the
     * list.
     */
    @Override
    public String ltrim(@Key final byte[] key, final long start, final long end) {
        return new CacheClientActionCommand<String>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public String execute(Jedis connection) {
                return connection.ltrim(key, start, end);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Replaces the element at index; the server replies with an error when index is outside the
     * list.
     */
    @Override
    public String lset(@Key final byte[] key, final long index, final byte[] value) {
        return new CacheClientActionCommand<String>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public String execute(Jedis connection) {
                return connection.lset(key, index, value);
            }
        }.run(key, RWTag.W);
    }

    /**
     * The sign of count picks the direction: positive removes from head to tail, negative from
     * tail to head, 0 removes all matches. count -2 removes the last two equal elements. Returns
     * the number removed.
     */
    @Override
    public Long lrem(@Key final byte[] key, final long count, final byte[] value) {
        return new CacheClientActionCommand<Long>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis connection) {
                return connection.lrem(key, count, value);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Returns 0 for a missing key.
     */
    @Override
    public Long llen(@Key final byte[] key) {
        return new CacheClientActionCommand<Long>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis client) {
                return client.llen(key);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Negative index counts from the tail; returns null when index is out of range.
     */
    @Override
    public byte[] lindex(@Key final byte[] key, final long index) {
        return new CacheClientActionCommand<byte[]>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public byte[] execute(Jedis client) {
                return client.lindex(key, index);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Inserts before or after the first element equal to pivot; returns the new length, -1 when
     * pivot is not found, or 0 when the key does not exist.
     */
    @Override
    public Long linsert(@Key final byte[] key, final BinaryClient.LIST_POSITION where, final byte[] pivot,
            final byte[] value) {
        return new CacheClientActionCommand<Long>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis connection) {
                return connection.linsert(key, where, pivot, value);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Pushes only if the list already exists; on a missing key nothing is created and 0 is
     * returned.
     */
    @Override
    public Long lpushx(@Key final byte[] key, final byte[]... arg) {
        return new CacheClientActionCommand<Long>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis connection) {
                return connection.lpushx(key, arg);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Tail variant of lpushx with the same rule for a missing key.
     */
    @Override
    public Long rpushx(@Key final byte[] key, final byte[]... arg) {
        return new CacheClientActionCommand<Long>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis connection) {
                return connection.rpushx(key, arg);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Returns 1 when the field is new and 0 when an existing field was overwritten.
     */
    @Override
    public Long hset(@Key final byte[] key, final byte[] field, final byte[] value) {
        return new CacheClientActionCommand<Long>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis client) {
                return client.hset(key, field, value);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Returns null when either the key or the field is absent.
     */
    @Override
    public byte[] hget(@Key final byte[] key, final byte[] field) {
        return new CacheClientActionCommand<byte[]>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public byte[] execute(Jedis client) {
                return client.hget(key, field);
            }
        }.run(key, RWTag.R);
    }

    /**
     * The map is keyed by byte[], which Java compares by reference, so two arrays with the same
     * content are two separate entries and both are sent.
     */
    @Override
    public String hmset(@Key final byte[] key, final Map<byte[], byte[]> hash) {
        return new CacheClientActionCommand<String>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public String execute(Jedis client) {
                return client.hmset(key, hash);
            }
        }.run(key, RWTag.W);
    }

    /**
     * The result has one entry per requested field in the same order, with null for fields that do
     * not exist.
     */
    @Override
    public List<byte[]> hmget(@Key final byte[] key, final byte[]... fields) {
        return new CacheClientActionCommand<List<byte[]>>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public List<byte[]> execute(Jedis client) {
                return client.hmget(key, fields);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Reads every field and value of the hash in one command; a missing key gives an empty map.
     */
    @Override
    public Map<byte[], byte[]> hgetAll(@Key final byte[] key) {
        return new CacheClientActionCommand<Map<byte[], byte[]>>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Map<byte[], byte[]> execute(Jedis client) {
                return client.hgetAll(key);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Removes any listed fields and returns how many existed; the key itself is removed by the
     * server once no fields remain.
     */
    @Override
    public Long hdel(@Key final byte[] key, final byte[]... field) {
        return new CacheClientActionCommand<Long>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis client) {
                return client.hdel(key, field);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Returns only the values, without their fields.
     */
    @Override
    public Collection<byte[]> hvals(@Key final byte[] key) {
        return new CacheClientActionCommand<Collection<byte[]>>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Collection<byte[]> execute(Jedis connection) {
                return connection.hvals(key);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Returns the type name as text; Redis answers "none" for a missing key.
     */
    @Override
    public String type(@Key final byte[] key) {
        return new CacheClientActionCommand<String>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public String execute(Jedis client) {
                return client.type(key);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Sets the field only when it does not exist yet; returns 1 if set, 0 if the field was already
     * there.
     */
    @Override
    public Long hsetnx(@Key final byte[] key, final byte[] field, final byte[] value) {
        return new CacheClientActionCommand<Long>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis client) {
                return client.hsetnx(key, field, value);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Adds value to the field's integer; a missing field starts at 0.
     */
    @Override
    public Long hincrBy(@Key final byte[] key, final byte[] field, final long value) {
        return new CacheClientActionCommand<Long>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis client) {
                return client.hincrBy(key, field, value);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Floating-point variant of hincrBy.
     */
    @Override
    public Double hincrByFloat(@Key final byte[] key, final byte[] field, final double value) {
        return new CacheClientActionCommand<Double>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Double execute(Jedis client) {
                return client.hincrByFloat(key, field, value);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Tagged R; true only when both key and field exist.
     */
    @Override
    public Boolean hexists(@Key final byte[] key, final byte[] field) {
        return new CacheClientActionCommand<Boolean>(connectionHandler, readWriteConfig, getStatBuffer()) {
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
    public Long hlen(@Key final byte[] key) {
        return new CacheClientActionCommand<Long>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis client) {
                return client.hlen(key);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Field names only; byte[] set members compare by reference on the Java side.
     */
    @Override
    public Set<byte[]> hkeys(@Key final byte[] key) {
        return new CacheClientActionCommand<Set<byte[]>>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Set<byte[]> execute(Jedis client) {
                return client.hkeys(key);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Adds one member with its score; returns 1 if new, 0 if only the score changed.
     */
    @Override
    public Long zadd(@Key final byte[] key, final double score, final byte[] member) {
        return new CacheClientActionCommand<Long>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis client) {
                return client.zadd(key, score, member);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Adds or updates several members in one command; the reply counts only new members.
     */
    @Override
    public Long zadd(@Key final byte[] key, final Map<byte[], Double> scoreMembers) {
        return new CacheClientActionCommand<Long>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis client) {
                return client.zadd(key, scoreMembers);
            }
        }.run(key, RWTag.W);
    }

    /**
     * NX adds only members not yet present and leaves existing scores untouched.
     */
    @Override
    public Long zaddnx(@Key final byte[] key, final Map<byte[], Double> scoreMembers) {
        return new CacheClientActionCommand<Long>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis client) {
                return client.zadd(key, scoreMembers, ZAddParams.zAddParams().nx());
            }
        }.run(key, RWTag.W);
    }

    /**
     * XX only updates existing members and never adds, so without CH the count of added members it
     * returns is 0.
     */
    @Override
    public Long zaddxx(@Key final byte[] key, final Map<byte[], Double> scoreMembers) {
        return new CacheClientActionCommand<Long>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis client) {
                return client.zadd(key, scoreMembers, ZAddParams.zAddParams().xx());
            }
        }.run(key, RWTag.W);
    }

    /**
     * CH makes the reply count members added plus members whose score changed, instead of only
     * added ones.
     */
    @Override
    public Long zaddch(@Key final byte[] key, final Map<byte[], Double> scoreMembers) {
        return new CacheClientActionCommand<Long>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis client) {
                return client.zadd(key, scoreMembers, ZAddParams.zAddParams().ch());
            }
        }.run(key, RWTag.W);
    }

    /**
     * With NX no score is ever updated, so the CH count equals the number of new members.
     */
    @Override
    public Long zaddnxch(@Key final byte[] key, final Map<byte[], Double> scoreMembers) {
        return new CacheClientActionCommand<Long>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis client) {
                return client.zadd(key, scoreMembers, ZAddParams.zAddParams().nx().ch());
            }
        }.run(key, RWTag.W);
    }

    /**
     * With XX nothing is added, so the CH count is the number of existing members whose score
     * actually changed.
     */
    @Override
    public Long zaddxxch(@Key final byte[] key, final Map<byte[], Double> scoreMembers) {
        return new CacheClientActionCommand<Long>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis client) {
                return client.zadd(key, scoreMembers, ZAddParams.zAddParams().xx().ch());
            }
        }.run(key, RWTag.W);
    }

    /**
     * flag is not read; this behaves exactly like get(key).
     */
    @Override
    public byte[] get(@Key final byte[] key, final boolean flag) {
        return new CacheClientActionCommand<byte[]>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public byte[] execute(Jedis client) {
                return client.get(key);
            }
        }.run(key, RWTag.R);
    }

    /**
     * flag is not read; identical to the three-argument lrange.
     */
    @Override
    public List<byte[]> lrange(@Key final byte[] key, final long start, final long end, final boolean flag) {
        return new CacheClientActionCommand<List<byte[]>>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public List<byte[]> execute(Jedis client) {
                return client.lrange(key, start, end);
            }
        }.run(key, RWTag.R);
    }

    /**
     * flag is not read; identical to exists(key).
     */
    @Override
    public Boolean exists(@Key final byte[] key, final boolean flag) {
        return new CacheClientActionCommand<Boolean>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Boolean execute(Jedis client) {
                return client.exists(key);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Removes any expiry; returns 1 when a timeout was removed, 0 when the key had none or does
     * not exist.
     */
    @Override
    public Long persist(@Key final byte[] key) {
        return new CacheClientActionCommand<Long>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis connection) {
                return connection.persist(key);
            }
        }.run(key, RWTag.W);
    }

    /**
     * flag is not read; identical to llen(key).
     */
    @Override
    public Long llen(@Key final byte[] key, final boolean flag) {
        return new CacheClientActionCommand<Long>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis client) {
                return client.llen(key);
            }
        }.run(key, RWTag.R);
    }

    /**
     * flag is not read; identical to lindex(key, index).
     */
    @Override
    public byte[] lindex(@Key final byte[] key, final long index, final boolean flag) {
        return new CacheClientActionCommand<byte[]>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public byte[] execute(Jedis client) {
                return client.lindex(key, index);
            }
        }.run(key, RWTag.R);
    }

    /**
     * flag is not read; identical to hget(key, field).
     */
    @Override
    public byte[] hget(@Key final byte[] key, final byte[] field, final boolean flag) {
        return new CacheClientActionCommand<byte[]>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public byte[] execute(Jedis client) {
                return client.hget(key, field);
            }
        }.run(key, RWTag.R);
    }

    /**
     * flag is not read; fields comes as an array rather than varargs but is passed on unchanged.
     */
    @Override
    public List<byte[]> hmget(@Key final byte[] key, final byte[][] fields, final boolean flag) {
        return new CacheClientActionCommand<List<byte[]>>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public List<byte[]> execute(Jedis client) {
                return client.hmget(key, fields);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Delegates through this rather than building its own command, so an override of
     * hgetAll(byte[]) in a subclass applies here too.
     */
    @Override
    public Map<byte[], byte[]> hgetAll(@Key final byte[] key, final boolean flag) {
        return this.hgetAll(key);
    }

    /**
     * Returns the value in Redis' serialized dump form, which restore accepts; null for a missing
     * key.
     */
    @Override
    public byte[] dump(@Key final byte[] key) {
        return new CacheClientActionCommand<byte[]>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public byte[] execute(Jedis client) {
                return client.dump(key);
            }
        }.run(key, RWTag.R);
    }

    /**
     * ttl is in milliseconds and 0 means no expiry; without a replace option the server rejects
     * the call when the key already exists.
     */
    @Override
    public String restore(@Key final byte[] key, final int ttl, final byte[] serializedValue) {
        return new CacheClientActionCommand<String>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public String execute(Jedis client) {
                return client.restore(key, ttl, serializedValue);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Adds the members and returns how many were not already in the set.
     */
    @Override
    public Long sadd(@Key final byte[] key, final byte[]... member) {
        return new CacheClientActionCommand<Long>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis connection) {
                return connection.sadd(key, member);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Returns all members; byte[] elements compare by reference on the Java side.
     */
    @Override
    public Set<byte[]> smembers(@Key final byte[] key) {
        return new CacheClientActionCommand<Set<byte[]>>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Set<byte[]> execute(Jedis connection) {
                return connection.smembers(key);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Returns how many of the given members were removed.
     */
    @Override
    public Long srem(@Key final byte[] key, final byte[]... member) {
        return new CacheClientActionCommand<Long>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis connection) {
                return connection.srem(key, member);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Tagged W because the random member it returns is also removed.
     */
    @Override
    public byte[] spop(@Key final byte[] key) {
        return new CacheClientActionCommand<byte[]>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public byte[] execute(Jedis connection) {
                return connection.spop(key);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Cardinality; 0 for a missing key.
     */
    @Override
    public Long scard(@Key final byte[] key) {
        return new CacheClientActionCommand<Long>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis connection) {
                return connection.scard(key);
            }
        }.run(key, RWTag.R);
    }

    /**
     * True only when the member is in the set.
     */
    @Override
    public Boolean sismember(@Key final byte[] key, final byte[] member) {
        return new CacheClientActionCommand<Boolean>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Boolean execute(Jedis connection) {
                return connection.sismember(key, member);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Returns a random member without removing it, hence the R tag.
     */
    @Override
    public byte[] srandmember(@Key final byte[] key) {
        return new CacheClientActionCommand<byte[]>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public byte[] execute(Jedis connection) {
                return connection.srandmember(key);
            }
        }.run(key, RWTag.R);
    }

    /**
     * A positive count returns up to count distinct members; a negative count may repeat members
     * and returns exactly -count of them.
     */
    @Override
    public List<byte[]> srandmember(@Key final byte[] key, final int count) {
        return new CacheClientActionCommand<List<byte[]>>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public List<byte[]> execute(Jedis connection) {
                return connection.srandmember(key, count);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Returns the bit's previous value; the string is grown with zero bytes when offset lies past
     * its end.
     */
    @Override
    public Boolean setbit(@Key final byte[] key, final long offset, final boolean value) {
        return new CacheClientActionCommand<Boolean>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Boolean execute(Jedis connection) {
                return connection.setbit(key, offset, value);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Same command with the bit value given as bytes and passed through to Jedis unchanged.
     */
    @Override
    public Boolean setbit(@Key final byte[] key, final long offset, final byte[] value) {
        return new CacheClientActionCommand<Boolean>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Boolean execute(Jedis connection) {
                return connection.setbit(key, offset, value);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Returns false for offsets past the end and for a missing key.
     */
    @Override
    public Boolean getbit(@Key final byte[] key, final long offset) {
        return new CacheClientActionCommand<Boolean>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Boolean execute(Jedis connection) {
                return connection.getbit(key, offset);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Overwrites starting at offset, padding with zero bytes if the value is shorter, and returns
     * the new length.
     */
    @Override
    public Long setrange(@Key final byte[] key, final long offset, final byte[] value) {
        return new CacheClientActionCommand<Long>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis connection) {
                return connection.setrange(key, offset, value);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Inclusive byte offsets with negative values counted from the end.
     */
    @Override
    public byte[] getrange(@Key final byte[] key, final long startOffset, final long endOffset) {
        return new CacheClientActionCommand<byte[]>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public byte[] execute(Jedis connection) {
                return connection.getrange(key, startOffset, endOffset);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Counts bits set to 1 across the whole value.
     */
    @Override
    public Long bitcount(@Key final byte[] key) {
        return new CacheClientActionCommand<Long>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis connection) {
                return connection.bitcount(key);
            }
        }.run(key, RWTag.R);
    }

    /**
     * start and end are inclusive byte offsets, not bit offsets; bitcount(k, 0, 0) counts the set
     * bits of the first byte only.
     */
    @Override
    public Long bitcount(@Key final byte[] key, final long start, final long end) {
        return new CacheClientActionCommand<Long>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis connection) {
                return connection.bitcount(key, start, end);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Position of the first bit equal to value, or -1 when no such bit exists.
     */
    @Override
    public Long bitpos(@Key final byte[] key, final boolean value) {
        return new CacheClientActionCommand<Long>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis connection) {
                return connection.bitpos(key, value);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Same search limited by the byte range held in params.
     */
    @Override
    public Long bitpos(@Key final byte[] key, final boolean value, final BitPosParams params) {
        return new CacheClientActionCommand<Long>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis connection) {
                return connection.bitpos(key, value, params);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Writes the bitwise result of the source keys into destKey and returns the result length in
     * bytes.
     */
    @Override
    public Long bitop(final BitOP op, @Key final byte[] destKey, final byte[]... srcKeys) {
        // KeyMergeUtil.merge puts destKey ahead of srcKeys, so dest d and sources a, b give [d, a,
        // b]; this merged array exists only so runBinary sees every key.
        final byte[][] wholeKeys = KeyMergeUtil.merge(destKey, srcKeys);

        return new CacheClientActionCommand<Long>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis connection) {
                // The Jedis call still takes the destination and sources separately; only the run
                // step uses the merged array.
                return connection.bitop(op, destKey, srcKeys);
            }
        }.runBinary(RWTag.W, wholeKeys.length, wholeKeys);
    }

    /**
     * Inclusive index range in ascending score order.
     */
    @Override
    public Set<byte[]> zrange(@Key final byte[] key, final long start, final long end) {
        return new CacheClientActionCommand<Set<byte[]>>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Set<byte[]> execute(Jedis connection) {
                return connection.zrange(key, start, end);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Returns how many of the given members were removed.
     */
    @Override
    public Long zrem(@Key final byte[] key, final byte[]... member) {
        return new CacheClientActionCommand<Long>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis connection) {
                return connection.zrem(key, member);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Adds score to the member's score, creating the member at that score if absent, and returns
     * the new score.
     */
    @Override
    public Double zincrby(@Key final byte[] key, final double score, final byte[] member) {
        return new CacheClientActionCommand<Double>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Double execute(Jedis connection) {
                return connection.zincrby(key, score, member);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Zero-based rank in ascending order, or null when the member is absent.
     */
    @Override
    public Long zrank(@Key final byte[] key, final byte[] member) {
        return new CacheClientActionCommand<Long>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis connection) {
                return connection.zrank(key, member);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Rank counted from the highest score.
     */
    @Override
    public Long zrevrank(@Key final byte[] key, final byte[] member) {
        return new CacheClientActionCommand<Long>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis connection) {
                return connection.zrevrank(key, member);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Inclusive index range in descending score order.
     */
    @Override
    public Set<byte[]> zrevrange(@Key final byte[] key, final long start, final long end) {
        return new CacheClientActionCommand<Set<byte[]>>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Set<byte[]> execute(Jedis connection) {
                return connection.zrevrange(key, start, end);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Same range as zrange with each member's score returned as a Tuple.
     */
    @Override
    public Set<Tuple> zrangeWithScores(@Key final byte[] key, final long start, final long end) {
        return new CacheClientActionCommand<Set<Tuple>>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Set<Tuple> execute(Jedis connection) {
                return connection.zrangeWithScores(key, start, end);
            }
        }.run(key, RWTag.R);
    }

    @Override
    public Set<Tuple> zrevrangeWithScores(@Key final byte[] key, final long start, final long end) {
        return new CacheClientActionCommand<Set<Tuple>>(connectionHandler, readWriteConfig, getStatBuffer()) {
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
    public Long zcard(@Key final byte[] key) {
        return new CacheClientActionCommand<Long>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis connection) {
                return connection.zcard(key);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Returns null when the member is absent.
     */
    @Override
    public Double zscore(@Key final byte[] key, final byte[] member) {
        return new CacheClientActionCommand<Double>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Double execute(Jedis connection) {
                return connection.zscore(key, member);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Tagged W because SORT can write its result with STORE; without parameters it sorts
     * numerically and returns the elements.
     */
    @Override
    public List<byte[]> sort(@Key final byte[] key) {
        return new CacheClientActionCommand<List<byte[]>>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public List<byte[]> execute(Jedis connection) {
                return connection.sort(key);
            }
        }.run(key, RWTag.W);
    }

    /**
     * sortingParameters may carry BY, LIMIT, GET, ALPHA or DESC options; they are passed through
     * unchanged.
     */
    @Override
    public List<byte[]> sort(@Key final byte[] key, final SortingParams sortingParameters) {
        return new CacheClientActionCommand<List<byte[]>>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public List<byte[]> execute(Jedis connection) {
                return connection.sort(key, sortingParameters);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Counts members with min <= score <= max.
     */
    @Override
    public Long zcount(@Key final byte[] key, final double min, final double max) {
        return new CacheClientActionCommand<Long>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis connection) {
                return connection.zcount(key, min, max);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Byte bounds allow forms the double overload cannot express, such as "(5" for an exclusive
     * bound or "-inf" and "+inf".
     */
    @Override
    public Long zcount(@Key final byte[] key, final byte[] min, final byte[] max) {
        return new CacheClientActionCommand<Long>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis connection) {
                return connection.zcount(key, min, max);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Inclusive score range, ascending.
     */
    @Override
    public Set<byte[]> zrangeByScore(@Key final byte[] key, final double min, final double max) {
        return new CacheClientActionCommand<Set<byte[]>>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Set<byte[]> execute(Jedis connection) {
                return connection.zrangeByScore(key, min, max);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Byte bounds follow the same exclusive and infinity syntax as zcount's byte form.
     */
    @Override
    public Set<byte[]> zrangeByScore(@Key final byte[] key, final byte[] min, final byte[] max) {
        return new CacheClientActionCommand<Set<byte[]>>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Set<byte[]> execute(Jedis connection) {
                return connection.zrangeByScore(key, min, max);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Note the argument order: max comes before min, matching the descending command.
     */
    @Override
    public Set<byte[]> zrevrangeByScore(@Key final byte[] key, final double max, final double min) {
        return new CacheClientActionCommand<Set<byte[]>>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Set<byte[]> execute(Jedis connection) {
                return connection.zrevrangeByScore(key, max, min);
            }
        }.run(key, RWTag.R);
    }

    /**
     * offset and count apply after filtering by score, like LIMIT in SQL: offset 10 and count 5
     * return the 11th to 15th matches.
     */
    @Override
    public Set<byte[]> zrangeByScore(@Key final byte[] key, final double min, final double max, final int offset,
            final int count) {
        return new CacheClientActionCommand<Set<byte[]>>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Set<byte[]> execute(Jedis connection) {
                return connection.zrangeByScore(key, min, max, offset, count);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Descending form with byte bounds; max again comes first.
     */
    @Override
    public Set<byte[]> zrevrangeByScore(@Key final byte[] key, final byte[] max, final byte[] min) {
        return new CacheClientActionCommand<Set<byte[]>>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Set<byte[]> execute(Jedis connection) {
                return connection.zrevrangeByScore(key, max, min);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Byte bounds with the same offset and count paging as the double overload.
     */
    @Override
    public Set<byte[]> zrangeByScore(@Key final byte[] key, final byte[] min, final byte[] max, final int offset,
            final int count) {
        return new CacheClientActionCommand<Set<byte[]>>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Set<byte[]> execute(Jedis connection) {
                return connection.zrangeByScore(key, min, max, offset, count);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Descending and paged; max precedes min.
     */
    @Override
    public Set<byte[]> zrevrangeByScore(@Key final byte[] key, final double max, final double min, final int offset,
            final int count) {
        return new CacheClientActionCommand<Set<byte[]>>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Set<byte[]> execute(Jedis connection) {
                return connection.zrevrangeByScore(key, max, min, offset, count);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Ascending score range with scores returned as Tuples.
     */
    @Override
    public Set<Tuple> zrangeByScoreWithScores(@Key final byte[] key, final double min, final double max) {
        return new CacheClientActionCommand<Set<Tuple>>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Set<Tuple> execute(Jedis connection) {
                return connection.zrangeByScoreWithScores(key, min, max);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Descending score range with scores; max first.
     */
    @Override
    public Set<Tuple> zrevrangeByScoreWithScores(@Key final byte[] key, final double max, final double min) {
        return new CacheClientActionCommand<Set<Tuple>>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Set<Tuple> execute(Jedis connection) {
                return connection.zrevrangeByScoreWithScores(key, max, min);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Paged ascending range with scores.
     */
    @Override
    public Set<Tuple> zrangeByScoreWithScores(@Key final byte[] key, final double min, final double max,
            final int offset, final int count) {
        return new CacheClientActionCommand<Set<Tuple>>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Set<Tuple> execute(Jedis connection) {
                return connection.zrangeByScoreWithScores(key, min, max, offset, count);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Byte bounds, descending and paged.
     */
    @Override
    public Set<byte[]> zrevrangeByScore(@Key final byte[] key, final byte[] max, final byte[] min, final int offset,
            final int count) {
        return new CacheClientActionCommand<Set<byte[]>>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Set<byte[]> execute(Jedis connection) {
                return connection.zrevrangeByScore(key, max, min, offset, count);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Byte-bound ascending range with scores.
     */
    @Override
    public Set<Tuple> zrangeByScoreWithScores(@Key final byte[] key, final byte[] min, final byte[] max) {
        return new CacheClientActionCommand<Set<Tuple>>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Set<Tuple> execute(Jedis connection) {
                return connection.zrangeByScoreWithScores(key, min, max);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Byte-bound descending range with scores; max first.
     */
    @Override
    public Set<Tuple> zrevrangeByScoreWithScores(@Key final byte[] key, final byte[] max, final byte[] min) {
        return new CacheClientActionCommand<Set<Tuple>>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Set<Tuple> execute(Jedis connection) {
                return connection.zrevrangeByScoreWithScores(key, max, min);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Byte-bound, paged, ascending, with scores.
     */
    @Override
    public Set<Tuple> zrangeByScoreWithScores(@Key final byte[] key, final byte[] min, final byte[] max,
            final int offset, final int count) {
        return new CacheClientActionCommand<Set<Tuple>>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Set<Tuple> execute(Jedis connection) {
                return connection.zrangeByScoreWithScores(key, min, max, offset, count);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Double-bound, paged, descending, with scores.
     */
    @Override
    public Set<Tuple> zrevrangeByScoreWithScores(@Key final byte[] key, final double max, final double min,
            final int offset, final int count) {
        return new CacheClientActionCommand<Set<Tuple>>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Set<Tuple> execute(Jedis connection) {
                return connection.zrevrangeByScoreWithScores(key, max, min, offset, count);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Byte-bound, paged, descending, with scores.
     */
    @Override
    public Set<Tuple> zrevrangeByScoreWithScores(@Key final byte[] key, final byte[] max, final byte[] min,
            final int offset, final int count) {
        return new CacheClientActionCommand<Set<Tuple>>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Set<Tuple> execute(Jedis connection) {
                return connection.zrevrangeByScoreWithScores(key, max, min, offset, count);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Removes members by inclusive rank; 0 and -1 clear the whole set. Returns the number removed.
     */
    @Override
    public Long zremrangeByRank(@Key final byte[] key, final long start, final long end) {
        return new CacheClientActionCommand<Long>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis connection) {
                return connection.zremrangeByRank(key, start, end);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Removes members with scores in the inclusive range and returns how many went.
     */
    @Override
    public Long zremrangeByScore(@Key final byte[] key, final double start, final double end) {
        return new CacheClientActionCommand<Long>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis connection) {
                return connection.zremrangeByScore(key, start, end);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Byte bounds allow exclusive and infinite limits for the removal.
     */
    @Override
    public Long zremrangeByScore(@Key final byte[] key, final byte[] start, final byte[] end) {
        return new CacheClientActionCommand<Long>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis connection) {
                return connection.zremrangeByScore(key, start, end);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Lexicographic bounds use "[" for inclusive, "(" for exclusive, and "-" or "+" for open ends;
     * the command is meant for sets whose members share one score.
     */
    @Override
    public Long zlexcount(@Key final byte[] key, final byte[] min, final byte[] max) {
        return new CacheClientActionCommand<Long>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis connection) {
                return connection.zlexcount(key, min, max);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Members between the lexicographic bounds in ascending order.
     */
    @Override
    public Set<byte[]> zrangeByLex(@Key final byte[] key, final byte[] min, final byte[] max) {
        return new CacheClientActionCommand<Set<byte[]>>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Set<byte[]> execute(Jedis connection) {
                return connection.zrangeByLex(key, min, max);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Lexicographic range with offset and count paging.
     */
    @Override
    public Set<byte[]> zrangeByLex(@Key final byte[] key, final byte[] min, final byte[] max, final int offset,
            final int count) {
        return new CacheClientActionCommand<Set<byte[]>>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Set<byte[]> execute(Jedis connection) {
                return connection.zrangeByLex(key, min, max, offset, count);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Descending lexicographic range; max comes before min.
     */
    @Override
    public Set<byte[]> zrevrangeByLex(@Key final byte[] key, final byte[] max, final byte[] min) {
        return new CacheClientActionCommand<Set<byte[]>>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Set<byte[]> execute(Jedis connection) {
                return connection.zrevrangeByLex(key, max, min);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Descending lexicographic range with paging.
     */
    @Override
    public Set<byte[]> zrevrangeByLex(@Key final byte[] key, final byte[] max, final byte[] min, final int offset,
            final int count) {
        return new CacheClientActionCommand<Set<byte[]>>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Set<byte[]> execute(Jedis connection) {
                return connection.zrevrangeByLex(key, max, min, offset, count);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Removes members within the lexicographic bounds and returns how many went.
     */
    @Override
    public Long zremrangeByLex(@Key final byte[] key, final byte[] min, final byte[] max) {
        return new CacheClientActionCommand<Long>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis connection) {
                return connection.zremrangeByLex(key, min, max);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Adds elements to a HyperLogLog; returns 1 if the cardinality estimate changed, 0 otherwise.
     */
    @Override
    public Long pfadd(@Key final byte[] key, final byte[]... elements) {
        return new CacheClientActionCommand<Long>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis connection) {
                return connection.pfadd(key, elements);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Approximate cardinality for one key.
     */
    @Override
    public Long pfcount(@Key final byte[] key) {
        return new CacheClientActionCommand<Long>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis connection) {
                return connection.pfcount(key);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Merges the source HyperLogLogs into destKey and returns the status text.
     */
    @Override
    public String pfmerge(@Key final byte[] destKey, final byte[]... srcKeys) {
        // Same merge as in bitop: destKey first, then srcKeys, so runBinary is told about all of
        // them.
        final byte[][] mergedKeys = KeyMergeUtil.merge(destKey, srcKeys);

        return new CacheClientActionCommand<String>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public String execute(Jedis connection) {
                return connection.pfmerge(destKey, srcKeys);
            }
        }.runBinary(RWTag.W, mergedKeys.length, mergedKeys);
    }

    /**
     * One page of a hash scan; the caller passes the returned cursor back until the server answers
     * with cursor "0".
     */
    @Override
    public ScanResult<Map.Entry<byte[], byte[]>> hscan(@Key final byte[] key, final byte[] cursor) {
        return new CacheClientActionCommand<ScanResult<Map.Entry<byte[], byte[]>>>(connectionHandler,
                readWriteConfig, getStatBuffer()) {
            @Override
            public ScanResult<Map.Entry<byte[], byte[]>> execute(Jedis connection) {
                return connection.hscan(key, cursor);
            }
        }.run(key, RWTag.R);
    }

    /**
     * params can add MATCH and COUNT hints, which limit or size each page but do not change the
     * cursor protocol.
     */
    @Override
    public ScanResult<Map.Entry<byte[], byte[]>> hscan(@Key final byte[] key, final byte[] cursor,
            final ScanParams params) {
        return new CacheClientActionCommand<ScanResult<Map.Entry<byte[], byte[]>>>(connectionHandler,
                readWriteConfig, getStatBuffer()) {
            @Override
            public ScanResult<Map.Entry<byte[], byte[]>> execute(Jedis connection) {
                return connection.hscan(key, cursor, params);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Set scan page; the same cursor loop applies.
     */
    @Override
    public ScanResult<byte[]> sscan(@Key final byte[] key, final byte[] cursor) {
        return new CacheClientActionCommand<ScanResult<byte[]>>(connectionHandler, readWriteConfig,
                getStatBuffer()) {
            @Override
            public ScanResult<byte[]> execute(Jedis connection) {
                return connection.sscan(key, cursor);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Set scan page with MATCH or COUNT hints.
     */
    @Override
    public ScanResult<byte[]> sscan(@Key final byte[] key, final byte[] cursor, final ScanParams params) {
        return new CacheClientActionCommand<ScanResult<byte[]>>(connectionHandler, readWriteConfig,
                getStatBuffer()) {
            @Override
            public ScanResult<byte[]> execute(Jedis connection) {
                return connection.sscan(key, cursor, params);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Sorted set scan; each entry is a member with its score.
     */
    @Override
    public ScanResult<Tuple> zscan(@Key final byte[] key, final byte[] cursor) {
        return new CacheClientActionCommand<ScanResult<Tuple>>(connectionHandler, readWriteConfig,
                getStatBuffer()) {
            @Override
            public ScanResult<Tuple> execute(Jedis connection) {
                return connection.zscan(key, cursor);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Sorted set scan with MATCH or COUNT hints.
     */
    @Override
    public ScanResult<Tuple> zscan(@Key final byte[] key, final byte[] cursor, final ScanParams params) {
        return new CacheClientActionCommand<ScanResult<Tuple>>(connectionHandler, readWriteConfig,
                getStatBuffer()) {
            @Override
            public ScanResult<Tuple> execute(Jedis connection) {
                return connection.zscan(key, cursor, params);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Runs a Lua script with exactly one key, so routing by that key covers everything the script
     * is declared to touch; args become ARGV.
     */
    @Override
    public Object eval(final byte[] script, @Key final byte[] key, final byte[]... args) {
        // The one key goes into a list because the Jedis overload used here takes keys and
        // arguments as lists.
        final List<byte[]> keys = new ArrayList<byte[]>(1);
        keys.add(key);
        // Arrays.asList returns a fixed-size view over args; it is copied into a new ArrayList
        // before being handed to Jedis.
        final List<byte[]> values = new ArrayList<byte[]>(Arrays.asList(args));

        return new CacheClientActionCommand<Object>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Object execute(Jedis connection) {
                return connection.eval(script, keys, values);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Script with one key and no arguments; the 1 tells the server how many leading parameters are
     * keys.
     */
    @Override
    public Object eval(final byte[] script, @Key final byte[] key) {
        return new CacheClientActionCommand<Object>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Object execute(Jedis connection) {
                return connection.eval(script, 1, new byte[][] { key });
            }
        }.run(key, RWTag.W);
    }

    /**
     * One key as in the varargs form, with the arguments already given as a list.
     */
    @Override
    public Object eval(final byte[] script, @Key final byte[] key, final List<byte[]> args) {
        final List<byte[]> keys = new ArrayList<byte[]>(1);
        keys.add(key);

        return new CacheClientActionCommand<Object>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Object execute(Jedis connection) {
                return connection.eval(script, keys, args);
            }
        }.run(key, RWTag.W);
    }

    /**
     * The first keyCount entries of params are keys and the rest are arguments: keyCount 2 with
     * [k1, k2, x] makes k1 and k2 the keys and x the only argument. runBinary receives the same
     * split.
     */
    @Override
    public Object eval(final byte[] script, final int keyCount, final byte[]... params) {
        return new CacheClientActionCommand<Object>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Object execute(Jedis connection) {
                return connection.eval(script, keyCount, params);
            }
        }.runBinary(RWTag.W, keyCount, params);
    }

    /**
     * Keys and arguments arrive as separate lists; the keys are turned into an array sized to
     * keys.size() for runBinary.
     */
    @Override
    public Object eval(final byte[] script, final List<byte[]> keys, final List<byte[]> args) {
        return new CacheClientActionCommand<Object>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Object execute(Jedis connection) {
                return connection.eval(script, keys, args);
            }
        }.runBinary(RWTag.W, keys.size(), keys.toArray(new byte[keys.size()][]));
    }

    /**
     * Calls a script already cached on the server by its SHA1 digest, with one key.
     */
    @Override
    public Object evalsha(final byte[] sha1, @Key final byte[] key) {
        return new CacheClientActionCommand<Object>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Object execute(Jedis connection) {
                return connection.evalsha(sha1, 1, new byte[][] { key });
            }
        }.run(key, RWTag.W);
    }

    /**
     * List form of evalsha; the keys list is converted to an array for runBinary, as in the list
     * form of eval.
     */
    @Override
    public Object evalsha(final byte[] sha1, final List<byte[]> keys, final List<byte[]> args) {
        return new CacheClientActionCommand<Object>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Object execute(Jedis connection) {
                return connection.evalsha(sha1, keys, args);
            }
        }.runBinary(RWTag.W, keys.size(), keys.toArray(new byte[keys.size()][]));
    }

    /**
     * Same key/argument split by keyCount as the matching eval overload.
     */
    @Override
    public Object evalsha(final byte[] sha1, final int keyCount, final byte[]... params) {
        return new CacheClientActionCommand<Object>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Object execute(Jedis connection) {
                return connection.evalsha(sha1, keyCount, params);
            }
        }.runBinary(RWTag.W, keyCount, params);
    }

    /**
     * key is never sent to the server; it only chooses where run executes, so the answer covers
     * the script cache of that connection. One 1 or 0 per digest, in argument order.
     */
    @Override
    public List<Long> scriptExists(@Key final byte[] key, final byte[]... sha1) {
        return new CacheClientActionCommand<List<Long>>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public List<Long> execute(Jedis connection) {
                return connection.scriptExists(sha1);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Caches the script on the connection chosen by key, which is not sent; evalsha on another
     * connection may not find the script.
     */
    @Override
    public byte[] scriptLoad(final byte[] script, @Key final byte[] key) {
        return new CacheClientActionCommand<byte[]>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public byte[] execute(Jedis connection) {
                return connection.scriptLoad(script);
            }
        }.run(key, RWTag.W);
    }

    /**
     * key only picks the connection; the cache flushed is the one on that connection.
     */
    @Override
    public String scriptFlush(@Key final byte[] key) {
        return new CacheClientActionCommand<String>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public String execute(Jedis connection) {
                return connection.scriptFlush();
            }
        }.run(key, RWTag.W);
    }

    /**
     * Builds "{key}name". Redis Cluster hashes only the text inside the first pair of braces, so every
     * name built with the same key falls in the same slot. For example, key = "q" and name = "in" give
     * "{q}in", which is hashed on "q". Both arguments pass through String conversion before being
     * encoded back to bytes.
     */
    @Override
    public byte[] getBrlKey(byte[] key, byte[] name) {

        return SafeEncoder.encode("{" + SafeEncoder.encode(key) + "}" + SafeEncoder.encode(name));

    }

    /**
     * Moves an element between two lists whose names are scoped under key, so both land in one
     * slot; the call blocks up to timeout seconds.
     */
    @Override
    public byte[] brpoplpush(@Key final byte[] key, final byte[] source, final byte[] destination, final int timeout) {

        // Both names are wrapped before the command is built: key "q" with source "in" and
        // destination "out" gives "{q}in" and "{q}out", both hashed on "q".
        final byte[] finalSource = getBrlKey(key, source);
        final byte[] finalDestination = getBrlKey(key, destination);

        // run receives the plain key; for a key without braces such as "q" it hashes to the same
        // slot as the wrapped names.
        return new CacheClientActionCommand<byte[]>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public byte[] execute(Jedis connection) {
                return connection.brpoplpush(finalSource, finalDestination, timeout);
            }
        }.run(key, RWTag.W);
    }

    /**
     * No wrapping here, so source and destination are used as given; runBinary is told there are
     * two keys and receives both.
     */
    @Override
    public byte[] brpoplpush(@Key final byte[] source, final byte[] destination, final int timeout) {
        return new CacheClientActionCommand<byte[]>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public byte[] execute(Jedis connection) {
                return connection.brpoplpush(source, destination, timeout);
            }
        }.runBinary(RWTag.W, 2, source, destination);
    }

    /**
     * Non-blocking form with the same name wrapping as the four-argument brpoplpush.
     */
    @Override
    public byte[] rpoplpush(@Key final byte[] key, final byte[] source, final byte[] destination) {

        final byte[] finalSource = getBrlKey(key, source);
        final byte[] finalDestination = getBrlKey(key, destination);

        return new CacheClientActionCommand<byte[]>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public byte[] execute(Jedis connection) {
                return connection.rpoplpush(finalSource, finalDestination);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Non-blocking move with names used as given; both are passed to runBinary as two keys.
     */
    @Override
    public byte[] rpoplpush(@Key final byte[] source, final byte[] destination) {
        return new CacheClientActionCommand<byte[]>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public byte[] execute(Jedis connection) {
                return connection.rpoplpush(source, destination);
            }
        }.runBinary(RWTag.W, 2, source, destination);
    }

    /**
     * The channel is not a key and is not hashed to a slot, so the command runs on whichever node
     * runWithAnyNode picks. Returns the receiver count the server reports.
     */
    @Override
    public Long publish(final byte[] channel, final byte[] message) {
        return new CacheClientActionCommand<Long>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis connection) {
                return connection.publish(channel, message);
            }
        }.runWithAnyNode();
    }

    /**
     * Jedis' subscribe blocks the calling thread until jedisPubSub unsubscribes, and messages
     * arrive through its callbacks. The 0 only fills the Integer result type and is discarded.
     */
    @Override
    public void subscribe(final BinaryJedisPubSub jedisPubSub, final byte[]... channels) {
        new CacheClientActionCommand<Integer>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Integer execute(Jedis connection) {
                connection.subscribe(jedisPubSub, channels);
                return 0;
            }
        }.runWithAnyNode();
    }

    /**
     * Same blocking behaviour as subscribe, but patterns are glob-style channel patterns.
     */
    @Override
    public void psubscribe(final BinaryJedisPubSub jedisPubSub, final byte[]... patterns) {
        new CacheClientActionCommand<Integer>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Integer execute(Jedis connection) {
                connection.psubscribe(jedisPubSub, patterns);
                return 0;
            }
        }.runWithAnyNode();
    }

    /**
     * Longitude comes before latitude; returns 1 when the member is new, 0 when only its position
     * changed.
     */
    @Override
    public Long geoadd(@Key final byte[] key, final double longitude, final double latitude, final byte[] member) {
        return new CacheClientActionCommand<Long>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis connection) {
                return connection.geoadd(key, longitude, latitude, member);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Adds several members in one command; the reply counts only new members.
     */
    @Override
    public Long geoadd(@Key final byte[] key, final Map<byte[], GeoCoordinate> memberCoordinateMap) {
        return new CacheClientActionCommand<Long>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis connection) {
                return connection.geoadd(key, memberCoordinateMap);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Distance in meters, or null when either member is missing.
     */
    @Override
    public Double geodist(@Key final byte[] key, final byte[] member1, final byte[] member2) {
        return new CacheClientActionCommand<Double>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Double execute(Jedis connection) {
                return connection.geodist(key, member1, member2);
            }
        }.run(key, RWTag.R);
    }

    /**
     * unit picks meters, kilometers, miles or feet for the reply.
     */
    @Override
    public Double geodist(@Key final byte[] key, final byte[] member1, final byte[] member2, final GeoUnit unit) {
        return new CacheClientActionCommand<Double>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Double execute(Jedis connection) {
                return connection.geodist(key, member1, member2, unit);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Returns one geohash string per member in argument order, null for missing members.
     */
    @Override
    public List<byte[]> geohash(@Key final byte[] key, final byte[]... members) {
        return new CacheClientActionCommand<List<byte[]>>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public List<byte[]> execute(Jedis connection) {
                return connection.geohash(key, members);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Returns one coordinate per member in order, null where a member is absent.
     */
    @Override
    public List<GeoCoordinate> geopos(@Key final byte[] key, final byte[]... members) {
        return new CacheClientActionCommand<List<GeoCoordinate>>(connectionHandler, readWriteConfig,
                getStatBuffer()) {
            @Override
            public List<GeoCoordinate> execute(Jedis connection) {
                return connection.geopos(key, members);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Tagged W because GEORADIUS may write results with its STORE options; the Readonly variants
     * below are tagged R.
     */
    @Override
    public List<GeoRadiusResponse> georadius(@Key final byte[] key, final double longitude, final double latitude,
            final double radius, final GeoUnit unit) {
        return new CacheClientActionCommand<List<GeoRadiusResponse>>(connectionHandler, readWriteConfig,
                getStatBuffer()) {
            @Override
            public List<GeoRadiusResponse> execute(Jedis connection) {
                return connection.georadius(key, longitude, latitude, radius, unit);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Read-only form of the radius query, so run gets the R tag.
     */
    @Override
    public List<GeoRadiusResponse> georadiusReadonly(@Key final byte[] key, final double longitude,
            final double latitude, final double radius, final GeoUnit unit) {
        return new CacheClientActionCommand<List<GeoRadiusResponse>>(connectionHandler, readWriteConfig,
                getStatBuffer()) {
            @Override
            public List<GeoRadiusResponse> execute(Jedis connection) {
                return connection.georadiusReadonly(key, longitude, latitude, radius, unit);
            }
        }.run(key, RWTag.R);
    }

    /**
     * param can request distances, coordinates, hashes, sorting or a count limit on the results.
     */
    @Override
    public List<GeoRadiusResponse> georadius(@Key final byte[] key, final double longitude, final double latitude,
            final double radius, final GeoUnit unit, final GeoRadiusParam param) {
        return new CacheClientActionCommand<List<GeoRadiusResponse>>(connectionHandler, readWriteConfig,
                getStatBuffer()) {
            @Override
            public List<GeoRadiusResponse> execute(Jedis connection) {
                return connection.georadius(key, longitude, latitude, radius, unit, param);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Read-only radius query with the same optional param.
     */
    @Override
    public List<GeoRadiusResponse> georadiusReadonly(@Key final byte[] key, final double longitude,
            final double latitude, final double radius, final GeoUnit unit, final GeoRadiusParam param) {
        return new CacheClientActionCommand<List<GeoRadiusResponse>>(connectionHandler, readWriteConfig,
                getStatBuffer()) {
            @Override
            public List<GeoRadiusResponse> execute(Jedis connection) {
                return connection.georadiusReadonly(key, longitude, latitude, radius, unit, param);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Centre is taken from an existing member's position; tagged W for the same STORE reason as
     * georadius.
     */
    @Override
    public List<GeoRadiusResponse> georadiusByMember(@Key final byte[] key, final byte[] member, final double radius,
            final GeoUnit unit) {
        return new CacheClientActionCommand<List<GeoRadiusResponse>>(connectionHandler, readWriteConfig,
                getStatBuffer()) {
            @Override
            public List<GeoRadiusResponse> execute(Jedis connection) {
                return connection.georadiusByMember(key, member, radius, unit);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Read-only member-centred radius query, tagged R.
     */
    @Override
    public List<GeoRadiusResponse> georadiusByMemberReadonly(@Key final byte[] key, final byte[] member,
            final double radius, final GeoUnit unit) {
        return new CacheClientActionCommand<List<GeoRadiusResponse>>(connectionHandler, readWriteConfig,
                getStatBuffer()) {
            @Override
            public List<GeoRadiusResponse> execute(Jedis connection) {
                return connection.georadiusByMemberReadonly(key, member, radius, unit);
            }
        }.run(key, RWTag.R);
    }

    /**
     * Member-centred query with extra result options in param.
     */
    @Override
    public List<GeoRadiusResponse> georadiusByMember(@Key final byte[] key, final byte[] member, final double radius,
            final GeoUnit unit, final GeoRadiusParam param) {
        return new CacheClientActionCommand<List<GeoRadiusResponse>>(connectionHandler, readWriteConfig,
                getStatBuffer()) {
            @Override
            public List<GeoRadiusResponse> execute(Jedis connection) {
                return connection.georadiusByMember(key, member, radius, unit, param);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Read-only member-centred query with extra result options.
     */
    @Override
    public List<GeoRadiusResponse> georadiusByMemberReadonly(@Key final byte[] key, final byte[] member,
            final double radius, final GeoUnit unit, final GeoRadiusParam param) {
        return new CacheClientActionCommand<List<GeoRadiusResponse>>(connectionHandler, readWriteConfig,
                getStatBuffer()) {
            @Override
            public List<GeoRadiusResponse> execute(Jedis connection) {
                return connection.georadiusByMemberReadonly(key, member, radius, unit, param);
            }
        }.run(key, RWTag.R);
    }

    /**
     * arguments may hold GET, SET and INCRBY subcommands; the whole call is tagged W whatever the
     * mix, since any SET or INCRBY modifies the key.
     */
    @Override
    public List<Long> bitfield(@Key final byte[] key, final byte[]... arguments) {
        return new CacheClientActionCommand<List<Long>>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public List<Long> execute(Jedis connection) {
                return connection.bitfield(key, arguments);
            }
        }.run(key, RWTag.W);
    }

    /**
     * Length in bytes of one field's value, 0 when the key or field is missing.
     */
    @Override
    public Long hstrlen(@Key final byte[] key, final byte[] field) {
        return new CacheClientActionCommand<Long>(connectionHandler, readWriteConfig, getStatBuffer()) {
            @Override
            public Long execute(Jedis connection) {
                return connection.hstrlen(key, field);
            }
        }.run(key, RWTag.R);
    }
}
