/*
 * Implements the CacheClusterClient operations by forwarding each call to the
 * ActualCacheClusterClient that a subclass returns from getClient(). Writes and other mutating
 * commands forward directly with their arguments unchanged. Reads that have a flag-less form call
 * their own boolean-flag overload with DEFAULT_MASTER_FLAG, and only that overload reaches the
 * actual client, so a subclass that overrides a flag overload also changes the matching default
 * read. getClient() is called anew on each operation, so it must return a ready client before any
 * method here is used; a null return ends in a NullPointerException.
 */
package com.talrinor.rediscluster.client;

import java.util.List;
import java.util.Map;
import java.util.Set;

import redis.clients.jedis.BinaryClient;

public abstract class AbstractCacheClusterClient implements CacheClusterClient {

	/**
	 * Value passed as the flag by every method below that also has a flag overload; it is true, so
	 * get("k") becomes get("k", true) and then getClient().get("k", true). Being static, one value
	 * is shared by all instances.
	 */
	private static boolean DEFAULT_MASTER_FLAG = true; // 默认取master

	/**
	 * Supplies the delegate for every operation; it is fetched on each call rather than cached
	 * here, so whatever the subclass returns at call time is what receives the command.
	 */
	public abstract ActualCacheClusterClient getClient();

	@Override
	public String set(byte[] key, byte[] value) {
		return getClient().set(key, value);
	}

	@Override
	public String set(String key, String value) {
		return getClient().set(key, value);
	}

	@Override
	public byte[] get(byte[] key) {
		return get(key, DEFAULT_MASTER_FLAG);
	}

	@Override
	public String get(String key) {
		return get(key, DEFAULT_MASTER_FLAG);
	}

	@Override
	public Boolean exists(byte[] key) {
		return exists(key, DEFAULT_MASTER_FLAG);
	}

	@Override
	public Boolean exists(String key) {
		return exists(key, DEFAULT_MASTER_FLAG);
	}

	/**
	 * Seconds is forwarded unchanged; how a zero or negative value is treated is decided by the
	 * actual client.
	 */
	@Override
	public Long expire(byte[] key, int seconds) {
		return getClient().expire(key, seconds);
	}

	@Override
	public Long expire(String key, int seconds) {
		return getClient().expire(key, seconds);
	}

	/**
	 * Varargs keys reach the actual client as one array; an empty call passes a zero-length array,
	 * and its handling is decided there.
	 */
	@Override
	public Long del(byte[]... keys) {
		return getClient().del(keys);
	}

	@Override
	public Long del(String... keys) {
		return getClient().del(keys);
	}

	/**
	 * Both push forms hand the whole value array to the delegate in one call, not one call per
	 * value.
	 */
	@Override
	public Long lpush(byte[] key, byte[]... string) {
		return getClient().lpush(key, string);
	}

	@Override
	public Long lpush(String key, String... string) {
		return getClient().lpush(key, string);
	}

	@Override
	public Long rpush(byte[] key, byte[]... string) {
		return getClient().rpush(key, string);
	}

	@Override
	public Long rpush(String key, String... string) {
		return getClient().rpush(key, string);
	}

	@Override
	public byte[] lpop(byte[] key) {
		return getClient().lpop(key);
	}

	@Override
	public String lpop(String key) {
		return getClient().lpop(key);
	}

	@Override
	public byte[] rpop(byte[] key) {
		return getClient().rpop(key);
	}

	@Override
	public String rpop(String key) {
		return getClient().rpop(key);
	}

	/**
	 * The byte[] form takes int bounds while the String form takes long, matching the flag
	 * overloads they call; lrange(key, 0, -1) becomes lrange(key, 0, -1, true).
	 */
	@Override
	public List<byte[]> lrange(byte[] key, int start, int end) {
		return lrange(key, start, end, DEFAULT_MASTER_FLAG);
	}

	@Override
	public List<String> lrange(String key, long start, long end) {
		return lrange(key, start, end, DEFAULT_MASTER_FLAG);
	}

	@Override
	public Long llen(byte[] key) {
		return llen(key, DEFAULT_MASTER_FLAG);
	}

	@Override
	public Long llen(String key) {
		return llen(key, DEFAULT_MASTER_FLAG);
	}

	@Override
	public byte[] lindex(byte[] key, int index) {
		return lindex(key, index, DEFAULT_MASTER_FLAG);
	}

	@Override
	public String lindex(String key, long index) {
		return lindex(key, index, DEFAULT_MASTER_FLAG);
	}

	@Override
	public Long hset(byte[] key, byte[] field, byte[] value) {
		return getClient().hset(key, field, value);
	}

	@Override
	public Long hset(String key, String field, String value) {
		return getClient().hset(key, field, value);
	}

