/*
 * Turns typed Redis command calls into queued pipeline entries. Each command method makes exactly
 * one call to the abstract addCommand and passes five things: the protocol command, RWTag.R or
 * RWTag.W, a BuilderFactory builder that fixes the reply type, the key, and the remaining
 * arguments in wire order, each paired with its encoder. Most commands come as a byte[]-key and a
 * String-key pair, and the two usually differ only in which builder they pass. The command methods
 * return void, and execute is the only method here that hands back results. Subclasses supply both
 * addCommand and execute.
 */
package com.talrinor.rediscluster.client;

import com.talrinor.r2m.client.jedis.AsyncBinaryRedisPipeline;
import com.talrinor.r2m.client.jedis.AsyncRedisPipeline;
import com.talrinor.r2m.client.jedis.BinaryClient;
import com.talrinor.r2m.client.jedis.Builder;
import com.talrinor.r2m.client.jedis.BuilderFactory;
import redis.clients.jedis.GeoCoordinate;
import redis.clients.jedis.GeoUnit;
import com.talrinor.r2m.client.jedis.JedisClusterConnectionHandler;
import redis.clients.jedis.Protocol;
import com.talrinor.r2m.client.jedis.SortingParams;
import com.talrinor.r2m.client.jedis.params.GeoRadiusParam;
import com.talrinor.rediscluster.client.encoder.DoubleEncoder;
import com.talrinor.rediscluster.client.encoder.GeoCoordinateEncoder;
import com.talrinor.rediscluster.client.encoder.GeoRadiusParamsEncoder;
import com.talrinor.rediscluster.client.encoder.IntegerEncoder;
import com.talrinor.rediscluster.client.encoder.LongEncoder;
import com.talrinor.rediscluster.client.encoder.MapEncoder;
import com.talrinor.rediscluster.client.encoder.SortParamsEncoder;
import com.talrinor.rediscluster.client.encoder.ValueAndEncoder;
import com.talrinor.rediscluster.client.encoder.ValueEncoder;
import com.talrinor.rediscluster.util.RWTag;

import java.util.List;
import java.util.Map;

/**
 * 可异步执行的Pipeline抽象
 */
