/*
 * Sends Redis commands for one named application to a sharded set of Redis pools whose layout
 * comes from ZooKeeper. Construction connects to ZooKeeper, loads and normalizes the application's
 * JSON config, picks a consistent-hash or partition sharding scheme from its meta version, and
 * initializes it; a failure at any step closes what was opened and rethrows. Each public command
 * wraps its Jedis call in a callback and passes it, with the key, to one shared dispatch path.
 * That path picks the shard from the original key, runs the command on the shard's merged key, and
 * chooses the write or read pool. Registered handlers run before and after every dispatched
 * command, and close releases the shards, the ZooKeeper client and the handlers.
 */
package com.talrinor.rediscluster.client;

import com.alibaba.fastjson.JSON;
import com.talrinor.commons.util.Logger;
import com.talrinor.commons.util.LoggerFactory;
import com.talrinor.rediscluster.IHandler;
import com.talrinor.rediscluster.client.shard.IShards;
import com.talrinor.rediscluster.client.shard.ShardType;
import com.talrinor.rediscluster.client.shard.WyConsistentHashShards;
import com.talrinor.rediscluster.client.shard.WyPartionShards;
import com.talrinor.rediscluster.common.ConstantConfig;
import com.talrinor.rediscluster.common.meta.AppConfig;
import com.talrinor.rediscluster.exeption.WyredisException;
import com.talrinor.rediscluster.pool.WyredisPool;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.I0Itec.zkclient.ZkClient;
import org.I0Itec.zkclient.serialize.BytesPushThroughSerializer;

import redis.clients.jedis.BinaryClient;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisConnectionException;
import redis.clients.util.SafeEncoder;

public class ActualCacheClusterClient {
	private static final Logger LOG = LoggerFactory.getLogger(ActualCacheClusterClient.class);

	private String appName;
	private IShards wyredisShard;
	private String zooKeeperAddress;
	private int zooKeeperTimeout;
	private int redisTimeOut;
	private ZkClient zkClient;
	/**
	 * Expiry in seconds that both set overloads apply, and that setnx and getSet apply when they
	 * create a key; it is fixed at construction from ConstantConfig.TTL_TIME.
	 */
	private int ttltime;
	private WyredisConfig rwconfig;
	private AppConfig appinfo;
	/**
	 * Number of extra attempts a read-pool command gets after a connection failure; it stays 0
	 * unless a positive value is passed, so zero or negative input means a single attempt.
	 */
	private int retry = 0;
	/**
	 * Created lazily by registerHandler, so it stays null until the first handler is added, and
	 * before/after do nothing while it is null.
	 */
	private List<IHandler> handlers;

	/**
	 * Uses a default WyredisConfig and no connection retries.
	 */
	public ActualCacheClusterClient(String app, String zooKeeperAddress, int zooKeeperTimeout, int redisTimeOut) {
		this(app, zooKeeperAddress, zooKeeperTimeout, redisTimeOut, new WyredisConfig());
	}

	public ActualCacheClusterClient(String app, String zooKeeperAddress, int zooKeeperTimeout, int redisTimeOut,
			WyredisConfig config) {
		this(app, zooKeeperAddress, zooKeeperTimeout, redisTimeOut, config, 0);
	}

	/**
	 * Everything is connected and loaded eagerly, so once the constructor returns the instance can
	 * serve commands; otherwise the constructor has thrown.
	 */
	public ActualCacheClusterClient(String app, String zooKeeperAddress, int zooKeeperTimeout, int redisTimeOut,
			WyredisConfig config, int retry) {
		this.appName = app;
		this.zooKeeperAddress = zooKeeperAddress;
		this.zooKeeperTimeout = zooKeeperTimeout;
		this.redisTimeOut = redisTimeOut;
		this.ttltime = ConstantConfig.TTL_TIME;
		this.rwconfig = config;
		// Only a positive argument overrides the field's default of 0.
		if (retry > 0) {
			this.retry = retry;
		}
		this.initialize();
	}

	/**
	 * 初始化方法
	 */
	private void initialize() {
		LOG.infof("ActualCacheClusterClient initing !");
		// Node data is passed through as raw bytes so that loadAppConfig can decode it itself as
		// UTF-8.
		this.zkClient = new ZkClient(this.zooKeeperAddress, this.zooKeeperTimeout);
		this.zkClient.setZkSerializer(new BytesPushThroughSerializer());
		// The config must be loaded first because initShards reads appinfo to choose and build the
		// shard set.
		try {
			this.loadAppConfig();
			this.initShards();
		} catch (RuntimeException e) {
			this.zkClient.close();
			throw e;
		}
		LOG.infof("ActualCacheClusterClient inited !");
	}

