/*
 * Implements Spring's Cache on top of a cluster client. Each cache key is turned into a string,
 * prefixed with keyPrefix and encoded to bytes to form the Redis key, while values pass through
 * valueSerializer. keyPrefix is also the cache name and the scan pattern for clear, so it keeps
 * one cache's entries apart from another's. entryTimeout chooses between plain set and setex, and
 * null or -1 means no expiry. The no-arg and serializer-only constructors leave the client null,
 * so it must be set through setCacheClusterClient before any cache call.
 */
package com.talrinor.rediscluster.springcache;

import com.talrinor.r2m.client.jedis.Jedis;
import com.talrinor.r2m.client.jedis.JedisPool;
import com.talrinor.r2m.client.util.SafeEncoder;
import com.talrinor.rediscluster.client.CacheClusterClient;
import com.talrinor.rediscluster.iterator.R2mNodeKeysIterator;
import com.talrinor.rediscluster.serializer.Serializer;

import java.util.Iterator;

import org.springframework.cache.Cache;
import org.springframework.cache.support.SimpleValueWrapper;
import org.springframework.util.Assert;

import redis.clients.jedis.ScanParams;

/**
 * R2mSpringCache is a cache implementation of spring cache base on r2m client
 * Usage:
 * 
 * @Cacheable(value="cacheName",key="'$cacheKey'")
	List<Foo> getAllFromServiceWithCache() {//...}
	
	Comment:$cacheKey is suggested to use some irregular characters to avoid crash with other cacheKeys
 */
public class R2mSpringCache<T> implements Cache {
	private CacheClusterClient cacheClusterClient;
	private Serializer<T> valueSerializer;
	
	/************************SpringCache set-inject props**************************/
	//Spring set-inject props
	private Integer entryTimeout = -1;	
	/**
	 * Empty by default, in which case keys are stored unprefixed and clear matches every key on
	 * each master.
	 */
	private String keyPrefix = "";
	
	
	public R2mSpringCache(Serializer<T> serializer) {
		this.valueSerializer = serializer;
	}
	
	public R2mSpringCache() {
	}
	
	public R2mSpringCache(String keyPrefix, CacheClusterClient client, Serializer<T> serializer){
		// -1 marks entries as never expiring.
		this(keyPrefix, Integer.valueOf(-1), client, serializer);
	}
	
	public R2mSpringCache(String keyPrefix, Integer entryTimeout, CacheClusterClient client, Serializer<T> serializer) {
		Assert.notNull(client);
		Assert.notNull(keyPrefix);
		Assert.notNull(serializer);
		
		this.cacheClusterClient = client;
		this.keyPrefix = keyPrefix;
		this.entryTimeout = entryTimeout;
		this.valueSerializer = serializer;
	}
	
	
	/* (non-Javadoc)
	 * @see org.springframework.cache.Cache#getName()
	 */
	@Override
	public String getName() {
		return this.keyPrefix;
	}

	@Override
	public CacheClusterClient getNativeCache() {
		return this.cacheClusterClient;
	}

	@SuppressWarnings("unchecked")
	@Override
	public ValueWrapper get(Object key) {
		byte[] prefixKey = this.prefixKey(key);
		byte[] bVal = this.cacheClusterClient.get(prefixKey);
		// Returns null both when the key is missing and when the stored bytes deserialize to null,
		// so the caller sees both as a miss.
		if(bVal == null) return null;
		
		T val = this.valueSerializer.deserialize(bVal);
		return val != null ? new SimpleValueWrapper(val) : null;
	}
	
