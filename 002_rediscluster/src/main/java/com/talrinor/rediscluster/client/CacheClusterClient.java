/*
 * Declares the cache operations callers use, named after the Redis commands they issue, mostly in
 * both byte[] and String forms. Many reads come in pairs, one without a flag and one taking a
 * boolean flag; in AbstractCacheClusterClient the first calls the second with true. Writes, pops
 * and counters have no flag form. destroy() closes the underlying client and is the only lifecycle
 * call declared here.
 */
package com.talrinor.rediscluster.client;

import java.util.List;
import java.util.Map;
import java.util.Set;

import redis.clients.jedis.BinaryClient;

public interface CacheClusterClient {

	public String set(byte[] key, byte[] value);

	public String set(String key, String value);

	public byte[] get(byte[] key);

	/**
	 * The flag is passed unchanged to the delegate; in the shared abstract implementation the
	 * flag-less get above equals get(key, true).
	 */
	public byte[] get(byte[] key, boolean flag);

	public String get(String key);

	public String get(String key, boolean flag);

	public Boolean exists(byte[] key);

	public Boolean exists(byte[] key, boolean flag);

	public Boolean exists(String key);

	public Boolean exists(String key, boolean flag);

	public Long expire(byte[] key, int seconds);

	public Long expire(String key, int seconds);

	/**
	 * Takes any number of keys in one call and returns the delegate's Long, which in Redis is the
	 * number of keys removed.
	 */
	public Long del(byte[]... keys);

	public Long del(String... keys);

	public Long lpush(byte[] key, byte[]... string);

	public Long lpush(String key, String... string);

	public Long rpush(byte[] key, byte[]... string);

	public Long rpush(String key, String... string);

	public byte[] lpop(byte[] key);

	public String lpop(String key);

	public byte[] rpop(byte[] key);

	public String rpop(String key);

	/**
	 * Bounds are int for byte[] keys and long for String keys; lindex splits its index the same
	 * way.
	 */
	public List<byte[]> lrange(byte[] key, int start, int end);

	public List<byte[]> lrange(byte[] key, int start, int end, boolean flag);

	public List<String> lrange(String key, long start, long end);

	public List<String> lrange(String key, long start, long end, boolean flag);

	public Long llen(byte[] key);

	public Long llen(byte[] key, boolean flag);

	public Long llen(String key);

	public Long llen(String key, boolean flag);

	public byte[] lindex(byte[] key, int index);

	public byte[] lindex(byte[] key, int index, boolean flag);

	public String lindex(String key, long index);

	public String lindex(String key, long index, boolean flag);

	public Long hset(byte[] key, byte[] field, byte[] value);

	public Long hset(String key, String field, String value);

	public byte[] hget(byte[] key, byte[] field);

	public byte[] hget(byte[] key, byte[] field, boolean flag);

	public String hget(String key, String field);

	public String hget(String key, String field, boolean flag);

	public String hmset(byte[] key, Map<byte[], byte[]> hash);

	public String hmset(String key, Map<String, String> hash);

	public List<byte[]> hmget(byte[] key, byte[]... fields);

	/**
	 * Unlike the hmget above, the fields here are a plain array because the flag parameter follows
	 * them.
	 */
	public List<byte[]> hmget(byte[] key, byte[][] fields, boolean flag);

	public List<String> hmget(String key, String... fields);

	public List<String> hmget(String key, String[] fields, boolean flag);

	public Map<byte[], byte[]> hgetAll(byte[] key);

	public Map<byte[], byte[]> hgetAll(byte[] key, boolean flag);

	public Map<String, String> hgetAll(String key);

	public Map<String, String> hgetAll(String key, boolean flag);

	public Long hdel(byte[] key, byte[]... field);

	public Long hdel(String key, String... field);

	/**
	 * Declared to throw Exception, so callers must handle a failure while closing.
	 */
	public void destroy() throws Exception;

	public Long setnx(String key, String value);

	/**
	 * setex takes the expiry seconds between key and value, whereas expire takes key then seconds.
	 */
	public String setex(String key, int seconds, String value);

	public Long decrBy(String key, long integer);

	public Long decr(String key);

	public Long incrBy(String key, long integer);

	public Long incr(String key);

	public String type(String key);

	public String type(String key, boolean flag);

	public Long ttl(String key);

	public Long ttl(String key, boolean flag);

	public String getSet(String key, String value);

	public Long append(String key, String value);

	public String substr(String key, int start, int end);

	/**
	 * substr bounds are int, unlike the long bounds of the String lrange.
	 */
	public String substr(String key, int start, int end, boolean flag);

	public Long hsetnx(String key, String field, String value);

	public Long hincrBy(String key, String field, long value);

	public Boolean hexists(String key, String field);

	public Boolean hexists(String key, String field, boolean flag);

	public Long hlen(String key);

	public Long hlen(String key, boolean flag);

	public Set<String> hkeys(String key);

	public Set<String> hkeys(String key, boolean flag);

	public List<String> hvals(String key);

	public List<String> hvals(String key, boolean flag);

	/**
	 * ltrim, lset and lrem exist only in String form with no flag, so they always reach the
	 * delegate directly.
	 */
	public String ltrim(String key, long start, long end);

	public String lset(String key, long index, String value);

	public Long lrem(String key, long count, String value);

	public Long sadd(String key, String... member);

	public Set<String> smembers(String key);

	public Set<String> smembers(String key, boolean flag);

	public Long srem(String key, String... member);

	public String spop(String key);

	public Long scard(String key);

	public Long scard(String key, boolean flag);

	public Boolean sismember(String key, String member);

	public Boolean sismember(String key, String member, boolean flag);

	public String srandmember(String key);

	public String srandmember(String key, boolean flag);

	/**
	 * where is the Jedis BinaryClient.LIST_POSITION enum, which ties this interface to that Jedis
	 * type.
	 */
	public Long linsert(String key, BinaryClient.LIST_POSITION where, String pivot, String value);

	public Long lpushx(String key, String string);

	public Long rpushx(String key, String string);

}