	private void loadAppConfig() {
		// The application node must exist under /cacheCluster/application_v2/; if it is missing,
		// construction fails before any data is read.
		if (!this.zkClient.exists("/cacheCluster/application_v2/" + appName)) {
			throw new WyredisException("不存在的应用集群。");
		}
		// The true flag makes readData return null instead of throwing if the node vanishes
		// between the exists check and this read; a null read leaves config null, and the check
		// below then rejects it.
		byte[] bytes = this.zkClient.readData("/cacheCluster/application_v2/" + appName, true);
		AppConfig config = null;
		if (bytes != null) {
			try {
				String str = new String(bytes, "UTF-8");
				LOG.infof("the loaded appconfig is : %s", str);
				if (str != null) {
					config = JSON.parseObject(str, AppConfig.class);
				}
			} catch (Exception e) {
				// Decoding or parsing errors are logged and wrapped, so callers see only
				// WyredisException.
				LOG.error(e.getMessage(), e);
				throw new WyredisException("初始化配置信息失败", e);
			}
		}
		// A config without a non-blank id is rejected, which also covers an empty node and JSON
		// that parsed to null.
		if (config == null || config.getId() == null || config.getId().trim().length() == 0) {
			throw new WyredisException("初始化配置信息失败");
		}
		// Values below 1 are raised to 1. For example, writeParallel 0 and mversion 0 become 1 and
		// 1, so ShardType.getShardType always receives a version of at least 1.
		if (config.getWriteParallel() < 1) {
			config.setWriteParallel(1);
		}
		if (config.getReadParallel() < 1) {
			config.setReadParallel(1);
		}
		if (config.getMversion() < 1) {
			config.setMversion(1);
		}
		this.appinfo = config;
		LOG.infof("the app id is : %s; meta version is %s; writeParallel is : %s; readParallel is : %s",
				this.appinfo.getId(), this.appinfo.getMversion(), this.appinfo.getWriteParallel(),
				this.appinfo.getReadParallel());
	}

	private void initShards() {
		// The meta version selects the sharding scheme. Only CONSISTENT_HASH gets the
		// consistent-hash implementation; every other type falls through to the partition
		// implementation.
		ShardType shardType = ShardType.getShardType(this.appinfo.getMversion());
		switch (shardType) {
		case CONSISTENT_HASH:
			this.wyredisShard = new WyConsistentHashShards(this.appinfo, this.zkClient, appName, this.redisTimeOut,
					this.rwconfig);
			break;
		default:
			this.wyredisShard = new WyPartionShards(this.appinfo, this.zkClient, appName, this.redisTimeOut,
					this.rwconfig);
			break;
		}
		// If init fails, the half-built shard set is closed so its pools are released, and any
		// other exception is wrapped as WyredisException; initialize's catch then closes the
		// zkClient.
		try {
			this.wyredisShard.init();
		} catch (Exception e) {
			this.wyredisShard.close();
			if (e instanceof WyredisException) {
				throw (WyredisException) e;
			} else {
				throw new WyredisException(e);
			}
		}
	}

	/**
	 * Calls every registered handler in registration order, passing the caller's original key
	 * rather than the merged key.
	 */
	private void before(Object key) {
		if (this.handlers != null) {
			for (IHandler handler : this.handlers) {
				handler.before(key);
			}
		}
	}

	/**
	 * result is null when the command threw, because actionCallback calls this from its finally
	 * block.
	 */
	private void after(Object key, Object result) {
		if (this.handlers != null) {
			for (IHandler handler : this.handlers) {
				handler.after(key, result);
			}
		}
	}

	/**
	 * The handler is initialized before it is added, so a handler whose init throws is never
	 * registered; a null handler is ignored.
	 */
	public void registerHandler(IHandler handler) {
		if (handler == null) {
			return;
		}
		handler.init();
		if (this.handlers == null) {
			this.handlers = new ArrayList<IHandler>();
		}
		handlers.add(handler);
	}

	/**
	 * destory is called whether or not remove found the handler in the list.
	 */
	public void unregisterHandler(IHandler handler) {
		this.handlers.remove(handler);
		handler.destory();
	}

	/* ---------cache cluster operation --------------- */

	public String set(final byte[] key, final byte[] value) {
		return this.cacheClusterActionCallback(new CacheClusterActionCallBack<String, byte[]>() {
			@Override
			public String doAction(Jedis jedis, byte[] mergeKey) {
				return jedis.setex(mergeKey, ttltime, value);
			}
		}, key);
	}

