/*
 * Iterates the members of one set with SSCAN. It takes the set key as a String and returns members
 * as Strings decoded by SafeEncoder. The raw bytes stay in currentItem, so remove passes the exact
 * member bytes to SREM.
 */
package com.talrinor.rediscluster.iterator;

import redis.clients.jedis.ScanParams;
import redis.clients.jedis.ScanResult;
import com.talrinor.r2m.client.util.SafeEncoder;
import com.talrinor.rediscluster.client.CacheClusterClient;

/**
 * 
 * <p>
 * 实现对集合的迭代。
 * </p>
 */
public class R2mSetKeysIterator extends AbstractJedisIterator<byte[], String> {

    // jedis底层调用接口
    private CacheClusterClient client;
    // 集合关键字
    private byte[] key;

    /** 
     * <p>
     * Creates a new instance of R2mSetKeysIterator.
     * </p>
     * 
     */
    public R2mSetKeysIterator(CacheClusterClient client, String key, ScanParams scanParams) {
        super(scanParams);
        this.client = client;
        // The key is encoded once here, so the conversion is not repeated on each scan or removal.
        this.key = SafeEncoder.encode(key);
    }

    @Override
    public ScanResult<byte[]> getScanData() {
        return client.sscan(key, cursor, scanParams);
    }

    /* (non-Javadoc)
     * @see com.talrinor.rediscluster.iterator.AbstractJedisIterator#remove()
     */
    @Override
    public void remove() {
        client.srem(key, currentItem);
    }

    /* (non-Javadoc)
     * @see java.util.Iterator#next()
     */
    @Override
    public String next() {
        byte[] result = getNext();
        // Conversion happens per element as it is handed out, not when a batch is fetched.
        return result == null ? null : SafeEncoder.encode(result);
    }

}