	@Override
	public void put(Object key, Object value) {
		// Null values are not cached, so a later get for this key still returns null.
		if(value == null)
			return;
		
		byte[] bVal = this.valueSerializer.serialize((T)value);
		byte[] prefixKey = this.prefixKey(key);
		// Example: with entryTimeout 60 the entry is written by setex and expires after 60
		// seconds; with null or -1 it is written by set without expiry.
		if(this.entryTimeout == null || this.entryTimeout == -1)
			this.cacheClusterClient.set(prefixKey, bVal);
		else
			this.cacheClusterClient.setex(prefixKey, this.entryTimeout, bVal);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <E> E get(Object key, Class<E> clazz) {
		byte[] prefixKey = this.prefixKey(key);
		byte[] bVal = this.cacheClusterClient.get(prefixKey);
		if(bVal == null) return null;
		
		T val = this.valueSerializer.deserialize(bVal);
		// clazz is not consulted; the deserialized value is cast unchecked, so a type mismatch
		// only fails where the caller uses the result.
		return (E)val;
	}
	
	@Override
	public ValueWrapper putIfAbsent(Object key, Object value) {
		byte[] bKey = this.prefixKey(key);
		byte[] bValue = this.valueSerializer.serialize((T)value);
		Object bVal = null;
		
		// The existence check and the write run in one Lua script, so no other write can land
		// between them. The script returns nil after writing, or the current stored value when the
		// key already exists.
		if(this.entryTimeout != null && this.entryTimeout != -1){
			String scriptPutIfAbsentWithTTL = "if redis.call('exists', KEYS[1]) == 0 then redis.call('setex', KEYS[1], ARGV[2], ARGV[1]);return nil;"
					+ "else return redis.call('get', KEYS[1]) end";
			// ARGV[1] is the serialized value and ARGV[2] the timeout in seconds as decimal text;
			// for example, entryTimeout 300 is sent as the bytes of "300".
			bVal = this.cacheClusterClient.eval(SafeEncoder.encode(scriptPutIfAbsentWithTTL), bKey, 
					new byte[][] {bValue, SafeEncoder.encode(String.valueOf(this.entryTimeout))});
		}else{
			String scriptPutIfAbsent = "if redis.call('exists', KEYS[1]) == 0 then redis.call('set', KEYS[1], ARGV[1]);return nil;"
								+ "else return redis.call('get', KEYS[1]) end";
			bVal = this.cacheClusterClient.eval(SafeEncoder.encode(scriptPutIfAbsent), bKey, new byte[][] {bValue});	
		}
		
		// A null result means this call wrote the value; otherwise the existing value is returned,
		// as Cache.putIfAbsent expects.
		if(bVal == null)
			return null;
		
		@SuppressWarnings("unchecked")
		T val = this.valueSerializer.deserialize((byte[])bVal);
		return val !=null ? new SimpleValueWrapper(val) : null;
	}

	@Override
	public void evict(Object key) {
		byte[] prefixKey = this.prefixKey(key);
		this.cacheClusterClient.del(prefixKey);
	}

	/**
	 * Deletes every key that starts with keyPrefix, scanning each master.
	 */
	@Override
	public void clear() {
		// Keys are spread across the masters, so each master is scanned on its own connection.
		for (JedisPool pool : this.cacheClusterClient.getConnectionHandler().getMasterNodes().values()) {
			// try-with-resources closes the Jedis handle after each node.
			try (Jedis jedis = pool.getResource()) {
				// The pattern is keyPrefix followed by *, and glob characters inside keyPrefix are
				// not escaped, so they match as wildcards too.
				Iterator<String> keys = new R2mNodeKeysIterator(jedis, new ScanParams().match(this.keyPrefix + "*"));
				while (keys.hasNext()) {
					// Per the Iterator contract, remove acts on the element last returned by next,
					// so next must come first.
					keys.next();
					keys.remove();
				}
			}
		}
	}
	
	private byte[] prefixKey(Object key){
		// String.valueOf turns a null key into "null"; e.g. prefix "users:" and key 42 give the
		// bytes of "users:42".
		return SafeEncoder.encode(this.keyPrefix.concat(String.valueOf(key)));
	}


	public CacheClusterClient getCacheClusterClient() {
		return cacheClusterClient;
	}

	public void setCacheClusterClient(CacheClusterClient cacheClusterClient) {
		this.cacheClusterClient = cacheClusterClient;
	}

	public String getKeyPrefix() {
		return keyPrefix;
	}

	public void setKeyPrefix(String keyPrefix) {
		// Entries written under the old prefix stay under it and are no longer reached by get,
		// evict or clear.
		this.keyPrefix = keyPrefix;
	}

	public Integer getEntryTimeout() {
		return entryTimeout;
	}

	public void setEntryTimeout(Integer entryTimeout) {
		// Applies only to later put and putIfAbsent calls; stored entries keep their existing TTL.
		this.entryTimeout = entryTimeout;
	}

	public Serializer<T> getValueSerializer() {
		return valueSerializer;
	}

	public void setValueSerializer(Serializer<T> valueSerializer) {
		this.valueSerializer = valueSerializer;
	}
	
}