	@Override
	public byte[] hget(byte[] key, byte[] field) {
		return hget(key, field, DEFAULT_MASTER_FLAG);
	}

	@Override
	public String hget(String key, String field) {
		return hget(key, field, DEFAULT_MASTER_FLAG);
	}

	@Override
	public String hmset(byte[] key, Map<byte[], byte[]> hash) {
		return getClient().hmset(key, hash);
	}

	@Override
	public String hmset(String key, Map<String, String> hash) {
		return getClient().hmset(key, hash);
	}

	@Override
	public List<byte[]> hmget(byte[] key, byte[]... fields) {
		return hmget(key, fields, DEFAULT_MASTER_FLAG);
	}

	/**
	 * The varargs fields arrive as an array, so hmget("h", "a", "b") calls hmget("h", new
	 * String[]{"a", "b"}, true); the flag overload cannot itself be varargs because the boolean
	 * follows the fields.
	 */
	@Override
	public List<String> hmget(String key, String... fields) {
		return hmget(key, fields, DEFAULT_MASTER_FLAG);
	}

	@Override
	public Map<byte[], byte[]> hgetAll(byte[] key) {
		return hgetAll(key, DEFAULT_MASTER_FLAG);
	}

	@Override
	public Map<String, String> hgetAll(String key) {
		return hgetAll(key, DEFAULT_MASTER_FLAG);
	}

	@Override
	public Long hdel(byte[] key, byte[]... field) {
		return getClient().hdel(key, field);
	}

	@Override
	public Long hdel(String key, String... field) {
		return getClient().hdel(key, field);
	}

	/**
	 * Closes the delegate; the catch rethrows the same Throwable, so a failure in close() reaches
	 * the caller as it was thrown.
	 */
	@Override
	public void destroy() throws Exception {
		try {
			getClient().close();
		} catch (Throwable e) {
			throw e;
		}
	}

	/**
	 * The conditional-set and counter commands from here to incr have no flag form and always go
	 * straight to the delegate.
	 */
	@Override
	public Long setnx(String key, String value) {
		return getClient().setnx(key, value);
	}

	@Override
	public String setex(String key, int seconds, String value) {
		return getClient().setex(key, seconds, value);
	}

	@Override
	public Long decrBy(String key, long integer) {
		return getClient().decrBy(key, integer);
	}

	@Override
	public Long decr(String key) {
		return getClient().decr(key);
	}

	@Override
	public Long incrBy(String key, long integer) {
		return getClient().incrBy(key, integer);
	}

	@Override
	public Long incr(String key) {
		return getClient().incr(key);
	}

	/**
	 * type and ttl route through their flag overloads like the other reads, while getSet and
	 * append below forward directly.
	 */
	@Override
	public String type(String key) {
		return type(key, DEFAULT_MASTER_FLAG);
	}

	@Override
	public Long ttl(String key) {
		return ttl(key, DEFAULT_MASTER_FLAG);
	}

	@Override
	public String getSet(String key, String value) {
		return getClient().getSet(key, value);
	}

	@Override
	public Long append(String key, String value) {
		return getClient().append(key, value);
	}

	@Override
	public String substr(String key, int start, int end) {
		return substr(key, start, end, DEFAULT_MASTER_FLAG);
	}

	@Override
	public Long hsetnx(String key, String field, String value) {
		return getClient().hsetnx(key, field, value);
	}

	@Override
	public Long hincrBy(String key, String field, long value) {
		return getClient().hincrBy(key, field, value);
	}

	@Override
	public Boolean hexists(String key, String field) {
		return hexists(key, field, DEFAULT_MASTER_FLAG);
	}

	@Override
	public Long hlen(String key) {
		return hlen(key, DEFAULT_MASTER_FLAG);
	}

	@Override
	public Set<String> hkeys(String key) {
		return hkeys(key, DEFAULT_MASTER_FLAG);
	}

	@Override
	public List<String> hvals(String key) {
		return hvals(key, DEFAULT_MASTER_FLAG);
	}

	@Override
	public String ltrim(String key, long start, long end) {
		return getClient().ltrim(key, start, end);
	}

	@Override
	public String lset(String key, long index, String value) {
		return getClient().lset(key, index, value);
	}

	@Override
	public Long lrem(String key, long count, String value) {
		return getClient().lrem(key, count, value);
	}

	/**
	 * sadd, srem and spop forward directly, whereas smembers, scard, sismember and srandmember
	 * pass through their flag overloads with the default flag.
	 */
	@Override
	public Long sadd(String key, String... member) {
		return getClient().sadd(key, member);
	}

	@Override
	public Set<String> smembers(String key) {
		return smembers(key, DEFAULT_MASTER_FLAG);
	}

	@Override
	public Long srem(String key, String... member) {
		return getClient().srem(key, member);
	}

