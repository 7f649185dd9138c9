/*
 * Iterates one hash via HSCAN like the binary variant, but takes the hash key as a String and
 * converts each fetched field and value to Strings through SafeEncoder. The queue and currentItem
 * still hold the raw byte entries, so remove passes the original field bytes to HDEL, not the
 * converted string.
 */
package com.talrinor.rediscluster.iterator;

import redis.clients.jedis.ScanParams;
import redis.clients.jedis.ScanResult;
import com.talrinor.r2m.client.util.SafeEncoder;
import com.talrinor.rediscluster.client.CacheClusterClient;
import com.talrinor.rediscluster.experimental.data.RedisEntry;

import java.util.Map;

/**
 * 
 * <p>
 * 对hash的迭代。
 * </p>
 * 
 */
public class R2mHashKeysIterator extends
		AbstractJedisIterator<Map.Entry<byte[], byte[]>, Map.Entry<String, String>> {

	// jedis底层调用
	private CacheClusterClient client;
	// 主体key值
	private byte[] key;

	/**
	 * <p>
	 * Creates a new instance of R2mHashKeysIterator.
	 * </p>
	 * 
	 * 
	 */
	public R2mHashKeysIterator(CacheClusterClient client, String key,
			ScanParams scanParams) {
		super(scanParams);
		this.client = client;
		// The key is encoded once here; every hscan and hdel call reuses these bytes.
		this.key = SafeEncoder.encode(key);
	}

	/* (non-Javadoc)
	 * @see java.util.Iterator#next()
	 */
	@Override
	public Map.Entry<String, String> next() {
		Map.Entry<byte[], byte[]> next = getNext();
		if (next == null) {
			return null;
		}
		// A fresh entry is built for each call from the two converted strings.
		return new RedisEntry<String, String>(SafeEncoder
				.encode(next.getKey()), SafeEncoder.encode(next.getValue()));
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
		return client.hscan(key, cursor, scanParams);
	}

}
