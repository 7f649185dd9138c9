package com.talrinor.r2m.client.util;

/**
 * Delegates to the Jedis JedisClusterCRC16. A generic key is hashed over the same bytes that
 * SafeEncoder.encode(Object) sends for it.
 */
public final class JedisClusterCRC16 {

    private JedisClusterCRC16() {
    }

    public static int getSlot(final String key) {
        return redis.clients.jedis.util.JedisClusterCRC16.getSlot(key);
    }

    public static int getSlot(final byte[] key) {
        return redis.clients.jedis.util.JedisClusterCRC16.getSlot(key);
    }

    public static int getSlot(final Object key) {
        return getSlot(SafeEncoder.encode(key));
    }
}