	public String set(final String key, final String value) {
		return this.cacheClusterActionCallback(new CacheClusterActionCallBack<String, String>() {
			@Override
			public String doAction(Jedis jedis, String mergeKey) {
				return jedis.setex(mergeKey, ttltime, value);
			}
		}, key);
	}

	/**
	 * flag is passed through as the master switch. True reads from the write pool; false lets the
	 * read pool serve the command unless the key's shard is migrating.
	 */
	public byte[] get(final byte[] key, boolean flag) {
		return this.cacheClusterActionCallback(new CacheClusterActionCallBack<byte[], byte[]>() {
			@Override
			public byte[] doAction(Jedis jedis, byte[] mergeKey) {
				return jedis.get(mergeKey);
			}
		}, key, flag);
	}

	public String get(final String key, boolean flag) {
		return this.cacheClusterActionCallback(new CacheClusterActionCallBack<String, String>() {
			@Override
			public String doAction(Jedis jedis, String mergeKey) {
				return jedis.get(mergeKey);
			}
		}, key, flag);
	}

	public Boolean exists(final byte[] key, boolean flag) {
		return this.cacheClusterActionCallback(new CacheClusterActionCallBack<Boolean, byte[]>() {
			@Override
			public Boolean doAction(Jedis jedis, byte[] mergeKey) {
				return jedis.exists(mergeKey);
			}
		}, key, flag);
	}

	public Boolean exists(final String key, boolean flag) {
		return this.cacheClusterActionCallback(new CacheClusterActionCallBack<Boolean, String>() {
			@Override
			public Boolean doAction(Jedis jedis, String mergeKey) {
				return jedis.exists(mergeKey);
			}
		}, key, flag);
	}

	/**
	 * Sets the caller's expiry on the merged key of the shard chosen from the original key.
	 */
	public Long expire(final byte[] key, final int seconds) {
		return this.cacheClusterActionCallback(new CacheClusterActionCallBack<Long, byte[]>() {
			@Override
			public Long doAction(Jedis jedis, byte[] mergeKey) {
				return jedis.expire(mergeKey, seconds);
			}
		}, key);
	}

	public Long expire(final String key, final int seconds) {
		return this.cacheClusterActionCallback(new CacheClusterActionCallBack<Long, String>() {
			@Override
			public Long doAction(Jedis jedis, String mergeKey) {
				return jedis.expire(mergeKey, seconds);
			}
		}, key);
	}

	/**
	 * Keys are dispatched one at a time because they can live on different shards, and the per-key
	 * counts are summed. For example, deleting three keys of which two exist returns 2; an empty
	 * argument list returns 0 without touching Redis.
	 */
	public Long del(final byte[]... keys) {
		long deleted = 0L;
		Long deletedNum;
		for (final byte[] key : keys) {
			deletedNum = this.cacheClusterActionCallback(new CacheClusterActionCallBack<Long, byte[]>() {
				@Override
				public Long doAction(Jedis jedis, byte[] mergeKey) {
					return jedis.del(mergeKey);
				}
			}, key);
			deleted += deletedNum;
		}
		return deleted;
	}

	public Long del(final String... keys) {
		long deleted = 0L;
		Long deletedNum;
		for (final String key : keys) {
			deletedNum = this.cacheClusterActionCallback(new CacheClusterActionCallBack<Long, String>() {
				@Override
				public Long doAction(Jedis jedis, String mergeKey) {
					return jedis.del(mergeKey);
				}
			}, key);
			deleted += deletedNum;
		}
		return deleted;
	}

	/**
	 * All values go to Redis in one LPUSH on one connection, so they land on the same shard as the
	 * key.
	 */
	public Long lpush(final byte[] key, final byte[]... string) {
		return this.cacheClusterActionCallback(new CacheClusterActionCallBack<Long, byte[]>() {
			@Override
			public Long doAction(Jedis jedis, byte[] mergeKey) {
				return jedis.lpush(mergeKey, string);
			}
		}, key);
	}

	public Long lpush(final String key, final String... string) {
		return this.cacheClusterActionCallback(new CacheClusterActionCallBack<Long, String>() {
			@Override
			public Long doAction(Jedis jedis, String mergeKey) {
				return jedis.lpush(mergeKey, string);
			}
		}, key);
	}

	public Long rpush(final byte[] key, final byte[]... string) {
		return this.cacheClusterActionCallback(new CacheClusterActionCallBack<Long, byte[]>() {
			@Override
			public Long doAction(Jedis jedis, byte[] mergeKey) {
				return jedis.rpush(mergeKey, string);
			}
		}, key);
	}

