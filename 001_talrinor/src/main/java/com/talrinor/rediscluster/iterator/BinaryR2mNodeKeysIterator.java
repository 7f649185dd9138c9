package com.talrinor.rediscluster.iterator;

import com.talrinor.r2m.client.jedis.Jedis;
import redis.clients.jedis.ScanParams;
import redis.clients.jedis.ScanResult;

/**
 * 
 * <p>
 * 全key的迭代器
 * </p>
 * 
 */
public class BinaryR2mNodeKeysIterator extends AbstractJedisIterator<byte[], byte[]> {

	// 单jedis连接
	protected Jedis jedis;

	/**
	 * <p>
	 * Creates a new instance of BinaryR2mNodeKeysIterator.
	 * </p>
	 * 
	 * 
	 */
	public BinaryR2mNodeKeysIterator(Jedis jedis, ScanParams scanParams) {
		super(scanParams);
		this.jedis = jedis;
	}

	/* (non-Javadoc)
	 * @see java.util.Iterator#next()
	 */
	@Override
	public byte[] next() {
		// Returns the raw key bytes as scanned, without decoding.
		return getNext();
	}

	/* (non-Javadoc)
	 * @see com.talrinor.rediscluster.iterator.AbstractJedisIterator#remove()
	 */
	@Override
	public void remove() {
		// Deletes the whole key last returned by next(), using this same connection.
		jedis.del(currentItem);
	}

	/* (non-Javadoc)
	 * @see com.talrinor.rediscluster.iterator.AbstractJedisIterator#getScanData()
	 */
	@Override
	public ScanResult<byte[]> getScanData() {
		// SCAN runs on this one connection, so only keys held by that node are visited.
		return jedis.scan(cursor, scanParams);
	}

}
