/*
 * Iterates the field/value pairs of one hash through HSCAN on the client and returns the raw
 * byte-array entries unchanged. remove deletes the field of the most recently returned entry with
 * HDEL, so it must follow a call to next.
 */
package com.talrinor.rediscluster.iterator;

import redis.clients.jedis.ScanParams;
import redis.clients.jedis.ScanResult;
import com.talrinor.rediscluster.client.CacheClusterClient;

import java.util.Map;

/**
 * 
 * <p>
 * 对hash的迭代。
 * </p>
 * 
 */
public class BinaryR2mHashKeysIterator extends
		AbstractJedisIterator<Map.Entry<byte[], byte[]>, Map.Entry<byte[], byte[]>> {

	// jedis底层调用
	private CacheClusterClient client;
	// 主体key值
	private byte[] key;

	/**
	 * <p>
	 * Creates a new instance of BinaryR2mHashKeysIterator.
	 * </p>
	 * 
	 * 
	 */
	public BinaryR2mHashKeysIterator(CacheClusterClient client, byte[] key,
			ScanParams scanParams) {
		super(scanParams);
		this.client = client;
		this.key = key;
	}

	/* (non-Javadoc)
	 * @see java.util.Iterator#next()
	 */
	@Override
	public Map.Entry<byte[], byte[]> next() {
		return getNext();
	}

	/* (non-Javadoc)
	 * @see com.talrinor.rediscluster.iterator.AbstractJedisIterator#remove()
	 */
	@Override
	public void remove() {
		client.hdel(key, currentItem.getKey());
	}

	/* (non-Javadoc)
	 * @see com.talrinor.rediscluster.iterator.AbstractJedisIterator#getScanData()
	 */
	@Override
	public ScanResult<Map.Entry<byte[], byte[]>> getScanData() {
		// Key and scan parameters are fixed at construction; only the cursor saved by the base
		// class advances between calls.
		return client.hscan(key, cursor, scanParams);
	}

}