	public Long rpush(final String key, final String... string) {
		return this.cacheClusterActionCallback(new CacheClusterActionCallBack<Long, String>() {
			@Override
			public Long doAction(Jedis jedis, String mergeKey) {
				return jedis.rpush(mergeKey, string);
			}
		}, key);
	}

	public byte[] lpop(final byte[] key) {
		return this.cacheClusterActionCallback(new CacheClusterActionCallBack<byte[], byte[]>() {
			@Override
			public byte[] doAction(Jedis jedis, byte[] mergedKey) {
				return jedis.lpop(mergedKey);
			}
		}, key);
	}

	public String lpop(final String key) {
		return this.cacheClusterActionCallback(new CacheClusterActionCallBack<String, String>() {
			@Override
			public String doAction(Jedis jedis, String mergedKey) {
				return jedis.lpop(mergedKey);
			}
		}, key);
	}

	public byte[] rpop(final byte[] key) {
		return this.cacheClusterActionCallback(new CacheClusterActionCallBack<byte[], byte[]>() {
			@Override
			public byte[] doAction(Jedis jedis, byte[] mergedKey) {
				return jedis.rpop(mergedKey);
			}
		}, key);
	}

	public String rpop(final String key) {
		return this.cacheClusterActionCallback(new CacheClusterActionCallBack<String, String>() {
			@Override
			public String doAction(Jedis jedis, String mergedKey) {
				return jedis.rpop(mergedKey);
			}
		}, key);
	}

	public List<byte[]> lrange(final byte[] key, final int start, final int end, boolean flag) {
		return this.cacheClusterActionCallback(new CacheClusterActionCallBack<List<byte[]>, byte[]>() {
			@Override
			public List<byte[]> doAction(Jedis jedis, byte[] mergedKey) {
				return jedis.lrange(mergedKey, start, end);
			}
		}, key, flag);
	}

	public List<String> lrange(final String key, final long start, final long end, boolean flag) {
		return this.cacheClusterActionCallback(new CacheClusterActionCallBack<List<String>, String>() {
			@Override
			public List<String> doAction(Jedis jedis, String mergedKey) {
				return jedis.lrange(mergedKey, start, end);
			}
		}, key, flag);
	}

	public Long llen(final byte[] key, boolean flag) {
		return this.cacheClusterActionCallback(new CacheClusterActionCallBack<Long, byte[]>() {
			@Override
			public Long doAction(Jedis jedis, byte[] mergedKey) {
				return jedis.llen(mergedKey);
			}
		}, key, flag);
	}

	public Long llen(final String key, boolean flag) {
		return this.cacheClusterActionCallback(new CacheClusterActionCallBack<Long, String>() {
			@Override
			public Long doAction(Jedis jedis, String mergedKey) {
				return jedis.llen(mergedKey);
			}
		}, key, flag);
	}

	public byte[] lindex(final byte[] key, final int index, boolean flag) {
		return this.cacheClusterActionCallback(new CacheClusterActionCallBack<byte[], byte[]>() {
			@Override
			public byte[] doAction(Jedis jedis, byte[] mergedKey) {
				return jedis.lindex(mergedKey, index);
			}
		}, key, flag);
	}

	public String lindex(final String key, final long index, boolean flag) {
		return this.cacheClusterActionCallback(new CacheClusterActionCallBack<String, String>() {
			@Override
			public String doAction(Jedis jedis, String mergedKey) {
				return jedis.lindex(mergedKey, index);
			}
		}, key, flag);
	}

	public Long hset(final byte[] key, final byte[] field, final byte[] value) {
		return this.cacheClusterActionCallback(new CacheClusterActionCallBack<Long, byte[]>() {
			@Override
			public Long doAction(Jedis jedis, byte[] mergedKey) {
				return jedis.hset(mergedKey, field, value);
			}
		}, key);
	}

	public Long hset(final String key, final String field, final String value) {
		return this.cacheClusterActionCallback(new CacheClusterActionCallBack<Long, String>() {
			@Override
			public Long doAction(Jedis jedis, String mergedKey) {
				return jedis.hset(mergedKey, field, value);
			}
		}, key);
	}

	public byte[] hget(final byte[] key, final byte[] field, boolean flag) {
		return this.cacheClusterActionCallback(new CacheClusterActionCallBack<byte[], byte[]>() {
			@Override
			public byte[] doAction(Jedis jedis, byte[] mergedKey) {
				return jedis.hget(mergedKey, field);
			}
		}, key, flag);
	}

