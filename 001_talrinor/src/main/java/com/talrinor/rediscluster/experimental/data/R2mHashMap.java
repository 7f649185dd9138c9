/*
 * Exposes one redis hash, named by bHashKey, as a ConcurrentMap that keeps no entries locally. Map
 * operations serialize Java keys and values to bytes with the configured serializers, send a hash
 * command or a Lua script through the cluster client, and deserialize the reply. Bulk views such
 * as keySet, values and entrySet are detached snapshots built from one server reply. Compound
 * operations run as single eval scripts, so the read and the write happen in one server step.
 * Iteration walks the hash with HSCAN one cursor step at a time, and removal through the iterator
 * deletes the field on the server.
 */
package com.talrinor.rediscluster.experimental.data;

import redis.clients.jedis.ScanParams;
import redis.clients.jedis.ScanResult;
import com.talrinor.r2m.client.util.SafeEncoder;
import com.talrinor.rediscluster.client.CacheClusterClient;
import com.talrinor.rediscluster.serializer.RedisEntrySerializer;
import com.talrinor.rediscluster.serializer.RedisStringSerializer;
import com.talrinor.rediscluster.serializer.Serializer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

/**
 * Concurrent map backed by a redis hash.
 * <p>
 * This implementation is very time and resource consuming.
 *
 * @param <K> the type of keys maintained by this map
 * @param <V> the type of mapped values
 */
public class R2mHashMap<K, V> implements ConcurrentMap<K, V>, Serializable, Iterable<Map.Entry<K, V>> {
    
    private static final long serialVersionUID = -2018734098390451007L;
    
    /**
     * Map operations go through this client; it is set once in the constructor.
     */
    protected final CacheClusterClient cacheClusterClient;
    
    /**
     * Raw bytes of the redis key that names the hash; every command and script receives it as the
     * key argument, and getKey decodes it back to a string.
     */
    protected byte[] bHashKey;

    /**
     * Fields and values are matched on the server by their serialized bytes, so two objects that
     * serialize alike address the same field.
     */
    private Serializer<K> keySerializer;
    private Serializer<V> valueSerializer;

    /**
     * Built from the same two serializers; the iterator uses it to turn raw scan entries into
     * typed entries.
     */
    private final RedisEntrySerializer<K, V> entrySerializer;
    
    /**
     * Initialize hash map by redis client, hash map key and default serializer(redis string serializer)
     * @param cacheClusterClient redis client
     * @param hashKey hash key
     */
    public R2mHashMap(final CacheClusterClient cacheClusterClient, final String hashKey) {
        // Keys and values both default to the string serializer.
        this(cacheClusterClient, hashKey, new RedisStringSerializer(), new RedisStringSerializer());
    }

    /**
     * Initialize hash map by redis client, hash map key, default key serializer(redis string serializer) and values serializer
     *
     * @param cacheClusterClient redis client
     * @param hashKey hash key
     * @param valueSerializer value serializer
     */
    public R2mHashMap(final CacheClusterClient cacheClusterClient, final String hashKey, final Serializer<Object> valueSerializer) {
        this(cacheClusterClient, hashKey, new RedisStringSerializer(), valueSerializer);
    }

    /**
     * Initialize hash map by redis client, hash map key, keys serializer and values serializer
     * @param cacheClusterClient redis client
     * @param hashKey hash key
     * @param keySerializer key serializer
     * @param valueSerializer value serializer
     */
    public R2mHashMap(final CacheClusterClient cacheClusterClient, final String hashKey, final Serializer<Object> keySerializer, final Serializer<Object> valueSerializer) {
        this.cacheClusterClient = cacheClusterClient;
        bHashKey = SafeEncoder.encode(hashKey);

        // Unchecked casts narrow Serializer<Object> to K and V, so a mismatched serializer fails
        // only when it is first used.
        this.keySerializer = (Serializer<K>)keySerializer;
        this.valueSerializer = (Serializer<V>)valueSerializer;

        entrySerializer = new RedisEntrySerializer<K, V>(this.keySerializer, this.valueSerializer);
    }

