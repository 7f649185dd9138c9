/*
 * Walks the keyspace of a single Jedis connection with SCAN, honouring the given ScanParams such
 * as a MATCH pattern. Each key is returned as a String converted by SafeEncoder. Only the node
 * behind that one connection is scanned. remove deletes the last returned key with DEL, using its
 * raw bytes.
 */
package com.talrinor.rediscluster.iterator;

import com.talrinor.r2m.client.jedis.Jedis;
import redis.clients.jedis.ScanParams;
import redis.clients.jedis.ScanResult;
import com.talrinor.r2m.client.util.SafeEncoder;

/**
 * 
 * <p>
 * 所有全key按模式扫描的返回结果迭代。
 * </p>
 * 
 */
public class R2mNodeKeysIterator extends AbstractJedisIterator<byte[], String> {

    // 单jedis的连接
    protected Jedis jedis;

    /** 
     * 
     * <p>
     * Creates a new instance of R2mNodeKeysIterator.
     * </p>
     * 
     */
    public R2mNodeKeysIterator(Jedis jedis, ScanParams scanParams) {
        super(scanParams);
        this.jedis = jedis;
    }

    /* (non-Javadoc)
     * @see java.util.Iterator#next()
     */
    @Override
    public String next() {
        byte[] result = getNext();
        return result == null ? null : SafeEncoder.encode(result);
    }

    /* (non-Javadoc)
     * @see com.talrinor.rediscluster.iterator.AbstractJedisIterator#remove()
     */
    @Override
    public void remove() {
        jedis.del(currentItem);
    }

    /* (non-Javadoc)
     * @see com.talrinor.rediscluster.iterator.AbstractJedisIterator#getScanData()
     */
    @Override
    public ScanResult<byte[]> getScanData() {
        // The cursor saved by the base class keeps successive calls moving through the keyspace
        // instead of restarting at the beginning.
        return jedis.scan(cursor, scanParams);
    }

}
