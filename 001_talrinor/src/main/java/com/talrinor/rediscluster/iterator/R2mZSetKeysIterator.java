/*
 * Walks the members of one sorted set with ZSCAN and returns each member with its score as a
 * Tuple. The two constructors take the key either as bytes or as a String encoded by SafeEncoder,
 * and both leave the same state. remove calls ZREM with the binary element of the last returned
 * tuple, so the score plays no part in deletion.
 */
package com.talrinor.rediscluster.iterator;

import redis.clients.jedis.ScanParams;
import redis.clients.jedis.ScanResult;
import redis.clients.jedis.Tuple;
import com.talrinor.r2m.client.util.SafeEncoder;
import com.talrinor.rediscluster.client.CacheClusterClient;

/**
 * 
 * <p>
 * zset的key的迭代。
 * </p>
 * 
 */
public class R2mZSetKeysIterator extends AbstractJedisIterator<Tuple, Tuple> {
	// 底层jedis调用接口
	private CacheClusterClient client;
	// 主体key
	private byte[] key;

	/**
	 *
	 * <p>
	 * zset的构造器。
	 * </p>
	 * 
	 * @param client
	 * @param key
	 * @param scanParams
	 */
	public R2mZSetKeysIterator(CacheClusterClient client, byte[] key, ScanParams scanParams) {
		super(scanParams);
		this.client = client;
		this.key = key;
	}

	public R2mZSetKeysIterator(CacheClusterClient client, String key, ScanParams scanParams) {
		super(scanParams);
		this.client = client;
		this.key = SafeEncoder.encode(key);
	}

	/* (non-Javadoc)
	 * @see com.talrinor.rediscluster.iterator.AbstractJedisIterator#getScanData()
	 */
	@Override
	public ScanResult<Tuple> getScanData() {
		return client.zscan(key, cursor, scanParams);
	}

	/* (non-Javadoc)
	 * @see com.talrinor.rediscluster.iterator.AbstractJedisIterator#remove()
	 */
	@Override
	public void remove() {
		// Requires a prior next, because currentItem is set only when getNext hands out an
		// element.
		client.zrem(key, currentItem.getBinaryElement());

	}

	/* (non-Javadoc)
	 * @see java.util.Iterator#next()
	 */
	@Override
	public Tuple next() {
		return getNext();
	}

}