    /**
     * Get hash map hash key
     * @return hash key
     */
    public String getKey() {
        return SafeEncoder.encode(bHashKey);
    }

    /** {@inheritDoc} **/
    public int size() {
        // HLEN counts fields on the server, and a hash that does not exist counts as zero;
        // intValue narrows the Long reply.
        return cacheClusterClient.hlen(bHashKey).intValue();
    }

    /** {@inheritDoc} **/
    public boolean isEmpty() {
        // Unboxes the Long from HLEN to compare it with zero.
        return cacheClusterClient.hlen(bHashKey) == 0;
    }

    /** {@inheritDoc} **/
    @SuppressWarnings("unchecked")
    public boolean containsKey(Object key) {
        byte[] bKey = keySerializer.serialize((K) key);
        return cacheClusterClient.hexists(bHashKey, bKey);
    }

    /** {@inheritDoc} **/
    @SuppressWarnings("unchecked")
    public boolean containsValue(Object value) {
        // The value is compared inside Lua against the stored bytes, so the hash's values are
        // scanned on the server instead of being transferred.
        byte[] bValue = valueSerializer.serialize((V)value);

        // script to verify if value exists in hash map
        final String scriptContainsValue = "" +
                "local s = redis.call('hvals', KEYS[1]);" +
                "for i = 0, table.getn(s), 1 do " +
                    "if ARGV[1] == s[i] then " +
                        "return 1 " +
                    "end " +
                "end;" +
                "return 0";
        // give result on script value search: 0 - absent, 1 - present
        return (Long)cacheClusterClient.eval(SafeEncoder.encode(scriptContainsValue), bHashKey, new byte[][]{bValue}) == 1;
    }

    /** {@inheritDoc} **/
    @SuppressWarnings("unchecked")
    public V get(Object key) {
        byte[] bKey = keySerializer.serialize((K)key);
        // HGET yields null for a missing field or hash, and that null is passed straight to the
        // value serializer.
        final byte[] bRes = cacheClusterClient.hget(bHashKey, bKey);
        return valueSerializer.deserialize(bRes);
    }

    /** {@inheritDoc} **/
    public V put(K key, V value) {
        byte[] bKey = keySerializer.serialize(key);
        byte[] bValue = valueSerializer.serialize(value);

        // atomic script
        final String scriptPut = "local v = redis.call('hget', KEYS[1], ARGV[1]); redis.call('hset', KEYS[1], ARGV[1], ARGV[2]); return v";

        // HGET runs before HSET overwrites the field, so the previous value is returned; for a new
        // field the nil reply arrives as null.
        byte[] bRes = (byte[])cacheClusterClient.eval(SafeEncoder.encode(scriptPut), bHashKey, new byte[][]{bKey, bValue});

        return valueSerializer.deserialize(bRes);
    }

    /** {@inheritDoc} **/
    @SuppressWarnings("unchecked")
    public V remove(Object key) {
        byte[] bKey = keySerializer.serialize((K)key);

        // atomic script
        final String scriptRemove = "local v = redis.call('hget', KEYS[1], ARGV[1]); redis.call('hdel', KEYS[1], ARGV[1]); return v";

        // The old value is read before HDEL so it can be returned; a missing field gives a null
        // reply and nothing is deleted.
        byte[] bRes = (byte[])cacheClusterClient.eval(SafeEncoder.encode(scriptRemove), bHashKey, new byte[][]{bKey});

        return valueSerializer.deserialize(bRes);
    }

    /** {@inheritDoc} **/
    public void putAll(Map<? extends K, ? extends V> m) {
        // HMSET needs at least one field-value pair, so an empty map returns without a server
        // call.
        if (m.size() == 0) {
            return;
        }

        // serialize map entries to raw bytes
        final Map<byte[], byte[]> hash = serializeMap(m);

        // One HMSET writes all pairs; existing fields are overwritten and other fields are left
        // untouched.
        cacheClusterClient.hmset(bHashKey, hash);
    }

