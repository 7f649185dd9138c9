package com.talrinor.rediscluster.client;

import com.talrinor.r2m.client.jedis.Jedis;
import com.talrinor.r2m.client.jedis.JedisClusterConnectionHandler;
import redis.clients.jedis.exceptions.JedisRedirectionException;
import com.talrinor.r2m.client.jedis.exceptions.JedisSyncFailedException;
import com.talrinor.r2m.client.jedis.exceptions.JedisSyncFailedExceptionResult;
import com.talrinor.r2m.client.util.JedisClusterCRC16;
import com.talrinor.r2m.client.util.SafeEncoder;
import com.talrinor.rediscluster.config.v2.ReadWriteConfig;

/**
 * implement for sync 
 *
 * @param <V>
 */
public abstract class SyncCacheClientActionCommand<V, R> extends CacheClientActionCommand<V> {
	/**
	 * syncNum and syncTimeout are passed straight to waitReplicas.
	 */
	private int syncNum;
	private long syncTimeout;
	private boolean waitRes;
	/**
	 * The result and wait outcome are stored on the instance for returnValue, so one instance
	 * serves one call at a time.
	 */
	V res;

	public SyncCacheClientActionCommand(JedisClusterConnectionHandler connectionHandler,ReadWriteConfig readWriteCfg,
			int syncNum, long syncTimeout) {
		super(connectionHandler, readWriteCfg);
		this.syncNum = syncNum;
		this.syncTimeout = syncTimeout;
	}

	/**
	 * Returns -1 when no wait is needed: a null result, or one that judge rejects.
	 */
	private Long waitForReply(V mRes, Jedis connection) {
		// -1 : waitFor not necessary
		// 1. default true 2. specific pattern false
		if (mRes != null && judge(mRes)) {
			return connection.waitReplicas(syncNum, syncTimeout);
		} else
			return -1L;
	}

	private Boolean waitRes(V mRes, Jedis connection) {
		Long waitReplied = waitForReply(mRes, connection);
		if (waitReplied == -1L) {
			return false; // not necessary
		} else if (waitReplied >= syncNum) {
			return true;
		} else {
			JedisSyncFailedExceptionResult<V> res = new JedisSyncFailedExceptionResult<>(
					mRes);
			throw new JedisSyncFailedException(waitReplied, syncNum,
					(JedisSyncFailedExceptionResult) res);
		}
	}

	public R syncRun(String key) {
		return syncRun(SafeEncoder.encode(key));
	}

	public R syncRun(byte[] key) {
		Jedis connection = null;
		try {
			connection = connectionHandler
					.getConnectionFromSlot(JedisClusterCRC16.getSlot(key));
			res = execute(connection);
			waitRes = waitRes(res, connection); // 采取抛出异常而非返回false

			return returnValue();
		} catch (JedisRedirectionException jre) {
			connectionHandler.renewSlotCache(connection);
			releaseConnection(connection);
			connection = connectionHandler
					.getConnectionFromSlot(JedisClusterCRC16.getSlot(key));
			res = execute(connection);
			waitRes = waitRes(res, connection); // 采取抛出异常而非返回false
			return returnValue();
		} finally {
			releaseConnection(connection);
		}
	}

	abstract public R returnValue();

	@Override
	abstract public V execute(Jedis connection);

	/**
	 * for extension : different judging rules by different commands return
	 * true: if command returns OK; return false : if command returns 0;
	 * -------------------- specification ----------------- set key value in the
	 * same slot; SINTER, SILUNION and SDIFF with the same shard;
	 * std：sync(set,hset,hsetnx,hmset,setex,incr) return true;
	 * sync(del,hdel,sadd,srem,spop)
	 * 
	 * @param mResult
	 * @return
	 */
	public Boolean judge(V mResult) {
		return true;
	}

	/**
	 * res must not be null.
	 */
	public static boolean isOk(String res) {
		return res.equalsIgnoreCase("OK");
	}

	/**
	 * Unboxing means a null res throws.
	 */
	public static boolean isZero(Long res) {
		return res == 0L;
	}
}