	public String hget(final String key, final String field, boolean flag) {
		return this.cacheClusterActionCallback(new CacheClusterActionCallBack<String, String>() {
			@Override
			public String doAction(Jedis jedis, String mergedKey) {
				return jedis.hget(mergedKey, field);
			}
		}, key, flag);
	}

	public String hmset(final byte[] key, final Map<byte[], byte[]> hash) {
		return this.cacheClusterActionCallback(new CacheClusterActionCallBack<String, byte[]>() {
			@Override
			public String doAction(Jedis jedis, byte[] mergedKey) {
				return jedis.hmset(mergedKey, hash);
			}
		}, key);
	}

	public String hmset(final String key, final Map<String, String> hash) {
		return this.cacheClusterActionCallback(new CacheClusterActionCallBack<String, String>() {
			@Override
			public String doAction(Jedis jedis, String mergedKey) {
				return jedis.hmset(mergedKey, hash);
			}
		}, key);
	}

	public List<byte[]> hmget(final byte[] key, final byte[][] fields, boolean flag) {
		return this.cacheClusterActionCallback(new CacheClusterActionCallBack<List<byte[]>, byte[]>() {
			@Override
			public List<byte[]> doAction(Jedis jedis, byte[] mergedKey) {
				return jedis.hmget(mergedKey, fields);
			}
		}, key, flag);
	}

	public List<String> hmget(final String key, final String[] fields, boolean flag) {
		return this.cacheClusterActionCallback(new CacheClusterActionCallBack<List<String>, String>() {
			@Override
			public List<String> doAction(Jedis jedis, String mergedKey) {
				return jedis.hmget(mergedKey, fields);
			}
		}, key, flag);
	}

	public Map<byte[], byte[]> hgetAll(final byte[] key, boolean flag) {
		return this.cacheClusterActionCallback(new CacheClusterActionCallBack<Map<byte[], byte[]>, byte[]>() {
			@Override
			public Map<byte[], byte[]> doAction(Jedis jedis, byte[] mergedKey) {
				return jedis.hgetAll(mergedKey);
			}
		}, key, flag);
	}

	public Map<String, String> hgetAll(final String key, boolean flag) {
		return this.cacheClusterActionCallback(new CacheClusterActionCallBack<Map<String, String>, String>() {
			@Override
			public Map<String, String> doAction(Jedis jedis, String mergedKey) {
				return jedis.hgetAll(mergedKey);
			}
		}, key, flag);
	}

	public Long hdel(final byte[] key, final byte[]... field) {
		return this.cacheClusterActionCallback(new CacheClusterActionCallBack<Long, byte[]>() {
			@Override
			public Long doAction(Jedis jedis, byte[] mergedKey) {
				return jedis.hdel(mergedKey, field);
			}
		}, key);
	}

	public Long hdel(final String key, final String... field) {
		return this.cacheClusterActionCallback(new CacheClusterActionCallBack<Long, String>() {
			@Override
			public Long doAction(Jedis jedis, String mergedKey) {
				return jedis.hdel(mergedKey, field);
			}
		}, key);
	}

	/**
	 * When the key was newly created (reply 1), the TTL comes from a second, separately dispatched
	 * expire on the original key. That call borrows another connection and fires the handlers
	 * again; a reply of 0 leaves the existing key's expiry as it was.
	 */
	public Long setnx(final String key, final String value) {
		return this.cacheClusterActionCallback(new CacheClusterActionCallBack<Long, String>() {
			@Override
			public Long doAction(Jedis jedis, String mergeKey) {
				Long result = jedis.setnx(mergeKey, value);
				if (result != null && result == 1L) {
					expire(key, ttltime);
				}
				return result;
			}
		}, key);
	}

	/**
	 * Unlike set, the caller chooses the expiry here instead of ttltime.
	 */
	public String setex(final String key, final int seconds, final String value) {
		return this.cacheClusterActionCallback(new CacheClusterActionCallBack<String, String>() {
			@Override
			public String doAction(Jedis jedis, String mergeKey) {
				return jedis.setex(mergeKey, seconds, value);
			}
		}, key);
	}

	public Long decrBy(final String key, final long integer) {
		return this.cacheClusterActionCallback(new CacheClusterActionCallBack<Long, String>() {
			@Override
			public Long doAction(Jedis jedis, String mergeKey) {
				return jedis.decrBy(mergeKey, integer);
			}
		}, key);
	}

