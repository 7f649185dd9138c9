/*
 * Walks the members of one set with SSCAN through the client and returns each member as raw bytes.
 * remove issues SREM for the member last returned by next, so the set on the server changes at
 * once.
 */
package com.talrinor.rediscluster.iterator;

import redis.clients.jedis.ScanParams;
import redis.clients.jedis.ScanResult;
import com.talrinor.rediscluster.client.CacheClusterClient;

/**
 * 
 * <p>
 * 实现对集合的迭代。
 * </p>
 */
public class BinaryR2mSetKeysIterator extends AbstractJedisIterator<byte[], byte[]> {
    // jedis底层调用接口
    private CacheClusterClient client;
    // 集合关键字
    private byte[] key;

    /**
     * <p>
     * Creates a new instance of BinaryR2mSetKeysIterator.
     * </p>
     * 
     * 
     */
    public BinaryR2mSetKeysIterator(CacheClusterClient client, byte[] key, ScanParams scanParams) {
        super(scanParams);
        this.client = client;
        this.key = key;
    }

    @Override
    public ScanResult<byte[]> getScanData() {
        // Each call continues from the cursor saved after the previous batch, with the same key
        // and parameters.
        return client.sscan(key, cursor, scanParams);
    }

    /* (non-Javadoc)
     * @see com.talrinor.rediscluster.iterator.AbstractJedisIterator#remove()
     */
    @Override
    public void remove() {
        // Requires a prior next, because currentItem is set only when getNext hands out an
        // element.
        client.srem(key, currentItem);
    }

    /* (non-Javadoc)
     * @see java.util.Iterator#next()
     */
    @Override
    public byte[] next() {
        return getNext();
    }

}