    /** Serialize keys and values of the given map. */
    private Map<byte[], byte[]> serializeMap(Map<? extends K, ? extends V> m) {
        // byte[] keys hash by identity, so two keys that serialize to equal bytes stay as separate
        // entries here, and the server keeps whichever is written last.
        final Map<byte[], byte[]> hash = new HashMap<byte[], byte[]>(m.size());

        for (final Map.Entry<? extends K, ? extends V> entry : m.entrySet()) {
            hash.put(keySerializer.serialize(entry.getKey()),
                    valueSerializer.serialize(entry.getValue()));
        }

        return hash;
    }

    /** {@inheritDoc} **/
    public void clear() {
        cacheClusterClient.del(bHashKey);
    }

    /** {@inheritDoc} **/
    public Set<K> keySet() {
        // Fresh local set; adding to or removing from it does not touch redis.
        Set<K> res = new HashSet<K>();

        Set<byte[]> bKeys = cacheClusterClient.hkeys(bHashKey);

        K key;
        for (final byte[] bKey : bKeys) {
            key = keySerializer.deserialize(bKey);
            res.add(key);
        }
        return res;
    }

    /** {@inheritDoc} **/
    public Collection<V> values() {
        Collection<V> res = new ArrayList<V>();

        // HVALS returns every value in one reply; the ArrayList keeps duplicate values.
        final Collection<byte[]> bRes = cacheClusterClient.hvals(bHashKey);

        V val;
        for (final byte[] bValue : bRes) {
            val = valueSerializer.deserialize(bValue);
            res.add(val);
        }

        return res;
    }

    /** {@inheritDoc} **/
    public Set<Map.Entry<K, V>> entrySet() {
        Set<Map.Entry<K, V>> res = new HashSet<Map.Entry<K, V>>();

        // HGETALL fetches the whole hash in one reply.
        final Map<byte[], byte[]> bRes = cacheClusterClient.hgetAll(bHashKey);

        K key;
        V val;
        Map.Entry<K, V> e;
        for (final byte[] byteKey : bRes.keySet()) {
            key = keySerializer.deserialize(byteKey);
            val = valueSerializer.deserialize(bRes.get(byteKey));
            // Deduplication in the result set depends on how RedisEntry defines equality.
            e = new RedisEntry<K, V>(key, val);
            res.add(e);
        }

        return res;
    }

    /** {@inheritDoc} **/
    public V putIfAbsent(K key, V value) {
        byte[] bKey = keySerializer.serialize(key);
        byte[] bValue = valueSerializer.serialize(value);

        // atomic script
        final String scriptPutIfAbsent = "" +
                "if redis.call('hexists', KEYS[1], ARGV[1]) == 0 then " +
                        "local v = redis.call('hget', KEYS[1], ARGV[1]);" +
                        "redis.call('hset', KEYS[1], ARGV[1], ARGV[2]); " +
                        "return v " +
                "else " +
                    "return redis.call('hget', KEYS[1], ARGV[1]) " +
                "end";

        byte[] bRes = (byte[])cacheClusterClient.eval(SafeEncoder.encode(scriptPutIfAbsent), bHashKey, new byte[][]{bKey, bValue});

        return valueSerializer.deserialize(bRes);
    }

    /** {@inheritDoc} **/
    @SuppressWarnings("unchecked")
    public boolean remove(Object key, Object value) {
        byte[] bKey = keySerializer.serialize((K)key);
        byte[] bValue = valueSerializer.serialize((V)value);

        // atomic script
        final String scriptRemove = "" +
                "if redis.call('hget', KEYS[1], ARGV[1]) == ARGV[2] then " +
                    "return redis.call('hdel', KEYS[1], ARGV[1]) " +
                "else " +
                    "return 0 " +
                "end";

        return (Long)cacheClusterClient.eval(SafeEncoder.encode(scriptRemove), bHashKey, new byte[][]{bKey, bValue}) == 1;
    }