	public Long decr(final String key) {
		return this.cacheClusterActionCallback(new CacheClusterActionCallBack<Long, String>() {
			@Override
			public Long doAction(Jedis jedis, String mergeKey) {
				return jedis.decr(mergeKey);
			}
		}, key);
	}

	public Long incrBy(final String key, final long integer) {
		return this.cacheClusterActionCallback(new CacheClusterActionCallBack<Long, String>() {
			@Override
			public Long doAction(Jedis jedis, String mergeKey) {
				return jedis.incrBy(mergeKey, integer);
			}
		}, key);
	}

	public Long incr(final String key) {
		return this.cacheClusterActionCallback(new CacheClusterActionCallBack<Long, String>() {
			@Override
			public Long doAction(Jedis jedis, String mergeKey) {
				return jedis.incr(mergeKey);
			}
		}, key);
	}

	public String type(final String key, boolean flag) {
		return this.cacheClusterActionCallback(new CacheClusterActionCallBack<String, String>() {
			@Override
			public String doAction(Jedis jedis, String mergeKey) {
				return jedis.type(mergeKey);
			}
		}, key, flag);
	}

	public Long ttl(final String key, boolean flag) {
		return this.cacheClusterActionCallback(new CacheClusterActionCallBack<Long, String>() {
			@Override
			public Long doAction(Jedis jedis, String mergeKey) {
				return jedis.ttl(mergeKey);
			}
		}, key, flag);

	}

	/**
	 * A null previous value means the key did not exist before, so only then is ttltime applied,
	 * through a separate expire dispatch.
	 */
	public String getSet(final String key, final String value) {
		return this.cacheClusterActionCallback(new CacheClusterActionCallBack<String, String>() {
			@Override
			public String doAction(Jedis jedis, String mergeKey) {
				String result = jedis.getSet(mergeKey, value);
				if (result == null) {
					expire(key, ttltime);
				}
				return result;
			}
		}, key);
	}

	public Long append(final String key, final String value) {
		return this.cacheClusterActionCallback(new CacheClusterActionCallBack<Long, String>() {
			@Override
			public Long doAction(Jedis jedis, String mergeKey) {
				return jedis.append(mergeKey, value);
			}
		}, key);
	}

	public String substr(final String key, final int start, final int end, boolean flag) {
		return this.cacheClusterActionCallback(new CacheClusterActionCallBack<String, String>() {
			@Override
			public String doAction(Jedis jedis, String mergeKey) {
				return jedis.substr(mergeKey, start, end);
			}
		}, key, flag);
	}

	public Long hsetnx(final String key, final String field, final String value) {
		return this.cacheClusterActionCallback(new CacheClusterActionCallBack<Long, String>() {
			@Override
			public Long doAction(Jedis jedis, String mergeKey) {
				return jedis.hsetnx(mergeKey, field, value);
			}
		}, key);
	}

	public Long hincrBy(final String key, final String field, final long value) {
		return this.cacheClusterActionCallback(new CacheClusterActionCallBack<Long, String>() {
			@Override
			public Long doAction(Jedis jedis, String mergeKey) {
				return jedis.hincrBy(mergeKey, field, value);
			}
		}, key);
	}

	public Boolean hexists(final String key, final String field, boolean flag) {
		return this.cacheClusterActionCallback(new CacheClusterActionCallBack<Boolean, String>() {
			@Override
			public Boolean doAction(Jedis jedis, String mergeKey) {
				return jedis.hexists(mergeKey, field);
			}
		}, key, flag);
	}

	public Long hlen(final String key, boolean flag) {
		return this.cacheClusterActionCallback(new CacheClusterActionCallBack<Long, String>() {
			@Override
			public Long doAction(Jedis jedis, String mergeKey) {
				return jedis.hlen(mergeKey);
			}
		}, key, flag);
	}

	public Set<String> hkeys(final String key, boolean flag) {
		return this.cacheClusterActionCallback(new CacheClusterActionCallBack<Set<String>, String>() {
			@Override
			public Set<String> doAction(Jedis jedis, String mergeKey) {
				return jedis.hkeys(mergeKey);
			}
		}, key, flag);
	}

	public List<String> hvals(final String key, boolean flag) {
		return this.cacheClusterActionCallback(new CacheClusterActionCallBack<List<String>, String>() {
			@Override
			public List<String> doAction(Jedis jedis, String mergeKey) {
				return jedis.hvals(mergeKey);
			}
		}, key, flag);
	}