	@Override
	public String spop(String key) {
		return getClient().spop(key);
	}

	@Override
	public Long scard(String key) {
		return scard(key, DEFAULT_MASTER_FLAG);
	}

	@Override
	public Boolean sismember(String key, String member) {
		return sismember(key, member, DEFAULT_MASTER_FLAG);
	}

	@Override
	public String srandmember(String key) {
		return srandmember(key, DEFAULT_MASTER_FLAG);
	}

	/**
	 * The insert position is the Jedis BinaryClient.LIST_POSITION enum, handed through as given.
	 */
	@Override
	public Long linsert(String key, BinaryClient.LIST_POSITION where, String pivot, String value) {
		return getClient().linsert(key, where, pivot, value);
	}

	@Override
	public Long lpushx(String key, String string) {
		return getClient().lpushx(key, string);
	}

	@Override
	public Long rpushx(String key, String string) {
		return getClient().rpushx(key, string);
	}

	/**
	 * From here on come the flag overloads: each forwards key, arguments and flag to the delegate
	 * without inspecting the flag, so what the flag selects is decided entirely by
	 * ActualCacheClusterClient.
	 */
	@Override
	public byte[] get(byte[] key, boolean flag) {
		return getClient().get(key, flag);
	}

	@Override
	public String get(String key, boolean flag) {
		return getClient().get(key, flag);
	}

	@Override
	public Boolean exists(byte[] key, boolean flag) {
		return getClient().exists(key, flag);
	}

	@Override
	public Boolean exists(String key, boolean flag) {
		return getClient().exists(key, flag);
	}

	@Override
	public List<byte[]> lrange(byte[] key, int start, int end, boolean flag) {
		return getClient().lrange(key, start, end, flag);
	}

	@Override
	public List<String> lrange(String key, long start, long end, boolean flag) {
		return getClient().lrange(key, start, end, flag);
	}

	@Override
	public Long llen(byte[] key, boolean flag) {
		return getClient().llen(key, flag);
	}

	@Override
	public Long llen(String key, boolean flag) {
		return getClient().llen(key, flag);
	}

	@Override
	public byte[] lindex(byte[] key, int index, boolean flag) {
		return getClient().lindex(key, index, flag);
	}

	@Override
	public String lindex(String key, long index, boolean flag) {
		return getClient().lindex(key, index, flag);
	}

	@Override
	public byte[] hget(byte[] key, byte[] field, boolean flag) {
		return getClient().hget(key, field, flag);
	}

	@Override
	public String hget(String key, String field, boolean flag) {
		return getClient().hget(key, field, flag);
	}

	/**
	 * fields is a plain array here, not varargs, so direct callers build it themselves, e.g.
	 * hmget(key, new byte[][]{f1, f2}, false).
	 */
	@Override
	public List<byte[]> hmget(byte[] key, byte[][] fields, boolean flag) {
		return getClient().hmget(key, fields, flag);
	}

	@Override
	public List<String> hmget(String key, String[] fields, boolean flag) {
		return getClient().hmget(key, fields, flag);
	}

	@Override
	public Map<byte[], byte[]> hgetAll(byte[] key, boolean flag) {
		return getClient().hgetAll(key, flag);
	}

	@Override
	public Map<String, String> hgetAll(String key, boolean flag) {
		return getClient().hgetAll(key, flag);
	}

	@Override
	public String type(String key, boolean flag) {
		return getClient().type(key, flag);
	}

	@Override
	public Long ttl(String key, boolean flag) {
		return getClient().ttl(key, flag);
	}

	@Override
	public String substr(String key, int start, int end, boolean flag) {
		return getClient().substr(key, start, end, flag);
	}

	@Override
	public Boolean hexists(String key, String field, boolean flag) {
		return getClient().hexists(key, field, flag);
	}

	@Override
	public Long hlen(String key, boolean flag) {
		return getClient().hlen(key, flag);
	}

	@Override
	public Set<String> hkeys(String key, boolean flag) {
		return getClient().hkeys(key, flag);
	}

	@Override
	public List<String> hvals(String key, boolean flag) {
		return getClient().hvals(key, flag);
	}

	@Override
	public Set<String> smembers(String key, boolean flag) {
		return getClient().smembers(key, flag);
	}

	@Override
	public Long scard(String key, boolean flag) {
		return getClient().scard(key, flag);
	}

	@Override
	public Boolean sismember(String key, String member, boolean flag) {
		return getClient().sismember(key, member, flag);
	}

	/**
	 * Last flag overload; like the rest it adds no logic, so a null result or exception from the
	 * delegate reaches the caller unchanged.
	 */
	@Override
	public String srandmember(String key, boolean flag) {
		return getClient().srandmember(key, flag);
	}

}