    /** {@inheritDoc} **/
    public boolean replace(K key, V oldValue, V newValue) {
        byte[] bKey = keySerializer.serialize(key);
        byte[] bOldValue = valueSerializer.serialize(oldValue);
        byte[] bNewValue = valueSerializer.serialize(newValue);

        // atomic script
        final String scriptReplace = "" +
                "if redis.call('hget', KEYS[1], ARGV[1]) == ARGV[2] then " +
                    "redis.call('hset', KEYS[1], ARGV[1], ARGV[3]); " +
                    "return 1; " +
                "else " +
                    "return 0; " +
                "end";

        return (Long)cacheClusterClient.eval(SafeEncoder.encode(scriptReplace), bHashKey, new byte[][]{bKey, bOldValue, bNewValue}) == 1;
    }

    /** {@inheritDoc} **/
    public V replace(K key, V value) {
        byte[] bKey = keySerializer.serialize(key);
        byte[] bValue = valueSerializer.serialize(value);

        // atomic script
        final String scriptReplace = "" +
                "if redis.call('hexists', KEYS[1], ARGV[1]) == 1 then " +
                    "local v = redis.call('hget', KEYS[1], ARGV[1]); " +
                    "redis.call('hset', KEYS[1], ARGV[1], ARGV[2]); " +
                    "return v; " +
                "else " +
                    "return nil; " +
                "end";

        final byte[] bVal = (byte[])cacheClusterClient.eval(SafeEncoder.encode(scriptReplace), bHashKey, new byte[][]{bKey, bValue});

        return valueSerializer.deserialize(bVal);
    }

    /**
     * Get iterator through hash map entries set
     *
     * @return iterator
     *
     * @see java.lang.Iterable#iterator()
     */
    @Override
    public Iterator<Map.Entry<K, V>> iterator() {
        return new Iterator<Map.Entry<K, V>>() {

            /** internal iterator */
            private Iterator<Map.Entry<byte[], byte[]>> iter;

            /** internal iterator position */
            private long iterPos = 0;

            /** flag to identify if remove was called */
            private boolean removeExecuted;

            /** current entry */
            private Map.Entry<K, V> value;

            @Override
            public boolean hasNext() {
                // a scan batch may be empty while the cursor is not finished yet
                while (iter == null || (!iter.hasNext() && iterPos != 0)) {
                    // The loop runs on the first call and whenever the current batch is used up
                    // while the cursor is nonzero. Example: a scan returns cursor 17 with an empty
                    // batch, so it scans again from 17; once a reply carries cursor 0, the loop
                    // stops and the answer comes from that last batch.
                    ScanParams params = new ScanParams();
                    // COUNT 1 is only a hint for about one element per round trip, which keeps
                    // batches small but costs one call per step.
                    params.count(1);
                    ScanResult<Map.Entry<byte[], byte[]>> res = cacheClusterClient.hscan(bHashKey, SafeEncoder.encode(iterPos + ""), params);
                    iter = res.getResult().iterator();
                    // cursor for the next scan
                    iterPos = Integer.valueOf(res.getCursor());
                }
                return iter.hasNext();
            }

            @Override
            public Map.Entry<K, V> next() {
                // next relies on hasNext to load a fresh batch before taking an element from it.
                if (!hasNext()) {
                    throw new NoSuchElementException("No such element at index");
                }

                // inner iterator may not be null here
                value = entrySerializer.deserializeEntry(iter.next());
                // A new current entry makes remove allowed again.
                removeExecuted = false;
                return value;
            }

            @Override
            public void remove() {
                if (removeExecuted) {
                    throw new IllegalStateException("Element been already deleted");
                }

                // Drops the entry from the local batch, then deletes the field on the server
                // through the outer remove, which serializes the deserialized key again.
                iter.remove();
                R2mHashMap.this.remove(value.getKey());
                removeExecuted = true;
            }
        };
    }

}