	public String ltrim(final String key, final long start, final long end) {
		return this.cacheClusterActionCallback(new CacheClusterActionCallBack<String, String>() {
			@Override
			public String doAction(Jedis jedis, String mergeKey) {
				return jedis.ltrim(mergeKey, start, end);
			}
		}, key);
	}

	public String lset(final String key, final long index, final String value) {
		return this.cacheClusterActionCallback(new CacheClusterActionCallBack<String, String>() {
			@Override
			public String doAction(Jedis jedis, String mergeKey) {
				return jedis.lset(mergeKey, index, value);
			}
		}, key);
	}

	public Long lrem(final String key, final long count, final String value) {
		return this.cacheClusterActionCallback(new CacheClusterActionCallBack<Long, String>() {
			@Override
			public Long doAction(Jedis jedis, String mergeKey) {
				return jedis.lrem(mergeKey, count, value);
			}
		}, key);
	}

	public Long sadd(final String key, final String... member) {
		return this.cacheClusterActionCallback(new CacheClusterActionCallBack<Long, String>() {
			@Override
			public Long doAction(Jedis jedis, String mergeKey) {
				return jedis.sadd(mergeKey, member);
			}
		}, key);
	}

	public Set<String> smembers(final String key, boolean flag) {
		return this.cacheClusterActionCallback(new CacheClusterActionCallBack<Set<String>, String>() {
			@Override
			public Set<String> doAction(Jedis jedis, String mergeKey) {
				return jedis.smembers(mergeKey);
			}
		}, key, flag);
	}

	public Long srem(final String key, final String... member) {
		return this.cacheClusterActionCallback(new CacheClusterActionCallBack<Long, String>() {
			@Override
			public Long doAction(Jedis jedis, String mergeKey) {
				return jedis.srem(mergeKey, member);
			}
		}, key);
	}

	public String spop(final String key) {
		return this.cacheClusterActionCallback(new CacheClusterActionCallBack<String, String>() {
			@Override
			public String doAction(Jedis jedis, String mergeKey) {
				return jedis.spop(mergeKey);
			}
		}, key);
	}

	public Long scard(final String key, boolean flag) {
		return this.cacheClusterActionCallback(new CacheClusterActionCallBack<Long, String>() {
			@Override
			public Long doAction(Jedis jedis, String mergeKey) {
				return jedis.scard(mergeKey);
			}
		}, key, flag);
	}

	public Boolean sismember(final String key, final String member, boolean flag) {
		return this.cacheClusterActionCallback(new CacheClusterActionCallBack<Boolean, String>() {
			@Override
			public Boolean doAction(Jedis jedis, String mergeKey) {
				return jedis.sismember(mergeKey, member);
			}
		}, key, flag);
	}

	public String srandmember(final String key, boolean flag) {
		return this.cacheClusterActionCallback(new CacheClusterActionCallBack<String, String>() {
			@Override
			public String doAction(Jedis jedis, String mergeKey) {
				return jedis.srandmember(mergeKey);
			}
		}, key, flag);
	}

	public Long linsert(final String key, final BinaryClient.LIST_POSITION where, final String pivot, final String value) {
		return this.cacheClusterActionCallback(new CacheClusterActionCallBack<Long, String>() {
			@Override
			public Long doAction(Jedis jedis, String mergeKey) {
				return jedis.linsert(mergeKey, where, pivot, value);
			}
		}, key);
	}

	public Long lpushx(final String key, final String string) {
		return this.cacheClusterActionCallback(new CacheClusterActionCallBack<Long, String>() {
			@Override
			public Long doAction(Jedis jedis, String mergeKey) {
				return jedis.lpushx(mergeKey, string);
			}
		}, key);
	}

	public Long rpushx(final String key, final String string) {
		return this.cacheClusterActionCallback(new CacheClusterActionCallBack<Long, String>() {
			@Override
			public Long doAction(Jedis jedis, String mergeKey) {
				return jedis.rpushx(mergeKey, string);
			}
		}, key);
	}

	/**
	 * Commands without a flag always dispatch with master true, so they use the write pool and get
	 * exactly one attempt.
	 */
	private <T> T cacheClusterActionCallback(CacheClusterActionCallBack<T, String> callBack, String key) {
		return cacheClusterActionCallback(callBack, key, true);
	}

	private <T> T cacheClusterActionCallback(CacheClusterActionCallBack<T, byte[]> callBack, byte[] key) {
		return cacheClusterActionCallback(callBack, key, true);
	}