public abstract class AbstractPipeline extends PooledConnPipeline implements
        AsyncRedisPipeline, AsyncBinaryRedisPipeline {

    /**
     * Passes the cluster connection handler to PooledConnPipeline unchanged. This class declares
     * no fields of its own, so connection state lives in the parent or in subclasses.
     */
    protected AbstractPipeline(JedisClusterConnectionHandler clusterConnectionHandler) {
        super(clusterConnectionHandler);
    }

    /**
     * Works like the one-argument constructor but also forwards a timeout. Its unit and meaning
     * are set by PooledConnPipeline, not here.
     */
    protected AbstractPipeline(JedisClusterConnectionHandler clusterConnectionHandler, int timeout) {
        super(clusterConnectionHandler, timeout);
    }


    /**
     * The hook that every command method funnels into. K is left generic so that byte[] and String
     * keys share one signature. The builder's type R is the type the reply is meant to become.
     * Args follow the key in the order given, and each ValueAndEncoder pairs a value with the
     * encoder for it. This class passes a null encoder for byte arrays, Strings, enum raw forms
     * and a few other values, so an implementation must cope with a null encoder.
     */
    protected abstract <K, R> void addCommand(final Protocol.Command command, final int rwTag,
                                              final Builder<R> builder, final K key,
                                              final ValueAndEncoder... args);

    /**
     * Redeclared abstract so concrete pipelines must supply it. It returns a List of Objects, and
     * the builders handed to addCommand are what decide the runtime types a caller should expect
     * inside it.
     */
    public abstract List<Object> execute();

    /**
     * The value goes with a null encoder and the reply is built as LONG. The same shape recurs
     * throughout the class: plain byte[] or String payloads never get an encoder, and only
     * numbers, maps and parameter objects do.
     */
    @Override
    public void append(byte[] key, byte[] value) {
        addCommand(Protocol.Command.APPEND, RWTag.W, BuilderFactory.LONG, key,
                new ValueAndEncoder<>(value, null));
    }

    /**
     * The explicit String type argument on ValueAndEncoder only pins the generic type at compile
     * time. At runtime it queues exactly what the byte[] overload does, apart from the key type.
     */
    @Override
    public void append(String key, String value) {
        addCommand(Protocol.Command.APPEND, RWTag.W, BuilderFactory.LONG, key,
                new ValueAndEncoder<String>(value, null));
    }

    /**
     * Only the key is queued, with no timeout argument after it. The reply builder is a list of
     * byte arrays here and a list of Strings in the String overload. The command is tagged W, like
     * the other pops in this class.
     */
    @Override
    public void blpop(byte[] key) {
        addCommand(Protocol.Command.BLPOP, RWTag.W, BuilderFactory.BYTE_ARRAY_LIST, key);
    }

    @Override
    public void blpop(String key) {
        addCommand(Protocol.Command.BLPOP, RWTag.W, BuilderFactory.STRING_LIST, key);
    }

    /**
     * Same shape as blpop but with BRPOP: one key, no extra arguments, the W tag, and a list
     * builder chosen by key type.
     */
    @Override
    public void brpop(byte[] key) {
        addCommand(Protocol.Command.BRPOP, RWTag.W, BuilderFactory.BYTE_ARRAY_LIST, key);
    }

    @Override
    public void brpop(String key) {
        addCommand(Protocol.Command.BRPOP, RWTag.W, BuilderFactory.STRING_LIST, key);
    }

    /**
     * Nothing follows the key. The LONG builder makes the reply the counter's new value as a Long,
     * for both key types.
     */
    @Override
    public void decr(byte[] key) {
        addCommand(Protocol.Command.DECR, RWTag.W, BuilderFactory.LONG, key);
    }

    @Override
    public void decr(String key) {
        addCommand(Protocol.Command.DECR, RWTag.W, BuilderFactory.LONG, key);
    }

    /**
     * The amount is boxed into a Long and paired with a new LongEncoder. For example, decrBy(k, 5)
     * queues DECRBY with k and one argument, 5. A fresh encoder instance is created on every call.
     */
    @Override
    public void decrBy(byte[] key, long integer) {
        addCommand(Protocol.Command.DECRBY, RWTag.W, BuilderFactory.LONG, key,
                new ValueAndEncoder<>(integer, new LongEncoder()));
    }

    @Override
    public void decrBy(String key, long integer) {
        addCommand(Protocol.Command.DECRBY, RWTag.W, BuilderFactory.LONG, key,
                new ValueAndEncoder<>(integer, new LongEncoder()));
    }

    /**
     * Exactly one key per call, so deleting several keys takes several del calls, each queuing its
     * own DEL. The LONG reply can therefore only be 0 or 1.
     */
    @Override
    public void del(byte[] key) {
        addCommand(Protocol.Command.DEL, RWTag.W, BuilderFactory.LONG, key);
    }

    @Override
    public void del(String key) {
        addCommand(Protocol.Command.DEL, RWTag.W, BuilderFactory.LONG, key);
    }

    /**
     * Same one-key shape and LONG builder as del, but sends UNLINK, and is likewise tagged W.
     */
    @Override
    public void unlink(byte[] key) {
        addCommand(Protocol.Command.UNLINK, RWTag.W, BuilderFactory.LONG, key);
    }

    @Override
    public void unlink(String key) {
        addCommand(Protocol.Command.UNLINK, RWTag.W, BuilderFactory.LONG, key);
    }

    /**
     * ECHO has no key, so the message itself is passed in the key position and addCommand treats
     * it as the key. Both overloads build the reply as STRING, even this byte[] one.
     */
    @Override
    public void echo(byte[] string) {
        addCommand(Protocol.Command.ECHO, RWTag.R, BuilderFactory.STRING, string);
    }

    @Override
    public void echo(String string) {
        addCommand(Protocol.Command.ECHO, RWTag.R, BuilderFactory.STRING, string);
    }

    /**
     * The BOOLEAN builder turns EXISTS's integer reply into a Boolean. Only one key is checked per
     * call.
     */
    @Override
    public void exists(byte[] key) {
        addCommand(Protocol.Command.EXISTS, RWTag.R, BuilderFactory.BOOLEAN, key);
    }

    @Override
    public void exists(String key) {
        addCommand(Protocol.Command.EXISTS, RWTag.R, BuilderFactory.BOOLEAN, key);
    }

    /**
     * The int seconds value gets an IntegerEncoder. The millisecond and absolute-time variants
     * below take longs and use LongEncoder, so in these expiry methods the encoder follows the
     * argument's Java type.
     */
    @Override
    public void expire(byte[] key, int seconds) {
        addCommand(Protocol.Command.EXPIRE, RWTag.W, BuilderFactory.LONG, key,
                new ValueAndEncoder<>(seconds, new IntegerEncoder()));
    }

    @Override
    public void expire(String key, int seconds) {
        addCommand(Protocol.Command.EXPIRE, RWTag.W, BuilderFactory.LONG, key,
                new ValueAndEncoder<>(seconds, new IntegerEncoder()));
    }

    /**
     * PEXPIRE takes the timeout in milliseconds, which is why it is a long with a LongEncoder
     * rather than the int that expire uses.
     */
    @Override
    public void pexpire(byte[] key, long milliseconds) {
        addCommand(Protocol.Command.PEXPIRE, RWTag.W, BuilderFactory.LONG, key,
                new ValueAndEncoder<>(milliseconds, new LongEncoder()));
    }


    @Override
    public void pexpire(String key, long milliseconds) {
        addCommand(Protocol.Command.PEXPIRE, RWTag.W, BuilderFactory.LONG, key,
                new ValueAndEncoder<>(milliseconds, new LongEncoder()));
    }

    /**
     * unixTime is an absolute time in seconds, encoded like any long. The pexpireAt variant below
     * expects milliseconds instead, so passing the same number to both gives very different expiry
     * times.
     */
    @Override
    public void expireAt(byte[] key, long unixTime) {
        addCommand(Protocol.Command.EXPIREAT, RWTag.W, BuilderFactory.LONG, key,
                new ValueAndEncoder<>(unixTime, new LongEncoder()));
    }

    @Override
    public void expireAt(String key, long unixTime) {
        addCommand(Protocol.Command.EXPIREAT, RWTag.W, BuilderFactory.LONG, key,
                new ValueAndEncoder<>(unixTime, new LongEncoder()));
    }

    /**
     * The absolute millisecond timestamp is encoded as a Long. The reply is LONG, as for the other
     * expiry commands.
     */
    @Override
    public void pexpireAt(byte[] key, long millisecondsTimestamp) {
        addCommand(Protocol.Command.PEXPIREAT, RWTag.W, BuilderFactory.LONG, key,
                new ValueAndEncoder<>(millisecondsTimestamp, new LongEncoder()));
    }

    @Override
    public void pexpireAt(String key, long millisecondsTimestamp) {
        addCommand(Protocol.Command.PEXPIREAT, RWTag.W, BuilderFactory.LONG, key,
                new ValueAndEncoder<>(millisecondsTimestamp, new LongEncoder()));
    }

    /**
     * The only difference from the String overload is the builder: BYTE_ARRAY here, STRING there.
     * The reply type therefore follows the key type.
     */
    @Override
    public void get(byte[] key) {
        addCommand(Protocol.Command.GET, RWTag.R, BuilderFactory.BYTE_ARRAY, key);
    }

    @Override
    public void get(String key) {
        addCommand(Protocol.Command.GET, RWTag.R, BuilderFactory.STRING, key);
    }

    /**
     * The bit offset is a long with a LongEncoder. The BOOLEAN builder turns the 0 or 1 bit into
     * false or true.
     */
    @Override
    public void getbit(byte[] key, long offset) {
        addCommand(Protocol.Command.GETBIT, RWTag.R, BuilderFactory.BOOLEAN, key,
                new ValueAndEncoder<>(offset, new LongEncoder()));
    }

    @Override
    public void getbit(String key, long offset) {
        addCommand(Protocol.Command.GETBIT, RWTag.R, BuilderFactory.BOOLEAN, key,
                new ValueAndEncoder<>(offset, new LongEncoder()));
    }

    /**
     * The new value goes unencoded after the key. The builder matches the key type, so the old
     * value comes back as bytes here and as a String in the other overload.
     */
    @Override
    public void getSet(byte[] key, byte[] value) {
        addCommand(Protocol.Command.GETSET, RWTag.W, BuilderFactory.BYTE_ARRAY, key,
                new ValueAndEncoder<>(value, null));
    }

    @Override
    public void getSet(String key, String value) {
        addCommand(Protocol.Command.GETSET, RWTag.W, BuilderFactory.STRING, key,
                new ValueAndEncoder<>(value, null));
    }

    @Override
    public void getrange(byte[] key, long startOffset, long endOffset) {
        // One LongEncoder instance serves both offsets, start first and then end. For example,
        // getrange(k, 0, -1) queues GETRANGE k 0 -1.
        ValueEncoder<Long> encoder = new LongEncoder();
        addCommand(Protocol.Command.GETRANGE, RWTag.R, BuilderFactory.BYTE_ARRAY, key,
                new ValueAndEncoder<>(startOffset, encoder),
                new ValueAndEncoder<>(endOffset, encoder));
    }

    @Override
    public void getrange(String key, long startOffset, long endOffset) {
        // Same as the byte[] form except that the STRING builder is used for the substring reply.
        ValueEncoder<Long> encoder = new LongEncoder();
        addCommand(Protocol.Command.GETRANGE, RWTag.R, BuilderFactory.STRING, key,
                new ValueAndEncoder<>(startOffset, encoder),
                new ValueAndEncoder<>(endOffset, encoder));
    }

    /**
     * HDEL with any number of fields. Every field becomes its own argument after the key, in the
     * order given.
     */
    @Override
    public void hdel(byte[] key, byte[]... field) {
        // The array uses the raw ValueAndEncoder type because Java cannot create arrays of a
        // parameterised type. The unchecked elements are accepted by addCommand's varargs
        // parameter.
        ValueAndEncoder[] v = new ValueAndEncoder[field.length];
        // Wraps each field with a null encoder, one slot per field. A null field array fails here
        // on .length before anything is queued.
        for (int i = 0; i < field.length; i++)
            v[i] = new ValueAndEncoder<byte[]>(field[i], null);
        // Passing the array as the varargs parameter spreads it, so addCommand sees one argument
        // per field rather than a single array argument. With zero fields, only the key is queued.
        addCommand(Protocol.Command.HDEL, RWTag.W, BuilderFactory.LONG, key, v);
    }

    @Override
    public void hdel(String key, String... field) {
        // Same wrapping as the byte[] overload. For example, hdel("h", "a", "b") builds a two-slot
        // array and queues HDEL h a b.
        ValueAndEncoder[] v = new ValueAndEncoder[field.length];
        for (int i = 0; i < field.length; i++)
            v[i] = new ValueAndEncoder<String>(field[i], null);
        addCommand(Protocol.Command.HDEL, RWTag.W, BuilderFactory.LONG, key, v);
    }

    /**
     * A single field, unencoded. The BOOLEAN builder reports whether that field exists.
     */
    @Override
    public void hexists(byte[] key, byte[] field) {
        addCommand(Protocol.Command.HEXISTS, RWTag.R, BuilderFactory.BOOLEAN, key,
                new ValueAndEncoder<>(field, null));
    }

    @Override
    public void hexists(String key, String field) {
        addCommand(Protocol.Command.HEXISTS, RWTag.R, BuilderFactory.BOOLEAN, key,
                new ValueAndEncoder<>(field, null));
    }

    /**
     * The builder is chosen by key type, so a missing field comes back however BYTE_ARRAY turns an
     * empty reply into a value.
     */
    @Override
    public void hget(byte[] key, byte[] field) {
        addCommand(Protocol.Command.HGET, RWTag.R, BuilderFactory.BYTE_ARRAY, key,
                new ValueAndEncoder<>(field, null));
    }

    @Override
    public void hget(String key, String field) {
        addCommand(Protocol.Command.HGET, RWTag.R, BuilderFactory.STRING, key,
                new ValueAndEncoder<>(field, null));
    }

    /**
     * Map builders are used: BYTE_ARRAY_MAP here and STRING_MAP for String keys. The flat
     * field-value reply is therefore meant to come back paired up.
     */
    @Override
    public void hgetAll(byte[] key) {
        addCommand(Protocol.Command.HGETALL, RWTag.R, BuilderFactory.BYTE_ARRAY_MAP, key);
    }

    @Override
    public void hgetAll(String key) {
        addCommand(Protocol.Command.HGETALL, RWTag.R, BuilderFactory.STRING_MAP, key);
    }

    /**
     * The argument order is field, then amount. The field has no encoder and the long amount gets
     * a LongEncoder; swapping them would send the number as the field name.
     */
    @Override
    public void hincrBy(byte[] key, byte[] field, long value) {
        addCommand(Protocol.Command.HINCRBY, RWTag.W, BuilderFactory.LONG, key,
                new ValueAndEncoder<>(field, null),
                new ValueAndEncoder<>(value, new LongEncoder()));
    }

    @Override
    public void hincrBy(String key, String field, long value) {
        addCommand(Protocol.Command.HINCRBY, RWTag.W, BuilderFactory.LONG, key,
                new ValueAndEncoder<String>(field, null),
                new ValueAndEncoder<>(value, new LongEncoder()));
    }

    /**
     * The byte[] overload builds with BYTE_ARRAY_ZSET and the String overload with STRING_SET. The
     * two therefore produce different collection types for the same command.
     */
    @Override
    public void hkeys(byte[] key) {
        addCommand(Protocol.Command.HKEYS, RWTag.R, BuilderFactory.BYTE_ARRAY_ZSET, key);
    }

    @Override
    public void hkeys(String key) {
        addCommand(Protocol.Command.HKEYS, RWTag.R, BuilderFactory.STRING_SET, key);
    }

    /**
     * No arguments after the key. LONG carries the field count.
     */
    @Override
    public void hlen(byte[] key) {
        addCommand(Protocol.Command.HLEN, RWTag.R, BuilderFactory.LONG, key);
    }

    @Override
    public void hlen(String key) {
        addCommand(Protocol.Command.HLEN, RWTag.R, BuilderFactory.LONG, key);
    }

    /**
     * One unencoded argument per field, in order. The list builder keeps one entry per requested
     * field, in the same order, which is how a caller matches values back to fields.
     */
    @Override
    public void hmget(byte[] key, byte[]... fields) {
        ValueAndEncoder[] v = new ValueAndEncoder[fields.length];
        for (int i = 0; i < fields.length; i++)
            v[i] = new ValueAndEncoder<byte[]>(fields[i], null);
        addCommand(Protocol.Command.HMGET, RWTag.R, BuilderFactory.BYTE_ARRAY_LIST, key, v);
    }

    @Override
    public void hmget(String key, String... fields) {
        ValueAndEncoder[] v = new ValueAndEncoder[fields.length];
        for (int i = 0; i < fields.length; i++)
            v[i] = new ValueAndEncoder<String>(fields[i], null);
        addCommand(Protocol.Command.HMGET, RWTag.R, BuilderFactory.STRING_LIST, key, v);
    }

    /**
     * The whole map travels as a single argument with a no-arg MapEncoder. Unlike the zadd and
     * geoadd maps below, no value encoder or value-first flag is given. The reply is built as
     * STRING.
     */
    @Override
    public void hmset(byte[] key, Map<byte[], byte[]> hash) {
        addCommand(Protocol.Command.HMSET, RWTag.W, BuilderFactory.STRING, key,
                new ValueAndEncoder<>(hash, new MapEncoder<byte[], byte[]>()));
    }

    @Override
    public void hmset(String key, Map<String, String> hash) {
        addCommand(Protocol.Command.HMSET, RWTag.W, BuilderFactory.STRING, key,
                new ValueAndEncoder<>(hash, new MapEncoder<String, String>()));
    }

    /**
     * Exactly one field and value per call, field first. The LONG reply comes from the HSET
     * command's count.
     */
    @Override
    public void hset(byte[] key, byte[] field, byte[] value) {
        addCommand(Protocol.Command.HSET, RWTag.W, BuilderFactory.LONG, key,
                new ValueAndEncoder<>(field, null),
                new ValueAndEncoder<>(value, null));
    }

    @Override
    public void hset(String key, String field, String value) {
        addCommand(Protocol.Command.HSET, RWTag.W, BuilderFactory.LONG, key,
                new ValueAndEncoder<String>(field, null),
                new ValueAndEncoder<String>(value, null));
    }

    /**
     * Same field-then-value layout as hset, but HSETNX only writes when the field is absent. The
     * LONG reply tells which happened.
     */
    @Override
    public void hsetnx(byte[] key, byte[] field, byte[] value) {
        addCommand(Protocol.Command.HSETNX, RWTag.W, BuilderFactory.LONG, key,
                new ValueAndEncoder<>(field, null),
                new ValueAndEncoder<>(value, null));
    }

    @Override
    public void hsetnx(String key, String field, String value) {
        addCommand(Protocol.Command.HSETNX, RWTag.W, BuilderFactory.LONG, key,
                new ValueAndEncoder<String>(field, null),
                new ValueAndEncoder<String>(value, null));
    }

    /**
     * Unlike hkeys, both overloads here use list builders, so repeated values survive in the
     * reply.
     */
    @Override
    public void hvals(byte[] key) {
        addCommand(Protocol.Command.HVALS, RWTag.R, BuilderFactory.BYTE_ARRAY_LIST, key);
    }

    @Override
    public void hvals(String key) {
        addCommand(Protocol.Command.HVALS, RWTag.R, BuilderFactory.STRING_LIST, key);
    }

    /**
     * No arguments after the key. LONG carries the incremented value.
     */
    @Override
    public void incr(byte[] key) {
        addCommand(Protocol.Command.INCR, RWTag.W, BuilderFactory.LONG, key);
    }

    @Override
    public void incr(String key) {
        addCommand(Protocol.Command.INCR, RWTag.W, BuilderFactory.LONG, key);
    }

    /**
     * Mirrors decrBy with INCRBY: one Long argument through a fresh LongEncoder.
     */
    @Override
    public void incrBy(byte[] key, long integer) {
        addCommand(Protocol.Command.INCRBY, RWTag.W, BuilderFactory.LONG, key,
                new ValueAndEncoder<>(integer, new LongEncoder()));
    }

    @Override
    public void incrBy(String key, long integer) {
        addCommand(Protocol.Command.INCRBY, RWTag.W, BuilderFactory.LONG, key,
                new ValueAndEncoder<>(integer, new LongEncoder()));
    }

    /**
     * The index is a long with a LongEncoder. The element comes back as bytes or as a String
     * depending on the key type.
     */
    @Override
    public void lindex(byte[] key, long index) {
        addCommand(Protocol.Command.LINDEX, RWTag.R, BuilderFactory.BYTE_ARRAY, key,
                new ValueAndEncoder<>(index, new LongEncoder()));
    }

    @Override
    public void lindex(String key, long index) {
        addCommand(Protocol.Command.LINDEX, RWTag.R, BuilderFactory.STRING, key,
                new ValueAndEncoder<>(index, new LongEncoder()));
    }

    /**
     * where.raw, the raw form held by the LIST_POSITION constant, goes between the key and the
     * pivot without an encoder, followed by the value. A null where fails on .raw before queuing.
     */
    @Override
    public void linsert(byte[] key, BinaryClient.LIST_POSITION where, byte[] pivot, byte[] value) {
        addCommand(Protocol.Command.LINSERT, RWTag.W, BuilderFactory.LONG, key,
                new ValueAndEncoder<>(where.raw, null),
                new ValueAndEncoder<>(pivot, null),
                new ValueAndEncoder<>(value, null));
    }

    @Override
    public void linsert(String key, BinaryClient.LIST_POSITION where, String pivot, String value) {
        addCommand(Protocol.Command.LINSERT, RWTag.W, BuilderFactory.LONG, key,
                new ValueAndEncoder<>(where.raw, null),
                new ValueAndEncoder<String>(pivot, null),
                new ValueAndEncoder<String>(value, null));
    }

    /**
     * No arguments after the key. LONG carries the list length.
     */
    @Override
    public void llen(byte[] key) {
        addCommand(Protocol.Command.LLEN, RWTag.R, BuilderFactory.LONG, key);
    }

    @Override
    public void llen(String key) {
        addCommand(Protocol.Command.LLEN, RWTag.R, BuilderFactory.LONG, key);
    }

    /**
     * LPOP with no count argument, so at most one element is returned. Its builder follows the key
     * type.
     */
    @Override
    public void lpop(byte[] key) {
        addCommand(Protocol.Command.LPOP, RWTag.W, BuilderFactory.BYTE_ARRAY, key);
    }

    @Override
    public void lpop(String key) {
        addCommand(Protocol.Command.LPOP, RWTag.W, BuilderFactory.STRING, key);
    }

    /**
     * Every element becomes one unencoded argument, in the order given. For example, lpush(k, a,
     * b) queues LPUSH k a b, which leaves b at the head.
     */
    @Override
    public void lpush(byte[] key, byte[]... string) {
        ValueAndEncoder[] v = new ValueAndEncoder[string.length];
        for (int i = 0; i < string.length; i++)
            v[i] = new ValueAndEncoder<byte[]>(string[i], null);
        addCommand(Protocol.Command.LPUSH, RWTag.W, BuilderFactory.LONG, key, v);
    }

    @Override
    public void lpush(String key, String... string) {
        ValueAndEncoder[] v = new ValueAndEncoder[string.length];
        for (int i = 0; i < string.length; i++)
            v[i] = new ValueAndEncoder<String>(string[i], null);
        addCommand(Protocol.Command.LPUSH, RWTag.W, BuilderFactory.LONG, key, v);
    }

    /**
     * Same wrapping as lpush, but LPUSHX leaves a missing key untouched.
     */
    @Override
    public void lpushx(byte[] key, byte[]... bytes) {
        ValueAndEncoder[] v = new ValueAndEncoder[bytes.length];
        for (int i = 0; i < bytes.length; i++)
            v[i] = new ValueAndEncoder<byte[]>(bytes[i], null);
        addCommand(Protocol.Command.LPUSHX, RWTag.W, BuilderFactory.LONG, key, v);
    }

    @Override
    public void lpushx(String key, String... string) {
        ValueAndEncoder[] v = new ValueAndEncoder[string.length];
        for (int i = 0; i < string.length; i++)
            v[i] = new ValueAndEncoder<String>(string[i], null);
        addCommand(Protocol.Command.LPUSHX, RWTag.W, BuilderFactory.LONG, key, v);
    }

    /**
     * Start and end share one LongEncoder and keep their order. The list builder follows the key
     * type.
     */
    @Override
    public void lrange(byte[] key, long start, long end) {
        ValueEncoder<Long> encoder = new LongEncoder();
        addCommand(Protocol.Command.LRANGE, RWTag.R, BuilderFactory.BYTE_ARRAY_LIST, key,
                new ValueAndEncoder<>(start, encoder),
                new ValueAndEncoder<>(end, encoder));
    }

    @Override
    public void lrange(String key, long start, long end) {
        ValueEncoder<Long> encoder = new LongEncoder();
        addCommand(Protocol.Command.LRANGE, RWTag.R, BuilderFactory.STRING_LIST, key,
                new ValueAndEncoder<>(start, encoder),
                new ValueAndEncoder<>(end, encoder));
    }

    /**
     * The argument order is count, then value. Both go to addCommand with a null encoder.
     */
    @Override
    public void lrem(byte[] key, long count, byte[] value) {
        addCommand(Protocol.Command.LREM, RWTag.W, BuilderFactory.LONG, key,
                new ValueAndEncoder<>(count, null),
                new ValueAndEncoder<>(value, null));
    }

    @Override
    public void lrem(String key, long count, String value) {
        addCommand(Protocol.Command.LREM, RWTag.W, BuilderFactory.LONG, key,
                new ValueAndEncoder<Long>(count, null),
                new ValueAndEncoder<String>(value, null));
    }

    /**
     * The index is encoded as a Long and placed before the value. The STRING builder carries the
     * status reply.
     */
    @Override
    public void lset(byte[] key, long index, byte[] value) {
        addCommand(Protocol.Command.LSET, RWTag.W, BuilderFactory.STRING, key,
                new ValueAndEncoder<>(index, new LongEncoder()),
                new ValueAndEncoder<>(value, null));
    }

    @Override
    public void lset(String key, long index, String value) {
        addCommand(Protocol.Command.LSET, RWTag.W, BuilderFactory.STRING, key,
                new ValueAndEncoder<>(index, new LongEncoder()),
                new ValueAndEncoder<String>(value, null));
    }

    /**
     * Both bounds share one LongEncoder. The STRING builder is used for the status reply in both
     * overloads.
     */
    @Override
    public void ltrim(byte[] key, long start, long end) {
        ValueEncoder<Long> encoder = new LongEncoder();
        addCommand(Protocol.Command.LTRIM, RWTag.W, BuilderFactory.STRING, key,
                new ValueAndEncoder<>(start, encoder),
                new ValueAndEncoder<>(end, encoder));
    }

    @Override
    public void ltrim(String key, long start, long end) {
        ValueEncoder<Long> encoder = new LongEncoder();
        addCommand(Protocol.Command.LTRIM, RWTag.W, BuilderFactory.STRING, key,
                new ValueAndEncoder<>(start, encoder),
                new ValueAndEncoder<>(end, encoder));
    }

    /**
     * dbIndex is an int, so it gets an IntegerEncoder. The LONG reply reports whether the move
     * happened.
     */
    @Override
    public void move(byte[] key, int dbIndex) {
        addCommand(Protocol.Command.MOVE, RWTag.W, BuilderFactory.LONG, key,
                new ValueAndEncoder<>(dbIndex, new IntegerEncoder()));
    }

    @Override
    public void move(String key, int dbIndex) {
        addCommand(Protocol.Command.MOVE, RWTag.W, BuilderFactory.LONG, key,
                new ValueAndEncoder<>(dbIndex, new IntegerEncoder()));
    }

    /**
     * No arguments after the key. The LONG reply reports whether a timeout was removed.
     */
    @Override
    public void persist(byte[] key) {
        addCommand(Protocol.Command.PERSIST, RWTag.W, BuilderFactory.LONG, key);
    }

    @Override
    public void persist(String key) {
        addCommand(Protocol.Command.PERSIST, RWTag.W, BuilderFactory.LONG, key);
    }

    /**
     * Like lpop but from the tail, with the same builder choice by key type.
     */
    @Override
    public void rpop(byte[] key) {
        addCommand(Protocol.Command.RPOP, RWTag.W, BuilderFactory.BYTE_ARRAY, key);
    }

    @Override
    public void rpop(String key) {
        addCommand(Protocol.Command.RPOP, RWTag.W, BuilderFactory.STRING, key);
    }

    /**
     * Elements are appended in the order given, each as its own unencoded argument.
     */
    @Override
    public void rpush(byte[] key, byte[]... string) {
        ValueAndEncoder[] v = new ValueAndEncoder[string.length];
        for (int i = 0; i < string.length; i++)
            v[i] = new ValueAndEncoder<byte[]>(string[i], null);
        addCommand(Protocol.Command.RPUSH, RWTag.W, BuilderFactory.LONG, key, v);
    }

    @Override
    public void rpush(String key, String... string) {
        ValueAndEncoder[] v = new ValueAndEncoder[string.length];
        for (int i = 0; i < string.length; i++)
            v[i] = new ValueAndEncoder<>(string[i], null);
        addCommand(Protocol.Command.RPUSH, RWTag.W, BuilderFactory.LONG, key, v);
    }

    /**
     * Same wrapping as rpush. The diamond on ValueAndEncoder infers byte[] here, so nothing
     * differs from the explicitly typed loops.
     */
    @Override
    public void rpushx(byte[] key, byte[]... string) {
        ValueAndEncoder[] v = new ValueAndEncoder[string.length];
        for (int i = 0; i < string.length; i++)
            v[i] = new ValueAndEncoder<>(string[i], null);
        addCommand(Protocol.Command.RPUSHX, RWTag.W, BuilderFactory.LONG, key, v);
    }

    @Override
    public void rpushx(String key, String... string) {
        ValueAndEncoder[] v = new ValueAndEncoder[string.length];
        for (int i = 0; i < string.length; i++)
            v[i] = new ValueAndEncoder<String>(string[i], null);
        addCommand(Protocol.Command.RPUSHX, RWTag.W, BuilderFactory.LONG, key, v);
    }

    /**
     * Each member becomes one unencoded argument. The LONG reply counts only members that were
     * newly added.
     */
    @Override
    public void sadd(byte[] key, byte[]... member) {
        ValueAndEncoder[] v = new ValueAndEncoder[member.length];
        for (int i = 0; i < member.length; i++)
            v[i] = new ValueAndEncoder<>(member[i], null);
        addCommand(Protocol.Command.SADD, RWTag.W, BuilderFactory.LONG, key, v);
    }

    @Override
    public void sadd(String key, String... member) {
        ValueAndEncoder[] v = new ValueAndEncoder[member.length];
        for (int i = 0; i < member.length; i++)
            v[i] = new ValueAndEncoder<>(member[i], null);
        addCommand(Protocol.Command.SADD, RWTag.W, BuilderFactory.LONG, key, v);
    }

    /**
     * No arguments after the key. LONG carries the set size.
     */
    @Override
    public void scard(byte[] key) {
        addCommand(Protocol.Command.SCARD, RWTag.R, BuilderFactory.LONG, key);
    }

    @Override
    public void scard(String key) {
        addCommand(Protocol.Command.SCARD, RWTag.R, BuilderFactory.LONG, key);
    }

    /**
     * Plain SET with only the value after the key; no expiry or condition flags can be added
     * through this method. The STRING builder carries the status reply.
     */
    @Override
    public void set(byte[] key, byte[] value) {
        addCommand(Protocol.Command.SET, RWTag.W, BuilderFactory.STRING, key,
                new ValueAndEncoder<>(value, null));
    }

    @Override
    public void set(String key, String value) {
        addCommand(Protocol.Command.SET, RWTag.W, BuilderFactory.STRING, key,
                new ValueAndEncoder<String>(value, null));
    }

    /**
     * The offset is a long with a LongEncoder and goes first. The bit follows as a byte array with
     * no encoder, and the String overload takes the bit as a boolean instead.
     */
    @Override
    public void setbit(byte[] key, long offset, byte[] value) {
        addCommand(Protocol.Command.SETBIT, RWTag.W, BuilderFactory.BOOLEAN, key,
                new ValueAndEncoder<>(offset, new LongEncoder()),
                new ValueAndEncoder<>(value, null));
    }

    @Override
    public void setbit(String key, long offset, boolean value) {
        addCommand(Protocol.Command.SETBIT, RWTag.W, BuilderFactory.BOOLEAN, key,
                new ValueAndEncoder<>(offset, new LongEncoder()),
                new ValueAndEncoder<>(value, null));
    }

    /**
     * The offset comes first through a LongEncoder, then the raw value. LONG carries the resulting
     * string length.
     */
    @Override
    public void setrange(byte[] key, long offset, byte[] value) {
        addCommand(Protocol.Command.SETRANGE, RWTag.W, BuilderFactory.LONG, key,
                new ValueAndEncoder<>(offset, new LongEncoder()),
                new ValueAndEncoder<>(value, null));

    }

    @Override
    public void setrange(String key, long offset, String value) {
        addCommand(Protocol.Command.SETRANGE, RWTag.W, BuilderFactory.LONG, key,
                new ValueAndEncoder<>(offset, new LongEncoder()),
                new ValueAndEncoder<String>(value, null));
    }

    /**
     * The order is seconds, then value. Seconds is an int with an IntegerEncoder, and reversing
     * the two would send the value where the timeout belongs.
     */
    @Override
    public void setex(byte[] key, int seconds, byte[] value) {
        addCommand(Protocol.Command.SETEX, RWTag.W, BuilderFactory.STRING, key,
                new ValueAndEncoder<>(seconds, new IntegerEncoder()),
                new ValueAndEncoder<>(value, null));
    }

    @Override
    public void setex(String key, int seconds, String value) {
        addCommand(Protocol.Command.SETEX, RWTag.W, BuilderFactory.STRING, key,
                new ValueAndEncoder<>(seconds, new IntegerEncoder()),
                new ValueAndEncoder<String>(value, null));
    }

    /**
     * The value goes unencoded. The LONG builder reports whether SETNX wrote it.
     */
    @Override
    public void setnx(byte[] key, byte[] value) {
        addCommand(Protocol.Command.SETNX, RWTag.W, BuilderFactory.LONG, key,
                new ValueAndEncoder<>(value, null));
    }

    @Override
    public void setnx(String key, String value) {
        addCommand(Protocol.Command.SETNX, RWTag.W, BuilderFactory.LONG, key,
                new ValueAndEncoder<String>(value, null));
    }

    /**
     * The byte[] form builds with BYTE_ARRAY_ZSET and the String form with STRING_SET, as hkeys
     * does.
     */
    @Override
    public void smembers(byte[] key) {
        addCommand(Protocol.Command.SMEMBERS, RWTag.R, BuilderFactory.BYTE_ARRAY_ZSET, key);
    }

    @Override
    public void smembers(String key) {
        addCommand(Protocol.Command.SMEMBERS, RWTag.R, BuilderFactory.STRING_SET, key);
    }

    /**
     * One member per call. The BOOLEAN builder turns the membership reply into true or false.
     */
    @Override
    public void sismember(byte[] key, byte[] member) {
        addCommand(Protocol.Command.SISMEMBER, RWTag.R, BuilderFactory.BOOLEAN, key,
                new ValueAndEncoder<>(member, null));
    }

    @Override
    public void sismember(String key, String member) {
        addCommand(Protocol.Command.SISMEMBER, RWTag.R, BuilderFactory.BOOLEAN, key,
                new ValueAndEncoder<String>(member, null));
    }

    /**
     * SORT without options and tagged W. The reply is a list, so the sorted order is kept.
     */
    @Override
    public void sort(byte[] key) {
        addCommand(Protocol.Command.SORT, RWTag.W, BuilderFactory.BYTE_ARRAY_LIST, key);
    }

    @Override
    public void sort(String key) {
        addCommand(Protocol.Command.SORT, RWTag.W, BuilderFactory.STRING_LIST, key);
    }

    /**
     * The whole SortingParams object is one argument that SortParamsEncoder expands. The clauses
     * it holds therefore follow the key as the encoder lays them out.
     */
    @Override
    public void sort(byte[] key, SortingParams sortingParameters) {
        addCommand(Protocol.Command.SORT, RWTag.W, BuilderFactory.BYTE_ARRAY_LIST, key,
                new ValueAndEncoder<>(sortingParameters, new SortParamsEncoder()));
    }

    @Override
    public void sort(String key, SortingParams sortingParameters) {
        addCommand(Protocol.Command.SORT, RWTag.W, BuilderFactory.STRING_LIST, key,
                new ValueAndEncoder<>(sortingParameters, new SortParamsEncoder()));
    }


    /**
     * SPOP without a count returns at most one member, with its builder chosen by key type.
     */
    @Override
    public void spop(byte[] key) {
        addCommand(Protocol.Command.SPOP, RWTag.W, BuilderFactory.BYTE_ARRAY, key);
    }

    @Override
    public void spop(String key) {
        addCommand(Protocol.Command.SPOP, RWTag.W, BuilderFactory.STRING, key);
    }

    /**
     * With a count, the reply is a set of members, BYTE_ARRAY_ZSET or STRING_SET, and the count is
     * encoded as a Long.
     */
    @Override
    public void spop(byte[] key, long count) {
        addCommand(Protocol.Command.SPOP, RWTag.W, BuilderFactory.BYTE_ARRAY_ZSET, key,
                new ValueAndEncoder<>(count, new LongEncoder()));
    }

    @Override
    public void spop(String key, long count) {
        addCommand(Protocol.Command.SPOP, RWTag.W, BuilderFactory.STRING_SET, key,
                new ValueAndEncoder<>(count, new LongEncoder()));
    }

    /**
     * Without a count, one member comes back as a single value. The command is tagged R because
     * SRANDMEMBER does not remove anything.
     */
    @Override
    public void srandmember(byte[] key) {
        addCommand(Protocol.Command.SRANDMEMBER, RWTag.R, BuilderFactory.BYTE_ARRAY, key);
    }

    @Override
    public void srandmember(String key) {
        addCommand(Protocol.Command.SRANDMEMBER, RWTag.R, BuilderFactory.STRING, key);
    }

    /**
     * Each member is one unencoded argument. The LONG reply counts members actually removed.
     */
    @Override
    public void srem(byte[] key, byte[]... member) {
        ValueAndEncoder[] v = new ValueAndEncoder[member.length];
        for (int i = 0; i < member.length; i++)
            v[i] = new ValueAndEncoder<byte[]>(member[i], null);
        addCommand(Protocol.Command.SREM, RWTag.W, BuilderFactory.LONG, key, v);
    }

    @Override
    public void srem(String key, String... member) {
        ValueAndEncoder[] v = new ValueAndEncoder[member.length];
        for (int i = 0; i < member.length; i++)
            v[i] = new ValueAndEncoder<String>(member[i], null);
        addCommand(Protocol.Command.SREM, RWTag.W, BuilderFactory.LONG, key, v);
    }

    /**
     * Here count is an int with an IntegerEncoder, unlike spop's long. List builders are used, so
     * any repeated members in the reply survive.
     */
    @Override
    public void srandmember(byte[] key, int count) {
        addCommand(Protocol.Command.SRANDMEMBER, RWTag.R, BuilderFactory.BYTE_ARRAY_LIST, key,
                new ValueAndEncoder<>(count, new IntegerEncoder()));
    }

    @Override
    public void srandmember(String key, int count) {
        addCommand(Protocol.Command.SRANDMEMBER, RWTag.R, BuilderFactory.STRING_LIST, key,
                new ValueAndEncoder<>(count, new IntegerEncoder()));
    }

    /**
     * No arguments after the key. LONG carries the value's byte length.
     */
    @Override
    public void strlen(byte[] key) {
        addCommand(Protocol.Command.STRLEN, RWTag.R, BuilderFactory.LONG, key);
    }

    @Override
    public void strlen(String key) {
        addCommand(Protocol.Command.STRLEN, RWTag.R, BuilderFactory.LONG, key);
    }

    /**
     * Both int bounds share one IntegerEncoder. Both overloads build the reply as STRING, even
     * this one with a byte[] key.
     */
    @Override
    public void substr(byte[] key, int start, int end) {
        ValueEncoder<Integer> encoder = new IntegerEncoder();
        addCommand(Protocol.Command.SUBSTR, RWTag.R, BuilderFactory.STRING, key,
                new ValueAndEncoder<>(start, encoder),
                new ValueAndEncoder<>(end, encoder));
    }

    @Override
    public void substr(String key, int start, int end) {
        ValueEncoder<Integer> encoder = new IntegerEncoder();
        addCommand(Protocol.Command.SUBSTR, RWTag.R, BuilderFactory.STRING, key,
                new ValueAndEncoder<>(start, encoder),
                new ValueAndEncoder<>(end, encoder));
    }

    /**
     * No arguments after the key. LONG carries the remaining time to live.
     */
    @Override
    public void ttl(byte[] key) {
        addCommand(Protocol.Command.TTL, RWTag.R, BuilderFactory.LONG, key);
    }

    @Override
    public void ttl(String key) {
        addCommand(Protocol.Command.TTL, RWTag.R, BuilderFactory.LONG, key);
    }

    /**
     * Both overloads build the reply as STRING, whatever the key type.
     */
    @Override
    public void type(byte[] key) {
        addCommand(Protocol.Command.TYPE, RWTag.R, BuilderFactory.STRING, key);
    }

    @Override
    public void type(String key) {
        addCommand(Protocol.Command.TYPE, RWTag.R, BuilderFactory.STRING, key);
    }

    /**
     * The score is placed before the member, as ZADD expects, and goes through a DoubleEncoder.
     * The member itself has no encoder.
     */
    @Override
    public void zadd(byte[] key, double score, byte[] member) {
        addCommand(Protocol.Command.ZADD, RWTag.W, BuilderFactory.LONG, key,
                new ValueAndEncoder<>(score, new DoubleEncoder()),
                new ValueAndEncoder<>(member, null));
    }

    /**
     * ZADD wants each score before its member. This map goes from member to score, so the
     * MapEncoder gets the value-first flag; scores are run through DoubleEncoder, and members get
     * no encoder. The map's members are Strings even though the key is a byte array.
     */
    @Override
    public void zadd(byte[] key, Map<String, Double> scoreMembers) {
        ValueEncoder<Map<String, Double>> encoder = new MapEncoder<>(null, new DoubleEncoder(), true);
        addCommand(Protocol.Command.ZADD, RWTag.W, BuilderFactory.LONG, key,
                new ValueAndEncoder<>(scoreMembers, encoder));
    }

    /**
     * Same score-then-member layout as the byte[] form, for a single member.
     */
    @Override
    public void zadd(String key, double score, String member) {
        addCommand(Protocol.Command.ZADD, RWTag.W, BuilderFactory.LONG, key,
                new ValueAndEncoder<>(score, new DoubleEncoder()),
                new ValueAndEncoder<String>(member, null));
    }

    /**
     * No arguments after the key. LONG carries the set's size.
     */
    @Override
    public void zcard(byte[] key) {
        addCommand(Protocol.Command.ZCARD, RWTag.R, BuilderFactory.LONG, key);
    }

    @Override
    public void zcard(String key) {
        addCommand(Protocol.Command.ZCARD, RWTag.R, BuilderFactory.LONG, key);
    }

    /**
     * The min and max bounds share one DoubleEncoder and keep min-then-max order. LONG carries the
     * count.
     */
    @Override
    public void zcount(byte[] key, double min, double max) {
        ValueEncoder<Double> encoder = new DoubleEncoder();
        addCommand(Protocol.Command.ZCOUNT, RWTag.R, BuilderFactory.LONG, key,
                new ValueAndEncoder<>(min, encoder),
                new ValueAndEncoder<>(max, encoder));
    }

    @Override
    public void zcount(String key, double min, double max) {
        ValueEncoder<Double> encoder = new DoubleEncoder();
        addCommand(Protocol.Command.ZCOUNT, RWTag.R, BuilderFactory.LONG, key,
                new ValueAndEncoder<>(min, encoder),
                new ValueAndEncoder<>(max, encoder));
    }

    /**
     * The increment is placed before the member. The DOUBLE builder returns the member's new
     * score.
     */
    @Override
    public void zincrby(byte[] key, double score, byte[] member) {
        addCommand(Protocol.Command.ZINCRBY, RWTag.W, BuilderFactory.DOUBLE, key,
                new ValueAndEncoder<>(score, new DoubleEncoder()),
                new ValueAndEncoder<>(member, null));
    }

    @Override
    public void zincrby(String key, double score, String member) {
        addCommand(Protocol.Command.ZINCRBY, RWTag.W, BuilderFactory.DOUBLE, key,
                new ValueAndEncoder<>(score, new DoubleEncoder()),
                new ValueAndEncoder<String>(member, null));
    }

    /**
     * Start and end are ranks shared through one LongEncoder. For example, zrange(k, 0, -1) asks
     * for every member in ascending order.
     */
    @Override
    public void zrange(byte[] key, long start, long end) {
        ValueEncoder<Long> encoder = new LongEncoder();
        addCommand(Protocol.Command.ZRANGE, RWTag.R, BuilderFactory.BYTE_ARRAY_ZSET, key,
                new ValueAndEncoder<>(start, encoder),
                new ValueAndEncoder<>(end, encoder));
    }

    @Override
    public void zrange(String key, long start, long end) {
        ValueEncoder<Long> encoder = new LongEncoder();
        addCommand(Protocol.Command.ZRANGE, RWTag.R, BuilderFactory.STRING_ZSET, key,
                new ValueAndEncoder<>(start, encoder),
                new ValueAndEncoder<>(end, encoder));
    }

    /**
     * Numeric bounds through one DoubleEncoder, min first. There is no LIMIT and no WITHSCORES, so
     * only members come back.
     */
    @Override
    public void zrangeByScore(byte[] key, double min, double max) {
        ValueEncoder<Double> encoder = new DoubleEncoder();
        addCommand(Protocol.Command.ZRANGEBYSCORE, RWTag.R, BuilderFactory.BYTE_ARRAY_ZSET, key,
                new ValueAndEncoder<>(min, encoder),
                new ValueAndEncoder<>(max, encoder));
    }

    @Override
    public void zrangeByScore(String key, double min, double max) {
        ValueEncoder<Double> encoder = new DoubleEncoder();
        addCommand(Protocol.Command.ZRANGEBYSCORE, RWTag.R, BuilderFactory.STRING_ZSET, key,
                new ValueAndEncoder<>(min, encoder),
                new ValueAndEncoder<>(max, encoder));
    }

    /**
     * The bounds pass unencoded as bytes. This lets callers use Redis's textual forms such as an
     * exclusive "(1.5" or "-inf", which a double cannot express.
     */
    @Override
    public void zrangeByScore(byte[] key, byte[] min, byte[] max) {
        addCommand(Protocol.Command.ZRANGEBYSCORE, RWTag.R, BuilderFactory.BYTE_ARRAY_ZSET, key,
                new ValueAndEncoder<>(min, null),
                new ValueAndEncoder<>(max, null));
    }

    /**
     * String bounds, likewise sent as given, for the same textual range syntax.
     */
    @Override
    public void zrangeByScore(String key, String min, String max) {
        addCommand(Protocol.Command.ZRANGEBYSCORE, RWTag.R, BuilderFactory.STRING_ZSET, key,
                new ValueAndEncoder<String>(min, null),
                new ValueAndEncoder<String>(max, null));
    }

    /**
     * offset and count are sent as ints after the two score bounds and LIMIT. offset skips that
     * many matches and count caps how many follow.
     */
    @Override
    public void zrangeByScore(byte[] key, double min, double max, int offset, int count) {
        ValueEncoder<Double> doubleEncoder = new DoubleEncoder();
        ValueEncoder<Integer> intEncoder = new IntegerEncoder();
        addCommand(Protocol.Command.ZRANGEBYSCORE, RWTag.R, BuilderFactory.BYTE_ARRAY_ZSET, key,
                new ValueAndEncoder<>(min, doubleEncoder),
                new ValueAndEncoder<>(max, doubleEncoder),
                new ValueAndEncoder<String>("LIMIT", null),
                new ValueAndEncoder<>(offset, intEncoder),
                new ValueAndEncoder<>(count, intEncoder));
    }

    /**
     * String-key twin of the method above. Only the STRING_ZSET builder differs.
     */
    @Override
    public void zrangeByScore(String key, double min, double max, int offset, int count) {
        ValueEncoder<Double> doubleEncoder = new DoubleEncoder();
        ValueEncoder<Integer> intEncoder = new IntegerEncoder();
        addCommand(Protocol.Command.ZRANGEBYSCORE, RWTag.R, BuilderFactory.STRING_ZSET, key,
                new ValueAndEncoder<>(min, doubleEncoder),
                new ValueAndEncoder<>(max, doubleEncoder),
                new ValueAndEncoder<String>("LIMIT", null),
                new ValueAndEncoder<>(offset, intEncoder),
                new ValueAndEncoder<>(count, intEncoder));
    }

    /**
     * Raw byte bounds combined with the same LIMIT, offset and count tail, the two ints sharing
     * one IntegerEncoder.
     */
    @Override
    public void zrangeByScore(byte[] key, byte[] min, byte[] max, int offset, int count) {
        ValueEncoder<Integer> intEncoder = new IntegerEncoder();
        addCommand(Protocol.Command.ZRANGEBYSCORE, RWTag.R, BuilderFactory.BYTE_ARRAY_ZSET, key,
                new ValueAndEncoder<>(min, null),
                new ValueAndEncoder<>(max, null),
                new ValueAndEncoder<String>("LIMIT", null),
                new ValueAndEncoder<>(offset, intEncoder),
                new ValueAndEncoder<>(count, intEncoder));
    }

    /**
     * The literal WITHSCORES is appended after the bounds as a String with no encoder.
     * TUPLE_ZSET_BINARY pairs each member with its score.
     */
    @Override
    public void zrangeByScoreWithScores(byte[] key, double min, double max) {
        ValueEncoder<Double> doubleEncoder = new DoubleEncoder();
        addCommand(Protocol.Command.ZRANGEBYSCORE, RWTag.R, BuilderFactory.TUPLE_ZSET_BINARY, key,
                new ValueAndEncoder<>(min, doubleEncoder),
                new ValueAndEncoder<>(max, doubleEncoder),
                new ValueAndEncoder<String>("WITHSCORES", null));
    }

    @Override
    public void zrangeByScoreWithScores(String key, double min, double max) {
        ValueEncoder<Double> doubleEncoder = new DoubleEncoder();
        addCommand(Protocol.Command.ZRANGEBYSCORE, RWTag.R, BuilderFactory.TUPLE_ZSET, key,
                new ValueAndEncoder<>(min, doubleEncoder),
                new ValueAndEncoder<>(max, doubleEncoder),
                new ValueAndEncoder<String>("WITHSCORES", null));
    }

    /**
     * Raw byte bounds plus WITHSCORES. The builder is still TUPLE_ZSET_BINARY.
     */
    @Override
    public void zrangeByScoreWithScores(byte[] key, byte[] min, byte[] max) {
        addCommand(Protocol.Command.ZRANGEBYSCORE, RWTag.R, BuilderFactory.TUPLE_ZSET_BINARY, key,
                new ValueAndEncoder<>(min, null),
                new ValueAndEncoder<>(max, null),
                new ValueAndEncoder<String>("WITHSCORES", null));
    }

    /**
     * The order is min, max, WITHSCORES, then LIMIT, offset, count. For example, (k, 0, 100, 20,
     * 10) skips 20 matches and returns up to 10 member-score tuples.
     */
    @Override
    public void zrangeByScoreWithScores(byte[] key, double min, double max, int offset, int count) {
        ValueEncoder<Double> doubleEncoder = new DoubleEncoder();
        ValueEncoder<Integer> intEncoder = new IntegerEncoder();
        addCommand(Protocol.Command.ZRANGEBYSCORE, RWTag.R, BuilderFactory.TUPLE_ZSET_BINARY, key,
                new ValueAndEncoder<>(min, doubleEncoder),
                new ValueAndEncoder<>(max, doubleEncoder),
                new ValueAndEncoder<String>("WITHSCORES", null),
                new ValueAndEncoder<String>("LIMIT", null),
                new ValueAndEncoder<>(offset, intEncoder),
                new ValueAndEncoder<>(count, intEncoder));
    }

    /**
     * Same argument layout as the byte[] overload above. TUPLE_ZSET builds String members with
     * scores.
     */
    @Override
    public void zrangeByScoreWithScores(String key, double min, double max, int offset, int count) {
        ValueEncoder<Double> doubleEncoder = new DoubleEncoder();
        ValueEncoder<Integer> intEncoder = new IntegerEncoder();
        addCommand(Protocol.Command.ZRANGEBYSCORE, RWTag.R, BuilderFactory.TUPLE_ZSET, key,
                new ValueAndEncoder<>(min, doubleEncoder),
                new ValueAndEncoder<>(max, doubleEncoder),
                new ValueAndEncoder<String>("WITHSCORES", null),
                new ValueAndEncoder<String>("LIMIT", null),
                new ValueAndEncoder<>(offset, intEncoder),
                new ValueAndEncoder<>(count, intEncoder));
    }

    /**
     * Raw byte bounds with the same WITHSCORES-then-LIMIT tail.
     */
    @Override
    public void zrangeByScoreWithScores(byte[] key, byte[] min, byte[] max, int offset, int count) {
        ValueEncoder<Integer> intEncoder = new IntegerEncoder();
        addCommand(Protocol.Command.ZRANGEBYSCORE, RWTag.R, BuilderFactory.TUPLE_ZSET_BINARY, key,
                new ValueAndEncoder<>(min, null),
                new ValueAndEncoder<>(max, null),
                new ValueAndEncoder<String>("WITHSCORES", null),
                new ValueAndEncoder<String>("LIMIT", null),
                new ValueAndEncoder<>(offset, intEncoder),
                new ValueAndEncoder<>(count, intEncoder));
    }

    /**
     * The parameters are named max then min, and the arguments are queued in that order, because
     * ZREVRANGEBYSCORE takes the high bound first.
     */
    @Override
    public void zrevrangeByScore(byte[] key, double max, double min) {
        ValueEncoder<Double> encoder = new DoubleEncoder();
        addCommand(Protocol.Command.ZREVRANGEBYSCORE, RWTag.R, BuilderFactory.BYTE_ARRAY_ZSET, key,
                new ValueAndEncoder<>(max, encoder),
                new ValueAndEncoder<>(min, encoder));
    }

    @Override
    public void zrevrangeByScore(String key, double max, double min) {
        ValueEncoder<Double> encoder = new DoubleEncoder();
        addCommand(Protocol.Command.ZREVRANGEBYSCORE, RWTag.R, BuilderFactory.STRING_ZSET, key,
                new ValueAndEncoder<>(max, encoder),
                new ValueAndEncoder<>(min, encoder));
    }

    /**
     * Raw byte bounds, still high bound first.
     */
    @Override
    public void zrevrangeByScore(byte[] key, byte[] max, byte[] min) {
        addCommand(Protocol.Command.ZREVRANGEBYSCORE, RWTag.R, BuilderFactory.BYTE_ARRAY_ZSET, key,
                new ValueAndEncoder<>(max, null),
                new ValueAndEncoder<>(min, null));
    }

    @Override
    public void zrevrangeByScore(String key, String max, String min) {
        addCommand(Protocol.Command.ZREVRANGEBYSCORE, RWTag.R, BuilderFactory.STRING_ZSET, key,
                new ValueAndEncoder<String>(max, null),
                new ValueAndEncoder<String>(min, null));
    }

    /**
     * High bound, low bound, then LIMIT, offset, count. For example, (k, 100, 0, 0, 5) gives the
     * five highest-scored members in that range.
     */
    @Override
    public void zrevrangeByScore(byte[] key, double max, double min, int offset, int count) {
        ValueEncoder<Double> doubleEncoder = new DoubleEncoder();
        ValueEncoder<Integer> intEncoder = new IntegerEncoder();
        addCommand(Protocol.Command.ZREVRANGEBYSCORE, RWTag.R, BuilderFactory.BYTE_ARRAY_ZSET, key,
                new ValueAndEncoder<>(max, doubleEncoder),
                new ValueAndEncoder<>(min, doubleEncoder),
                new ValueAndEncoder<String>("LIMIT", null),
                new ValueAndEncoder<>(offset, intEncoder),
                new ValueAndEncoder<>(count, intEncoder));
    }

    /**
     * Raw byte bounds with the LIMIT tail; offset and count share one IntegerEncoder.
     */
    @Override
    public void zrevrangeByScore(byte[] key, byte[] max, byte[] min, int offset, int count) {
        ValueEncoder<Integer> intEncoder = new IntegerEncoder();
        addCommand(Protocol.Command.ZREVRANGEBYSCORE, RWTag.R, BuilderFactory.BYTE_ARRAY_ZSET, key,
                new ValueAndEncoder<>(max, null),
                new ValueAndEncoder<>(min, null),
                new ValueAndEncoder<String>("LIMIT", null),
                new ValueAndEncoder<>(offset, intEncoder),
                new ValueAndEncoder<>(count, intEncoder));
    }

    @Override
    public void zrevrangeByScore(String key, double max, double min, int offset, int count) {
        ValueEncoder<Double> doubleEncoder = new DoubleEncoder();
        ValueEncoder<Integer> intEncoder = new IntegerEncoder();
        addCommand(Protocol.Command.ZREVRANGEBYSCORE, RWTag.R, BuilderFactory.STRING_ZSET, key,
                new ValueAndEncoder<>(max, doubleEncoder),
                new ValueAndEncoder<>(min, doubleEncoder),
                new ValueAndEncoder<String>("LIMIT", null),
                new ValueAndEncoder<>(offset, intEncoder),
                new ValueAndEncoder<>(count, intEncoder));
    }

    /**
     * Reverse order with WITHSCORES after the bounds. The tuple builder matches the key type.
     */
    @Override
    public void zrevrangeByScoreWithScores(byte[] key, double max, double min) {
        ValueEncoder<Double> encoder = new DoubleEncoder();
        addCommand(Protocol.Command.ZREVRANGEBYSCORE, RWTag.R, BuilderFactory.TUPLE_ZSET_BINARY, key,
                new ValueAndEncoder<>(max, encoder),
                new ValueAndEncoder<>(min, encoder),
                new ValueAndEncoder<String>("WITHSCORES", null));
    }

    @Override
    public void zrevrangeByScoreWithScores(byte[] key, byte[] max, byte[] min) {
        addCommand(Protocol.Command.ZREVRANGEBYSCORE, RWTag.R, BuilderFactory.TUPLE_ZSET_BINARY, key,
                new ValueAndEncoder<>(max, null),
                new ValueAndEncoder<>(min, null),
                new ValueAndEncoder<String>("WITHSCORES", null));
    }

    @Override
    public void zrevrangeByScoreWithScores(String key, double max, double min) {
        ValueEncoder<Double> encoder = new DoubleEncoder();
        addCommand(Protocol.Command.ZREVRANGEBYSCORE, RWTag.R, BuilderFactory.TUPLE_ZSET, key,
                new ValueAndEncoder<>(max, encoder),
                new ValueAndEncoder<>(min, encoder),
                new ValueAndEncoder<String>("WITHSCORES", null));
    }

    /**
     * The order is max, min, WITHSCORES, LIMIT, offset, count. It matches the forward variant
     * except that the bounds are swapped.
     */
    @Override
    public void zrevrangeByScoreWithScores(byte[] key, double max, double min, int offset, int count) {
        ValueEncoder<Double> doubleEncoder = new DoubleEncoder();
        ValueEncoder<Integer> intEncoder = new IntegerEncoder();
        addCommand(Protocol.Command.ZREVRANGEBYSCORE, RWTag.R, BuilderFactory.TUPLE_ZSET_BINARY, key,
                new ValueAndEncoder<>(max, doubleEncoder),
                new ValueAndEncoder<>(min, doubleEncoder),
                new ValueAndEncoder<String>("WITHSCORES", null),
                new ValueAndEncoder<String>("LIMIT", null),
                new ValueAndEncoder<>(offset, intEncoder),
                new ValueAndEncoder<>(count, intEncoder));
    }

    @Override
    public void zrevrangeByScoreWithScores(String key, double max, double min, int offset, int count) {
        ValueEncoder<Double> doubleEncoder = new DoubleEncoder();
        ValueEncoder<Integer> intEncoder = new IntegerEncoder();
        addCommand(Protocol.Command.ZREVRANGEBYSCORE, RWTag.R, BuilderFactory.TUPLE_ZSET, key,
                new ValueAndEncoder<>(max, doubleEncoder),
                new ValueAndEncoder<>(min, doubleEncoder),
                new ValueAndEncoder<String>("WITHSCORES", null),
                new ValueAndEncoder<String>("LIMIT", null),
                new ValueAndEncoder<>(offset, intEncoder),
                new ValueAndEncoder<>(count, intEncoder));
    }

    @Override
    public void zrevrangeByScoreWithScores(byte[] key, byte[] max, byte[] min, int offset, int count) {
        ValueEncoder<Integer> intEncoder = new IntegerEncoder();
        addCommand(Protocol.Command.ZREVRANGEBYSCORE, RWTag.R, BuilderFactory.TUPLE_ZSET_BINARY, key,
                new ValueAndEncoder<>(max, null),
                new ValueAndEncoder<>(min, null),
                new ValueAndEncoder<String>("WITHSCORES", null),
                new ValueAndEncoder<String>("LIMIT", null),
                new ValueAndEncoder<>(offset, intEncoder),
                new ValueAndEncoder<>(count, intEncoder));
    }

    /**
     * Rank range plus WITHSCORES. Start and end share a LongEncoder, and the tuple builder matches
     * the key type.
     */
    @Override
    public void zrangeWithScores(byte[] key, long start, long end) {
        ValueEncoder<Long> encoder = new LongEncoder();
        addCommand(Protocol.Command.ZRANGE, RWTag.R, BuilderFactory.TUPLE_ZSET_BINARY, key,
                new ValueAndEncoder<>(start, encoder),
                new ValueAndEncoder<>(end, encoder),
                new ValueAndEncoder<String>("WITHSCORES", null));
    }

    @Override
    public void zrangeWithScores(String key, long start, long end) {
        ValueEncoder<Long> encoder = new LongEncoder();
        addCommand(Protocol.Command.ZRANGE, RWTag.R, BuilderFactory.TUPLE_ZSET, key,
                new ValueAndEncoder<>(start, encoder),
                new ValueAndEncoder<>(end, encoder),
                new ValueAndEncoder<String>("WITHSCORES", null));
    }

    /**
     * One unencoded member. LONG gives its zero-based rank in ascending order.
     */
    @Override
    public void zrank(byte[] key, byte[] member) {
        addCommand(Protocol.Command.ZRANK, RWTag.R, BuilderFactory.LONG, key,
                new ValueAndEncoder<>(member, null));
    }

    @Override
    public void zrank(String key, String member) {
        addCommand(Protocol.Command.ZRANK, RWTag.R, BuilderFactory.LONG, key,
                new ValueAndEncoder<String>(member, null));
    }

    /**
     * Every member becomes one unencoded argument. LONG counts the members actually removed.
     */
    @Override
    public void zrem(byte[] key, byte[]... member) {
        ValueAndEncoder[] v = new ValueAndEncoder[member.length];
        for (int i = 0; i < member.length; i++)
            v[i] = new ValueAndEncoder<>(member[i], null);
        addCommand(Protocol.Command.ZREM, RWTag.W, BuilderFactory.LONG, key, v);
    }

    @Override
    public void zrem(String key, String... member) {
        ValueAndEncoder[] v = new ValueAndEncoder[member.length];
        for (int i = 0; i < member.length; i++)
            v[i] = new ValueAndEncoder<>(member[i], null);
        addCommand(Protocol.Command.ZREM, RWTag.W, BuilderFactory.LONG, key, v);
    }

    /**
     * The rank bounds share a LongEncoder. For example, (k, 0, 1) removes the two lowest-ranked
     * members.
     */
    @Override
    public void zremrangeByRank(byte[] key, long start, long end) {
        ValueEncoder<Long> encoder = new LongEncoder();
        addCommand(Protocol.Command.ZREMRANGEBYRANK, RWTag.W, BuilderFactory.LONG, key,
                new ValueAndEncoder<>(start, encoder),
                new ValueAndEncoder<>(end, encoder));
    }

    @Override
    public void zremrangeByRank(String key, long start, long end) {
        ValueEncoder<Long> encoder = new LongEncoder();
        addCommand(Protocol.Command.ZREMRANGEBYRANK, RWTag.W, BuilderFactory.LONG, key,
                new ValueAndEncoder<>(start, encoder),
                new ValueAndEncoder<>(end, encoder));
    }

    /**
     * Score bounds through a shared DoubleEncoder, start as the low bound first.
     */
    @Override
    public void zremrangeByScore(byte[] key, double start, double end) {
        ValueEncoder<Double> encoder = new DoubleEncoder();
        addCommand(Protocol.Command.ZREMRANGEBYSCORE, RWTag.W, BuilderFactory.LONG, key,
                new ValueAndEncoder<>(start, encoder),
                new ValueAndEncoder<>(end, encoder));
    }

    @Override
    public void zremrangeByScore(String key, double start, double end) {
        ValueEncoder<Double> encoder = new DoubleEncoder();
        addCommand(Protocol.Command.ZREMRANGEBYSCORE, RWTag.W, BuilderFactory.LONG, key,
                new ValueAndEncoder<>(start, encoder),
                new ValueAndEncoder<>(end, encoder));
    }

    /**
     * Raw byte bounds, so exclusive or infinite textual bounds can be used. There is no String-key
     * overload of this form in the class.
     */
    @Override
    public void zremrangeByScore(byte[] key, byte[] start, byte[] end) {
        addCommand(Protocol.Command.ZREMRANGEBYSCORE, RWTag.W, BuilderFactory.LONG, key,
                new ValueAndEncoder<>(start, null),
                new ValueAndEncoder<>(end, null));
    }

    /**
     * Rank range read from the highest score down. Start and end share a LongEncoder.
     */
    @Override
    public void zrevrange(byte[] key, long start, long end) {
        ValueEncoder<Long> encoder = new LongEncoder();
        addCommand(Protocol.Command.ZREVRANGE, RWTag.R, BuilderFactory.BYTE_ARRAY_ZSET, key,
                new ValueAndEncoder<>(start, encoder),
                new ValueAndEncoder<>(end, encoder));
    }

    @Override
    public void zrevrange(String key, long start, long end) {
        ValueEncoder<Long> encoder = new LongEncoder();
        addCommand(Protocol.Command.ZREVRANGE, RWTag.R, BuilderFactory.STRING_ZSET, key,
                new ValueAndEncoder<>(start, encoder),
                new ValueAndEncoder<>(end, encoder));
    }

    /**
     * Like zrevrange with WITHSCORES appended, so scores come back with the members.
     */
    @Override
    public void zrevrangeWithScores(byte[] key, long start, long end) {
        ValueEncoder<Long> encoder = new LongEncoder();
        addCommand(Protocol.Command.ZREVRANGE, RWTag.R, BuilderFactory.TUPLE_ZSET_BINARY, key,
                new ValueAndEncoder<>(start, encoder),
                new ValueAndEncoder<>(end, encoder),
                new ValueAndEncoder<String>("WITHSCORES", null));
    }

    @Override
    public void zrevrangeWithScores(String key, long start, long end) {
        ValueEncoder<Long> encoder = new LongEncoder();
        addCommand(Protocol.Command.ZREVRANGE, RWTag.R, BuilderFactory.TUPLE_ZSET, key,
                new ValueAndEncoder<>(start, encoder),
                new ValueAndEncoder<>(end, encoder),
                new ValueAndEncoder<String>("WITHSCORES", null));
    }

    /**
     * Like zrank but counting from the highest score.
     */
    @Override
    public void zrevrank(byte[] key, byte[] member) {
        addCommand(Protocol.Command.ZREVRANK, RWTag.R, BuilderFactory.LONG, key,
                new ValueAndEncoder<>(member, null));
    }

    @Override
    public void zrevrank(String key, String member) {
        addCommand(Protocol.Command.ZREVRANK, RWTag.R, BuilderFactory.LONG, key,
                new ValueAndEncoder<String>(member, null));
    }

    /**
     * The DOUBLE builder turns the member's score reply into a Double.
     */
    @Override
    public void zscore(byte[] key, byte[] member) {
        addCommand(Protocol.Command.ZSCORE, RWTag.R, BuilderFactory.DOUBLE, key,
                new ValueAndEncoder<>(member, null));
    }

    @Override
    public void zscore(String key, String member) {
        addCommand(Protocol.Command.ZSCORE, RWTag.R, BuilderFactory.DOUBLE, key,
                new ValueAndEncoder<String>(member, null));
    }

    /**
     * Lexical bounds are passed as given, so they must already carry Redis's range syntax, such as
     * "[a", "(b", "-" or "+".
     */
    @Override
    public void zlexcount(byte[] key, byte[] min, byte[] max) {
        addCommand(Protocol.Command.ZLEXCOUNT, RWTag.R, BuilderFactory.LONG, key,
                new ValueAndEncoder<>(min, null),
                new ValueAndEncoder<>(max, null));
    }

    @Override
    public void zlexcount(String key, String min, String max) {
        addCommand(Protocol.Command.ZLEXCOUNT, RWTag.R, BuilderFactory.LONG, key,
                new ValueAndEncoder<String>(min, null),
                new ValueAndEncoder<String>(max, null));
    }

    /**
     * Lexical range with raw bounds and no LIMIT, using a set builder chosen by key type.
     */
    @Override
    public void zrangeByLex(byte[] key, byte[] min, byte[] max) {
        addCommand(Protocol.Command.ZRANGEBYLEX, RWTag.R, BuilderFactory.BYTE_ARRAY_ZSET, key,
                new ValueAndEncoder<>(min, null),
                new ValueAndEncoder<>(max, null));
    }

    @Override
    public void zrangeByLex(String key, String min, String max) {
        addCommand(Protocol.Command.ZRANGEBYLEX, RWTag.R, BuilderFactory.STRING_ZSET, key,
                new ValueAndEncoder<String>(min, null),
                new ValueAndEncoder<String>(max, null));
    }

    /**
     * Lexical bounds, then LIMIT, offset and count, with the two ints sharing one IntegerEncoder.
     */
    @Override
    public void zrangeByLex(byte[] key, byte[] min, byte[] max, int offset, int count) {
        ValueEncoder<Integer> encoder = new IntegerEncoder();
        addCommand(Protocol.Command.ZRANGEBYLEX, RWTag.R, BuilderFactory.BYTE_ARRAY_ZSET, key,
                new ValueAndEncoder<>(min, null),
                new ValueAndEncoder<>(max, null),
                new ValueAndEncoder<String>("LIMIT", null),
                new ValueAndEncoder<>(offset, encoder),
                new ValueAndEncoder<>(count, encoder));
    }

    @Override
    public void zrangeByLex(String key, String min, String max, int offset, int count) {
        ValueEncoder<Integer> encoder = new IntegerEncoder();
        addCommand(Protocol.Command.ZRANGEBYLEX, RWTag.R, BuilderFactory.STRING_ZSET, key,
                new ValueAndEncoder<String>(min, null),
                new ValueAndEncoder<String>(max, null),
                new ValueAndEncoder<String>("LIMIT", null),
                new ValueAndEncoder<>(offset, encoder),
                new ValueAndEncoder<>(count, encoder));
    }

    /**
     * The high lexical bound comes first, matching ZREVRANGEBYLEX's argument order.
     */
    @Override
    public void zrevrangeByLex(byte[] key, byte[] max, byte[] min) {
        addCommand(Protocol.Command.ZREVRANGEBYLEX, RWTag.R, BuilderFactory.BYTE_ARRAY_ZSET, key,
                new ValueAndEncoder<>(max, null),
                new ValueAndEncoder<>(min, null));
    }

    @Override
    public void zrevrangeByLex(String key, String max, String min) {
        addCommand(Protocol.Command.ZREVRANGEBYLEX, RWTag.R, BuilderFactory.STRING_ZSET, key,
                new ValueAndEncoder<String>(max, null),
                new ValueAndEncoder<String>(min, null));
    }

    /**
     * Reverse lexical range with the LIMIT tail appended after the bounds.
     */
    @Override
    public void zrevrangeByLex(byte[] key, byte[] max, byte[] min, int offset, int count) {
        ValueEncoder<Integer> encoder = new IntegerEncoder();
        addCommand(Protocol.Command.ZREVRANGEBYLEX, RWTag.R, BuilderFactory.BYTE_ARRAY_ZSET, key,
                new ValueAndEncoder<>(max, null),
                new ValueAndEncoder<>(min, null),
                new ValueAndEncoder<String>("LIMIT", null),
                new ValueAndEncoder<>(offset, encoder),
                new ValueAndEncoder<>(count, encoder));
    }

    @Override
    public void zrevrangeByLex(String key, String max, String min, int offset, int count) {
        ValueEncoder<Integer> encoder = new IntegerEncoder();
        addCommand(Protocol.Command.ZREVRANGEBYLEX, RWTag.R, BuilderFactory.STRING_ZSET, key,
                new ValueAndEncoder<String>(max, null),
                new ValueAndEncoder<String>(min, null),
                new ValueAndEncoder<String>("LIMIT", null),
                new ValueAndEncoder<>(offset, encoder),
                new ValueAndEncoder<>(count, encoder));
    }

    /**
     * Removes by lexical range using the min-then-max order. LONG counts the members removed.
     */
    @Override
    public void zremrangeByLex(byte[] key, byte[] min, byte[] max) {
        addCommand(Protocol.Command.ZREMRANGEBYLEX, RWTag.W, BuilderFactory.LONG, key,
                new ValueAndEncoder<>(min, null),
                new ValueAndEncoder<>(max, null));
    }

    @Override
    public void zremrangeByLex(String key, String min, String max) {
        addCommand(Protocol.Command.ZREMRANGEBYLEX, RWTag.W, BuilderFactory.LONG, key,
                new ValueAndEncoder<String>(min, null),
                new ValueAndEncoder<String>(max, null));
    }

    /**
     * BITCOUNT over the whole value, with nothing after the key.
     */
    @Override
    public void bitcount(byte[] key) {
        addCommand(Protocol.Command.BITCOUNT, RWTag.R, BuilderFactory.LONG, key);
    }

    @Override
    public void bitcount(String key) {
        addCommand(Protocol.Command.BITCOUNT, RWTag.R, BuilderFactory.LONG, key);
    }

    /**
     * Start and end byte offsets share a LongEncoder and restrict the count to that range.
     */
    @Override
    public void bitcount(byte[] key, long start, long end) {
        ValueEncoder<Long> encoder = new LongEncoder();
        addCommand(Protocol.Command.BITCOUNT, RWTag.R, BuilderFactory.LONG, key,
                new ValueAndEncoder<>(start, encoder),
                new ValueAndEncoder<>(end, encoder));
    }

    @Override
    public void bitcount(String key, long start, long end) {
        ValueEncoder<Long> encoder = new LongEncoder();
        addCommand(Protocol.Command.BITCOUNT, RWTag.R, BuilderFactory.LONG, key,
                new ValueAndEncoder<>(start, encoder),
                new ValueAndEncoder<>(end, encoder));
    }


    /**
     * Every subcommand token becomes its own unencoded argument, in the order given. The command
     * is tagged W, and LONG_LIST returns one entry per reply value.
     */
    @Override
    public void bitfield(byte[] key, byte[]... elements) {
        ValueAndEncoder[] v = new ValueAndEncoder[elements.length];
        for (int i = 0; i < elements.length; i++)
            v[i] = new ValueAndEncoder(elements[i], null);
        addCommand(Protocol.Command.BITFIELD, RWTag.W, BuilderFactory.LONG_LIST, key, v);
    }


    /**
     * String tokens are wrapped the same way. For example, ("k", "GET", "u8", "0") queues BITFIELD
     * k GET u8 0.
     */
    @Override
    public void bitfield(String key, String... arguments) {
        ValueAndEncoder[] v = new ValueAndEncoder[arguments.length];
        for (int i = 0; i < arguments.length; i++)
            v[i] = new ValueAndEncoder(arguments[i], null);
        addCommand(Protocol.Command.BITFIELD, RWTag.W, BuilderFactory.LONG_LIST, key, v);
    }

    /**
     * One unencoded field. LONG gives the byte length of that field's value.
     */
    @Override
    public void hstrlen(byte[] key, byte[] field) {
        addCommand(Protocol.Command.HSTRLEN, RWTag.R, BuilderFactory.LONG, key,
                new ValueAndEncoder<>(field, null));
    }

    @Override
    public void hstrlen(String key, String field) {
        addCommand(Protocol.Command.HSTRLEN, RWTag.R, BuilderFactory.LONG, key,
                new ValueAndEncoder<String>(field, null));
    }

    /**
     * Every element becomes one unencoded argument. The LONG reply reports whether the HyperLogLog
     * changed.
     */
    @Override
    public void pfadd(byte[] key, byte[]... elements) {
        ValueAndEncoder[] v = new ValueAndEncoder[elements.length];
        for (int i = 0; i < elements.length; i++)
            v[i] = new ValueAndEncoder<byte[]>(elements[i], null);
        addCommand(Protocol.Command.PFADD, RWTag.W, BuilderFactory.LONG, key, v);
    }

    @Override
    public void pfadd(String key, String... elements) {
        ValueAndEncoder[] v = new ValueAndEncoder[elements.length];
        for (int i = 0; i < elements.length; i++)
            v[i] = new ValueAndEncoder<String>(elements[i], null);
        addCommand(Protocol.Command.PFADD, RWTag.W, BuilderFactory.LONG, key, v);
    }

    /**
     * Counts a single key only, with nothing after it.
     */
    @Override
    public void pfcount(byte[] key) {
        addCommand(Protocol.Command.PFCOUNT, RWTag.R, BuilderFactory.LONG, key);
    }


    @Override
    public void pfcount(String key) {
        addCommand(Protocol.Command.PFCOUNT, RWTag.R, BuilderFactory.LONG, key);
    }


    /**
     * Longitude goes before latitude, both through one DoubleEncoder, followed by the member.
     * Swapping the two would place the point elsewhere or fail GEOADD's range checks.
     */
    @Override
    public void geoadd(byte[] key, double longitude, double latitude, byte[] member) {
        ValueEncoder<Double> encoder = new DoubleEncoder();
        addCommand(Protocol.Command.GEOADD, RWTag.W, BuilderFactory.LONG, key,
                new ValueAndEncoder<>(longitude, encoder),
                new ValueAndEncoder<>(latitude, encoder),
                new ValueAndEncoder<>(member, null));
    }

    /**
     * For GEOADD, each map entry must come out as longitude, latitude, member. The MapEncoder gets
     * no key encoder, a GeoCoordinateEncoder for the coordinates, and a true flag, as zadd's
     * MapEncoder does.
     */
    @Override
    public void geoadd(byte[] key, Map<byte[], GeoCoordinate> memberCoordinateMap) {
        ValueEncoder<Map<byte[], GeoCoordinate>> encoder = new MapEncoder<byte[], GeoCoordinate>(null, new GeoCoordinateEncoder(), true);
        addCommand(Protocol.Command.GEOADD, RWTag.W, BuilderFactory.LONG, key, new ValueAndEncoder<>(memberCoordinateMap, encoder));
    }

    /**
     * String-key version of the map form above, with the same MapEncoder setup.
     */
    @Override
    public void geoadd(String key, Map<String, GeoCoordinate> memberCoordinateMap) {
        ValueEncoder<Map<String, GeoCoordinate>> encoder = new MapEncoder<String, GeoCoordinate>(null, new GeoCoordinateEncoder(), true);
        addCommand(Protocol.Command.GEOADD, RWTag.W, BuilderFactory.LONG, key, new ValueAndEncoder<>(memberCoordinateMap, encoder));
    }


    /**
     * Single-point form with the same longitude, latitude, member order as the byte[] overload.
     */
    @Override
    public void geoadd(String key, double longitude, double latitude, String member) {
        ValueEncoder<Double> encoder = new DoubleEncoder();
        addCommand(Protocol.Command.GEOADD, RWTag.W, BuilderFactory.LONG, key,
                new ValueAndEncoder<>(longitude, encoder),
                new ValueAndEncoder<>(latitude, encoder),
                new ValueAndEncoder<String>(member, null));
    }


    /**
     * Two unencoded members and no unit argument, so the distance comes in the server's default
     * unit. DOUBLE carries the result.
     */
    @Override
    public void geodist(byte[] key, byte[] member1, byte[] member2) {
        addCommand(Protocol.Command.GEODIST, RWTag.R, BuilderFactory.DOUBLE, key,
                new ValueAndEncoder<>(member1, null),
                new ValueAndEncoder<>(member2, null));
    }

    /**
     * The unit's raw form is appended last, with no encoder.
     */
    @Override
    public void geodist(byte[] key, byte[] member1, byte[] member2, GeoUnit unit) {
        addCommand(Protocol.Command.GEODIST, RWTag.R, BuilderFactory.DOUBLE, key,
                new ValueAndEncoder<>(member1, null),
                new ValueAndEncoder<>(member2, null),
                new ValueAndEncoder<>(unit.raw, null));
    }

    @Override
    public void geodist(String key, String member1, String member2) {
        addCommand(Protocol.Command.GEODIST, RWTag.R, BuilderFactory.DOUBLE, key,
                new ValueAndEncoder<String>(member1, null),
                new ValueAndEncoder<String>(member2, null));
    }

    @Override
    public void geodist(String key, String member1, String member2, GeoUnit unit) {
        addCommand(Protocol.Command.GEODIST, RWTag.R, BuilderFactory.DOUBLE, key,
                new ValueAndEncoder<String>(member1, null),
                new ValueAndEncoder<String>(member2, null),
                new ValueAndEncoder<>(unit.raw, null));
    }

    /**
     * Each member is one argument. The list builder keeps one entry per member in request order.
     */
    @Override
    public void geohash(byte[] key, byte[]... members) {
        ValueAndEncoder[] v = new ValueAndEncoder[members.length];
        for (int i = 0; i < members.length; i++)
            v[i] = new ValueAndEncoder<byte[]>(members[i], null);
        addCommand(Protocol.Command.GEOHASH, RWTag.R, BuilderFactory.BYTE_ARRAY_LIST, key, v);
    }

    @Override
    public void geohash(String key, String... members) {
        ValueAndEncoder[] v = new ValueAndEncoder[members.length];
        for (int i = 0; i < members.length; i++)
            v[i] = new ValueAndEncoder<String>(members[i], null);
        addCommand(Protocol.Command.GEOHASH, RWTag.R, BuilderFactory.STRING_LIST, key, v);
    }

    /**
     * Both overloads use GEO_COORDINATE_LIST, so the reply type does not depend on the key type.
     */
    @Override
    public void geopos(byte[] key, byte[]... members) {
        ValueAndEncoder[] v = new ValueAndEncoder[members.length];
        for (int i = 0; i < members.length; i++)
            v[i] = new ValueAndEncoder<byte[]>(members[i], null);
        addCommand(Protocol.Command.GEOPOS, RWTag.R, BuilderFactory.GEO_COORDINATE_LIST, key, v);
    }


    @Override
    public void geopos(String key, String... members) {
        ValueAndEncoder[] v = new ValueAndEncoder[members.length];
        for (int i = 0; i < members.length; i++)
            v[i] = new ValueAndEncoder<String>(members[i], null);
        addCommand(Protocol.Command.GEOPOS, RWTag.R, BuilderFactory.GEO_COORDINATE_LIST, key, v);
    }

    /**
     * GEORADIUS is tagged W, while the read-only GEORADIUS_RO variants below are tagged R.
     * Arguments are longitude, latitude, radius and unit, and the three numbers share one
     * DoubleEncoder.
     */
    @Override
    public void georadius(byte[] key, double longitude, double latitude, double radius, GeoUnit unit) {
        ValueEncoder<Double> encoder = new DoubleEncoder();
        addCommand(Protocol.Command.GEORADIUS, RWTag.W, BuilderFactory.GEORADIUS_WITH_PARAMS_RESULT, key,
                new ValueAndEncoder<>(longitude, encoder),
                new ValueAndEncoder<>(latitude, encoder),
                new ValueAndEncoder<>(radius, encoder),
                new ValueAndEncoder<>(unit.raw, null));
    }

    @Override
    public void georadius(String key, double longitude, double latitude, double radius, GeoUnit unit) {
        ValueEncoder<Double> encoder = new DoubleEncoder();
        addCommand(Protocol.Command.GEORADIUS, RWTag.W, BuilderFactory.GEORADIUS_WITH_PARAMS_RESULT, key,
                new ValueAndEncoder<>(longitude, encoder),
                new ValueAndEncoder<>(latitude, encoder),
                new ValueAndEncoder<>(radius, encoder),
                new ValueAndEncoder<>(unit.raw, null));
    }

    /**
     * Sends the same four arguments as georadius but packs them into a GeoRadiusParam first, so
     * they travel as one argument.
     */
    @Override
    public void georadiusWithExtParam(byte[] key, double longitude, double latitude, double radius, GeoUnit unit) {
        // The encoder is typed as DoubleEncoder, not ValueEncoder, because encode is called on it
        // directly here instead of inside addCommand.
        GeoRadiusParam params = new GeoRadiusParam();
        DoubleEncoder encoder = new DoubleEncoder();
        // Each number is encoded before being added. The of calls add longitude, latitude, radius
        // and unit in that order, so changing the chain changes what the parameter object holds.
        params.of(encoder.encode(longitude))
                .of(encoder.encode(latitude))
                .of(encoder.encode(radius))
                .of(unit.raw);
        // The whole parameter object is handed over with a GeoRadiusParamsEncoder, which is what
        // expands it.
        addCommand(Protocol.Command.GEORADIUS, RWTag.W, BuilderFactory.GEORADIUS_WITH_PARAMS_RESULT, key,
                new ValueAndEncoder<>(params, new GeoRadiusParamsEncoder()));
    }

    /**
     * String-key twin of the byte[] method above, with the same eager encoding of the four parts.
     */
    @Override
    public void georadiusWithExtParam(String key, double longitude, double latitude, double radius, GeoUnit unit) {
        GeoRadiusParam params = new GeoRadiusParam();
        DoubleEncoder encoder = new DoubleEncoder();
        params.of(encoder.encode(longitude))
                .of(encoder.encode(latitude))
                .of(encoder.encode(radius))
                .of(unit.raw);
        addCommand(Protocol.Command.GEORADIUS, RWTag.W, BuilderFactory.GEORADIUS_WITH_PARAMS_RESULT, key,
                new ValueAndEncoder<>(params, new GeoRadiusParamsEncoder()));
    }

    /**
     * Same arguments as georadius, but the command is GEORADIUS_RO with the R tag.
     */
    @Override
    public void georadiusReadonly(byte[] key, double longitude, double latitude, double radius, GeoUnit unit) {
        ValueEncoder<Double> encoder = new DoubleEncoder();
        addCommand(Protocol.Command.GEORADIUS_RO, RWTag.R, BuilderFactory.GEORADIUS_WITH_PARAMS_RESULT, key,
                new ValueAndEncoder<>(longitude, encoder),
                new ValueAndEncoder<>(latitude, encoder),
                new ValueAndEncoder<>(radius, encoder),
                new ValueAndEncoder<>(unit.raw, null));
    }

    @Override
    public void georadiusReadonly(String key, double longitude, double latitude, double radius, GeoUnit unit) {
        ValueEncoder<Double> encoder = new DoubleEncoder();
        addCommand(Protocol.Command.GEORADIUS_RO, RWTag.R, BuilderFactory.GEORADIUS_WITH_PARAMS_RESULT, key,
                new ValueAndEncoder<>(longitude, encoder),
                new ValueAndEncoder<>(latitude, encoder),
                new ValueAndEncoder<>(radius, encoder),
                new ValueAndEncoder<>(unit.raw, null));
    }

    /**
     * Read-only variant of the parameter-object form. It builds the GeoRadiusParam the same way
     * and sends GEORADIUS_RO tagged R.
     */
    @Override
    public void georadiusReadonlyWithExtParam(byte[] key, double longitude, double latitude, double radius, GeoUnit unit) {
        GeoRadiusParam params = new GeoRadiusParam();
        DoubleEncoder encoder = new DoubleEncoder();
        params.of(encoder.encode(longitude))
                .of(encoder.encode(latitude))
                .of(encoder.encode(radius))
                .of(unit.raw);
        addCommand(Protocol.Command.GEORADIUS_RO, RWTag.R, BuilderFactory.GEORADIUS_WITH_PARAMS_RESULT, key,
                new ValueAndEncoder<>(params, new GeoRadiusParamsEncoder()));
    }

    @Override
    public void georadiusReadonlyWithExtParam(String key, double longitude, double latitude, double radius, GeoUnit unit) {
        GeoRadiusParam params = new GeoRadiusParam();
        DoubleEncoder encoder = new DoubleEncoder();
        params.of(encoder.encode(longitude))
                .of(encoder.encode(latitude))
                .of(encoder.encode(radius))
                .of(unit.raw);
        addCommand(Protocol.Command.GEORADIUS_RO, RWTag.R, BuilderFactory.GEORADIUS_WITH_PARAMS_RESULT, key,
                new ValueAndEncoder<>(params, new GeoRadiusParamsEncoder()));
    }

    /**
     * The member replaces the coordinates: member, then radius through a DoubleEncoder, then the
     * unit's raw form.
     */
    @Override
    public void georadiusByMember(byte[] key, byte[] member, double radius, GeoUnit unit) {
        addCommand(Protocol.Command.GEORADIUSBYMEMBER, RWTag.W, BuilderFactory.GEORADIUS_WITH_PARAMS_RESULT, key,
                new ValueAndEncoder<>(member, null),
                new ValueAndEncoder<>(radius, new DoubleEncoder()),
                new ValueAndEncoder<>(unit.raw, null));
    }

    @Override
    public void georadiusByMember(String key, String member, double radius, GeoUnit unit) {
        addCommand(Protocol.Command.GEORADIUSBYMEMBER, RWTag.W, BuilderFactory.GEORADIUS_WITH_PARAMS_RESULT, key,
                new ValueAndEncoder<String>(member, null),
                new ValueAndEncoder<>(radius, new DoubleEncoder()),
                new ValueAndEncoder<>(unit.raw, null));
    }

    /**
     * The member bytes go into the GeoRadiusParam unchanged, ahead of the encoded radius and the
     * unit.
     */
    @Override
    public void georadiusByMemberWithExtParam(byte[] key, byte[] member, double radius, GeoUnit unit) {
        GeoRadiusParam params = new GeoRadiusParam();
        params.of(member).of(new DoubleEncoder().encode(radius)).of(unit.raw);
        addCommand(Protocol.Command.GEORADIUSBYMEMBER, RWTag.W, BuilderFactory.GEORADIUS_WITH_PARAMS_RESULT, key
                , new ValueAndEncoder<>(params, new GeoRadiusParamsEncoder()));
    }

    /**
     * String member version of the method above; the member has to be turned into bytes before it
     * can be added.
     */
    @Override
    public void georadiusByMemberWithExtParam(String key, String member, double radius, GeoUnit unit) {
        GeoRadiusParam params = new GeoRadiusParam();
        // getBytes() with no argument uses the platform default charset. The member's bytes can
        // therefore vary between machines whose defaults differ.
        params.of(member.getBytes()).of(new DoubleEncoder().encode(radius)).of(unit.raw);
        addCommand(Protocol.Command.GEORADIUSBYMEMBER, RWTag.W, BuilderFactory.GEORADIUS_WITH_PARAMS_RESULT, key
                , new ValueAndEncoder<>(params, new GeoRadiusParamsEncoder()));
    }

    /**
     * Same arguments as georadiusByMember, but GEORADIUSBYMEMBER_RO with the R tag.
     */
    @Override
    public void georadiusByMemberReadonly(byte[] key, byte[] member, double radius, GeoUnit unit) {
        addCommand(Protocol.Command.GEORADIUSBYMEMBER_RO, RWTag.R, BuilderFactory.GEORADIUS_WITH_PARAMS_RESULT, key,
                new ValueAndEncoder<>(member, null),
                new ValueAndEncoder<>(radius, new DoubleEncoder()),
                new ValueAndEncoder<>(unit.raw, null));
    }

    @Override
    public void georadiusByMemberReadonly(String key, String member, double radius, GeoUnit unit) {
        addCommand(Protocol.Command.GEORADIUSBYMEMBER_RO, RWTag.R, BuilderFactory.GEORADIUS_WITH_PARAMS_RESULT, key,
                new ValueAndEncoder<String>(member, null),
                new ValueAndEncoder<>(radius, new DoubleEncoder()),
                new ValueAndEncoder<>(unit.raw, null));
    }

    /**
     * Read-only parameter-object form: member, encoded radius, then unit, sent with
     * GEORADIUSBYMEMBER_RO.
     */
    @Override
    public void georadiusByMemberReadonlyWithExtParam(byte[] key, byte[] member, double radius, GeoUnit unit) {
        GeoRadiusParam params = new GeoRadiusParam();
        params.of(member).of(new DoubleEncoder().encode(radius)).of(unit.raw);
        addCommand(Protocol.Command.GEORADIUSBYMEMBER_RO, RWTag.R, BuilderFactory.GEORADIUS_WITH_PARAMS_RESULT, key
                , new ValueAndEncoder<>(params, new GeoRadiusParamsEncoder()));
    }

    /**
     * String member form. getBytes() uses the platform default charset here, just as in the write
     * variant.
     */
    @Override
    public void georadiusByMemberReadonlyWithExtParam(String key, String member, double radius, GeoUnit unit) {
        GeoRadiusParam params = new GeoRadiusParam();
        params.of(member.getBytes()).of(new DoubleEncoder().encode(radius)).of(unit.raw);
        addCommand(Protocol.Command.GEORADIUSBYMEMBER_RO, RWTag.R, BuilderFactory.GEORADIUS_WITH_PARAMS_RESULT, key
                , new ValueAndEncoder<>(params, new GeoRadiusParamsEncoder()));
    }
}