	/**
	 * The shard is chosen from the UTF-8 bytes of the original key, while the command runs against
	 * the key returned by mergeKey; the current shard set computes both.
	 */
	private <T> T cacheClusterActionCallback(CacheClusterActionCallBack<T, String> callBack, String key, boolean master) {
		return this.actionCallback(callBack, SafeEncoder.encode(key), this.wyredisShard.mergeKey(key), key, master);
	}

	/**
	 * Byte keys select the shard directly from the key bytes, with no encoding step.
	 */
	private <T> T cacheClusterActionCallback(CacheClusterActionCallBack<T, byte[]> callBack, byte[] key, boolean master) {
		return this.actionCallback(callBack, key, this.wyredisShard.mergeKey(key), key, master);
	}

	/**
	 * Borrows a connection from the chosen pool, runs the callback on mergedKey, and returns the
	 * connection either healthy or broken. Writes (master) get one attempt. Reads retry only on
	 * JedisConnectionException until retry extra attempts are used up: with retry 2 the counter
	 * goes 2, 1, 0, -1, so the third failure throws. Any other error fails at once, wrapped as
	 * WyredisException.
	 */
	private <T, X> T actionCallback(CacheClusterActionCallBack<T, X> callBack, byte[] indexByteKey, X mergedKey,
			X originalKey, boolean master) {
		// before runs outside the try, so an exception from a handler here skips both the command
		// and the after handlers.
		this.before(originalKey);
		T result = null;
		try {
			// The shard is resolved once per call, so retries reuse the same shard and pool.
			WyredisShardInfo shard = this.wyredisShard.getShardInfo(indexByteKey);
			WyredisPool<Jedis> wyredisPool = null;
			if (shard == null) {
				throw new WyredisException("没有可用的数据服务节点。");
			}
			// During migration even flag-false reads use the write pool; they still keep the retry
			// loop because master stays false.
			boolean inMigrate = this.wyredisShard.isInMigrate(indexByteKey);
			if (inMigrate || master) { // 迁移的时候读写都访问主库
				wyredisPool = shard._getRedisContainer().getWritePool();
			} else {
				// 非迁移的时候写请求都访问主库，其它可以访问读库
				wyredisPool = shard._getRedisContainer().getReadPool();
			}

			if (wyredisPool == null) {
				throw new WyredisException("没有可用的数据服务节点。");
			}
			// loop counts the retries left for this call only; the retry field itself never
			// changes.
			int loop = retry;
			do {
				Jedis jedis = null;
				boolean healthy = true;
				try {
					jedis = wyredisPool.getResource();
					// A null connection is thrown inside the try, so the catch treats it as a
					// non-connection error and does not retry it.
					if (jedis == null) {
						throw new WyredisException("没有可用的数据服务节点。");
					}
					result = callBack.doAction(jedis, mergedKey);
					// The finally below returns this healthy connection to the pool after the
					// result has been computed.
					return result;
				} catch (Exception e) {
					LOG.error(e.getMessage(), e);
					healthy = false;
					if (jedis != null) {
						// A failed connection goes back through returnBrokenResource, and healthy
						// stays false so that the finally does not also return it as good.
						wyredisPool.returnBrokenResource(jedis);
					}
					if (e instanceof JedisConnectionException) {
						loop = loop - 1;
						// A write stops after its first connection failure; a read goes round the
						// loop again and borrows a fresh connection from the same pool.
						if (loop < 0 || master) {
							throw new WyredisException(e);
						}
					} else {
						throw new WyredisException(e);
					}
				} finally {
					if (healthy && jedis != null) {
						wyredisPool.returnResource(jedis);
					}
				}
			} while (!master);
		} finally {
			// after runs on success and on failure; on failure it receives null.
			after(originalKey, result);
		}
		// Every path through the loop either returns or throws, so this line only satisfies the
		// method's declared return type.
		return null;
	}

	/**
	 * Each resource is nulled after release, so a second call finds nothing to close. Dispatch
	 * dereferences wyredisShard, so no command can be issued after close.
	 */
	public void close() {
		if (this.wyredisShard != null) {
			this.wyredisShard.close();
			this.wyredisShard = null;
		}
		if (this.zkClient != null) {
			try {
				// Errors from unsubscribing or closing ZooKeeper are swallowed, so the handler
				// cleanup below still runs and the field is still cleared.
				this.zkClient.unsubscribeAll();
				this.zkClient.close();
			} catch (Exception e) {

			} finally {
				this.zkClient = null;
			}
		}
		if (this.handlers != null) {
			// Each handler gets destory once and the list is then dropped, so a later
			// registerHandler call starts a new list.
			for (IHandler handler : this.handlers) {
				handler.destory();
			}
			this.handlers = null;
		}
	}
}
