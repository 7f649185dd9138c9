/*
 * Routes keys to Redis data-node connection pools, using one routing table per data version loaded
 * from ZooKeeper, and copies keys on demand from older-version nodes while a migration is running.
 * init loads the current version's routes and pools, reads that version's migration config and, if
 * it says migrating, loads every older version too, then subscribes to the app node. The listener
 * callbacks appConfigChange, appVersionConfigChange and dataNodeChange change the shared state
 * under one lock, while lookups read the volatile fields and CopyOnWriteMap-wrapped maps without
 * it. A key is hashed with CityHash to a partition, which the current version's router maps to a
 * data-node name, whose pool in shards is returned.
 */
package com.talrinor.rediscluster.client.shard;

import com.alibaba.fastjson.JSON;
import com.talrinor.commons.util.Logger;
import com.talrinor.commons.util.LoggerFactory;
import com.talrinor.rediscluster.client.WyredisConfig;
import com.talrinor.rediscluster.client.WyredisContainer;
import com.talrinor.rediscluster.client.WyredisShardInfo;
import com.talrinor.rediscluster.common.ConstantConfig;
import com.talrinor.rediscluster.common.hashing.CityHash;
import com.talrinor.rediscluster.common.hashing.IHashing;
import com.talrinor.rediscluster.common.hashing.MurmurHash;
import com.talrinor.rediscluster.common.meta.AppConfig;
import com.talrinor.rediscluster.common.meta.AppVersionConfig;
import com.talrinor.rediscluster.common.meta.DataNode;
import com.talrinor.rediscluster.common.meta.Slave;
import com.talrinor.rediscluster.common.migrate.IMigrater;
import com.talrinor.rediscluster.common.migrate.MigrateType;
import com.talrinor.rediscluster.common.migrate.WyredisMigrater;
import com.talrinor.rediscluster.common.router.IRouter;
import com.talrinor.rediscluster.common.router.RouteContainer;
import com.talrinor.rediscluster.common.router.RouteType;
import com.talrinor.rediscluster.common.util.CopyOnWriteMap;
import com.talrinor.rediscluster.common.util.DigitalUtil;
import com.talrinor.rediscluster.exeption.WyredisException;
import com.talrinor.rediscluster.listener.AppConfigListener;
import com.talrinor.rediscluster.listener.AppVersionConfigListener;
import com.talrinor.rediscluster.listener.DataNodeContentListener;
import com.talrinor.rediscluster.pool.WyredisPool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import org.I0Itec.zkclient.IZkDataListener;
import org.I0Itec.zkclient.ZkClient;

import redis.clients.jedis.Jedis;
import redis.clients.util.SafeEncoder;

/**
 * 对数据进行分区的分片管理
 */
public class WyPartionShards implements IShards {
	private static final Logger LOG = LoggerFactory
			.getLogger(WyPartionShards.class);

	/**
	 * Set to null by close after all its subscriptions are dropped.
	 */
	private ZkClient zkClient;

	/**
	 * Application name that every ZooKeeper path under /cacheCluster/application_v2/ is built
	 * from.
	 */
	private String app;
	//redis超时间 默认3000
	private int redisTimeOut;
	//本地配置中读写并发数
	private WyredisConfig rwConfig;
	
	//应用版本配置变更事件监听器
	private IZkDataListener appVersionConfigListener;
	//数据节点配置变更事件监听器
	private IZkDataListener dataNodeListener;
	//1级hash
	private IHashing hashing;
	//2级hash
	private IHashing secondHashing;
	//1024个分区的迁移标志
	private volatile MigrateType[] migrates;
	//当前应用的配置信息
	private volatile AppConfig appinfo;
	//数据迁移配置信息
	private volatile AppVersionConfig maxVersionInfo;
	//已加载路由的版本号，按降序排列
	private volatile Integer[] versions;
	//id的字节信息
	private byte[] idbytes;
	//每个版本的路由
	private volatile Map<Integer, IRouter<String, String, Integer>> v2routers = new CopyOnWriteMap<Integer, IRouter<String, String, Integer>>(
			new HashMap<Integer, IRouter<String, String, Integer>>(10));
	// <数据节点标识，对应的数据节点的连接管理>
	//监听器修改新连接信息
	private volatile Map<String, WyredisShardInfo> shards = new CopyOnWriteMap<String, WyredisShardInfo>(
			new HashMap<String, WyredisShardInfo>());
	/**
	 * Serialises the three listener callbacks so reloads, migration-state changes and pool swaps
	 * never interleave; init and the lookup methods do not take it.
	 */
	private final transient ReentrantLock lock = new ReentrantLock();
	// 数据迁移处理者
	private IMigrater migrater;

	public WyPartionShards(AppConfig appinfo, ZkClient zkClient, String app) {
		// Defaults to a 3000 redis timeout and one write and one read connection, which
		// calculateRWConfig may lower further but never raise.
		this(appinfo, zkClient, app, 3000, new WyredisConfig(1, 1));

	}

	/**
	 * 标准的基于zookeeper的分区初始化
	 */
	public WyPartionShards(AppConfig appinfo, ZkClient zkClient, String app,
			int redisTimeOut, WyredisConfig rwConfig) {
		// No ZooKeeper or Redis work happens here; init must be called afterwards to load routes
		// and open pools.
		this.appinfo = appinfo;
		this.zkClient = zkClient;
		this.app = app;
		try {
			// The id bytes are cached once so the byte[] mergeKey can prefix keys without encoding
			// again; any exception here, including one from a null id, aborts construction with a
			// WyredisException.
			this.idbytes = appinfo.getId().getBytes("UTF-8");
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			throw new WyredisException("初始化配置信息失败");
		}
		this.rwConfig = rwConfig;
		this.redisTimeOut = redisTimeOut;
		// Partition numbers come from CityHash and second-level slots from MurmurHash, so the two
		// numeric parts of a merged key are computed independently.
		this.hashing = CityHash.INSTANCE;
		this.secondHashing = MurmurHash.INSTANCE;
		// Each listener is created once and reused for every subscription, so the same instance
		// can later be passed to unsubscribeDataChanges.
		this.appVersionConfigListener = new AppVersionConfigListener(this);
		this.dataNodeListener = new DataNodeContentListener(this);
		this.migrater = new WyredisMigrater();
	}

	/**
	 * 计算读写并发
	 */
	private WyredisConfig calculateRWConfig() {
		// The local parallelism is an upper bound, and each side is lowered to the server value in
		// appinfo; e.g. local write 4 and read 8 against server write 2 and read 16 gives write 2
		// and read 8. A new object is returned, so rwConfig itself is never changed.
		WyredisConfig result = new WyredisConfig(rwConfig.getWriteParallel(),
				rwConfig.getReadParallel());
		// 服务端配置信息
		int wnum = appinfo.getWriteParallel();
		int rnum = appinfo.getReadParallel();
		if(result.getReadParallel() > rnum){
			result.setReadParallel(rnum);
		}
		if(result.getWriteParallel() > wnum){
			result.setWriteParallel(wnum);
		}
		return result;
	}
	
	/**
	 * 加载一个数据版本的配置信息
	 * @param dealVersion
	 */
	private void loadAppVersion(int dealVersion) {
		// Makes sure the version has a router, then rebuilds pools and route entries for each data
		// node listed under the version node if that node exists, and subscribes to the version
		// node even when it is absent.
		String appVersionPath = "/cacheCluster/application_v2/" + app + "/" + dealVersion;
		IRouter<String, String, Integer> router = null;
		// A new version gets a SHARD_HASH router, and versions is re-sorted at once, so the
		// version stays registered even if the route check below throws.
		if (!this.v2routers.containsKey(dealVersion)) { // 初始化当前数据版本的路由信息
			try {
				// 初始化的时候默认使用得是静态hash类型
				router = RouteContainer.getRouteClass(RouteType.SHARD_HASH)
						.newInstance();
			} catch (Exception e) {
				LOG.error(e.getMessage(), e);
				throw new WyredisException("初始化路由表处理类失败!");
			}
			this.v2routers.put(dealVersion, router);
			rebuildVersions();
		} else {
			router = this.v2routers.get(dealVersion);
		}
		// When the version node is missing, no routes or pools are loaded and only the
		// subscription at the end is made.
		if (this.zkClient.exists(appVersionPath)) {
			List<String> childs = zkClient.getChildren(appVersionPath);
			// An empty child list aborts before any pool is built.
			if (childs == null || childs.size() == 0) {
				throw new WyredisException("没有可用的数据服务节点。");
			}
			// Pools are staged here rather than put into shards, so nothing is published until the
			// route table validates.
			Map<String,WyredisShardInfo> addingshards = new HashMap<String,WyredisShardInfo>();
			List<WyredisShardInfo> oldshards = new ArrayList<WyredisShardInfo>();
			// 获取可用的rediscluster信息
			// 路由信息中的服务节点数据
			for (String dataNodeName : childs) {
				//数据节点配置信息路径
				String dataNodePath = "/cacheCluster/dataNodes/" + dataNodeName;
				// A node whose config is missing, fails to parse, or has an unavailable master
				// gets no pool, but its route entry and subscription below are still added.
				if (this.zkClient.exists(dataNodePath)) {
					byte[] dataNodeContentBytes = this.zkClient
							.readData(dataNodePath);
					if (dataNodeContentBytes != null) {
						try {
							String dataNodeContent = new String(
									dataNodeContentBytes, "UTF-8");
							DataNode dataNode = JSON.parseObject(
									dataNodeContent, DataNode.class);
							if (dataNode.getMaster() != null
									&& dataNode.getMaster().isAvailable()) {
								// 去除掉不可用的数据节点
								List<Slave> slaves = dataNode.getSlaves();
								if (slaves != null) {
									// Unavailable slaves are removed from the parsed list, so the
									// new shard info is built only from available slaves.
									Iterator<Slave> iterator = slaves.iterator();
									while (iterator.hasNext()) {
										Slave slave = iterator.next();
										if (!slave.isAvailable()) {
											iterator.remove();
										}
									}
								}
								WyredisShardInfo shardOldOne = this.shards
										.get(dataNodeName);
								WyredisShardInfo shardNewOne = new WyredisShardInfo(
										dataNode, this.redisTimeOut,
										this.calculateRWConfig());
								// A pool is built only when the node has none yet or the new
								// description differs by equals; an equal description keeps the
								// existing pool, and the new object is never initialised.
								if (shardOldOne == null  ||
										(!shardOldOne.equals(shardNewOne))) {
									
									shardNewOne.init();
									addingshards.put(dataNodeName, shardNewOne);
									if (shardOldOne != null){
										// 关闭旧的数据服务
										oldshards.add(shardOldOne);
									}
								}
							}
						} catch (Exception e) {
							// A parse or init failure for one node is logged and skipped, so the
							// remaining nodes still load.
							LOG.error(e.getMessage(), e);
						}
					}
				}
				// Route data comes from the child under the version path, not from the data-node
				// path, and is read without an exists check.
				String versionNodePath = appVersionPath + "/" + dataNodeName;
				byte[] dataNodeContentBytes = this.zkClient.readData(versionNodePath);
				//添加路由
				if(dataNodeContentBytes != null){
					try {
						String dataNodeContent = new String(
								dataNodeContentBytes, "UTF-8");
						router.addRouter(dataNodeName, dataNodeContent);
					} catch (Exception e) {
						LOG.error(e.getMessage(), e);
					}
				}
				//订阅数据节点是否发生变更
				this.zkClient.subscribeDataChanges(dataNodePath,
					this.dataNodeListener);
			}
			// New pools are published, and old ones destroyed, only after the route table
			// validates. A throw here destroys the new pools and leaves shards as it was.
			if (!router.validateRoute()) {
				for(WyredisShardInfo info:addingshards.values()){
					info.destory();
				}
				throw new WyredisException("不完整的数据路由信息表");
			}
			// Replacements go into shards before the old pools are destroyed, so a lookup by name
			// never finds a node's entry missing during the swap.
			this.shards.putAll(addingshards);
			for(WyredisShardInfo info:oldshards){
				info.destory();
			}
			oldshards = null;
			addingshards = null;
		}
		//订阅该版本配置的变更
		this.zkClient.subscribeDataChanges(appVersionPath,
			this.appVersionConfigListener);
	}
	
	/**
	 * 加载比指定版本更早的历史版本
	 * @param dealversion
	 */
	private void loadHistoryVersion(int dealversion) {
		// Loads every child of the app node whose name parses as an integer below dealversion,
		// each through loadAppVersion with its own router and pools; e.g. children 3, 5 and 7 with
		// dealversion 7 load 3 and 5. A non-numeric child, or any failure while loading one
		// version, is skipped silently.
		String appPath = "/cacheCluster/application_v2/" + this.app;
		List<String> childs = this.zkClient.getChildren(appPath);
		if(childs == null){
			return ;
		}
		for(String numversion:childs){
			try {
				int oldversion = Integer.parseInt(numversion);
				if(oldversion < dealversion){
					loadAppVersion(oldversion);
				}
			} catch (Exception e) {
				//ignore
			}
			
		}
	}
		
	/**
	 * 读取指定版本的迁移配置
	 * @param dealversion
	 * @return
	 */
	private AppVersionConfig getMigrateVersion(int dealversion) {
		// Returns null when the version node is missing or holds no data; otherwise the node's
		// JSON is parsed as that version's migration config.
		String appVersionPath = "/cacheCluster/application_v2/"
				+ this.app + "/" + dealversion;
		AppVersionConfig versionConfig = null;
		if (this.zkClient.exists(appVersionPath)) {
			byte[] bytes = this.zkClient.readData(appVersionPath);
			if (bytes != null) {
				versionConfig = JSON.parseObject(bytes,
						AppVersionConfig.class);
			}
		}
		return versionConfig;
	}

	/**
	 * 迁移状态变更
	 * @param versionConfig
	 */
	private void changeMigrate(AppVersionConfig versionConfig) {
		// The first call stores the given object itself; later calls copy its fields into the
		// existing maxVersionInfo, so readers keep seeing the same object.
		if(this.maxVersionInfo != null){
			if(this.maxVersionInfo.isIsmigrate()){
				// A change from migrating to not migrating, or to a missing config, triggers
				// cleanup of the older versions before the new fields are copied.
				if(versionConfig == null || (!versionConfig.isIsmigrate())){
					//已经迁移完成
					doMigrateStateChange();
				}
			}
			//将新的迁移信息拷贝到当前的版本配置中
			if(!this.maxVersionInfo.equals(versionConfig)){
				if(versionConfig != null){
					this.maxVersionInfo.setMigrated(versionConfig.getMigrated());
					this.maxVersionInfo.setIsmigrate(versionConfig.isIsmigrate());
					this.maxVersionInfo.setMigrating(versionConfig.getMigrating());
					this.maxVersionInfo.setUnmigrate(versionConfig.getUnmigrate());
				}else{
					// A deleted config resets the stored state to not migrating with empty
					// partition lists.
					this.maxVersionInfo.setMigrated(null);
					this.maxVersionInfo.setIsmigrate(false);
					this.maxVersionInfo.setMigrating(null);
					this.maxVersionInfo.setUnmigrate(null);
				}
			}
		}else{
			this.maxVersionInfo = versionConfig;
		}
		if(this.maxVersionInfo != null){
			// migrates is recomputed from the unmigrate, migrating and migrated lists on every
			// call, which also overrides the null that doMigrateStateChange set, and it is cleared
			// when there is no config.
			this.migrates = DigitalUtil.getMigrate(
					this.maxVersionInfo.getUnmigrate(),
					this.maxVersionInfo.getMigrating(),
					this.maxVersionInfo.getMigrated());
		}else{
			this.migrates = null;
		}		
	}	
	
	/**
	 * 迁移状态变化
	 */
	private void doMigrateStateChange(){
		//当迁移结束之后，将多余的信息去除掉
		Set<Integer> set = new HashSet<Integer>(v2routers.keySet());
		// Taking the current version out leaves only the older versions, each of which loses its
		// router and its version-node subscription.
		set.remove(this.appinfo.getVersion());
		Set<String> removeDatanodesSet =  new HashSet<String>();
		for(Integer oldversion:set){
			IRouter<String, String, Integer> oldrouter = this.v2routers.remove(oldversion);
			removeDatanodesSet.addAll(oldrouter.identifys());
			String appVersionPath = "/cacheCluster/application_v2/"
					+ this.app + "/" + oldversion;	
			//取消订阅
			this.zkClient.unsubscribeDataChanges(appVersionPath,
					this.appVersionConfigListener);			
		}
		//删除的数据节点信息
		if(removeDatanodesSet.size() > 0){
			// Nodes the current router still uses are kept; only nodes referenced solely by
			// dropped versions lose their pool and subscription, e.g. old nodes {a,b,c} with
			// current nodes {b,c,d} close only a.
			IRouter<String, String, Integer> currentrouter = this.v2routers.get(this.appinfo.getVersion());
			removeDatanodesSet.removeAll(currentrouter.identifys());
			for(String datanode:removeDatanodesSet){
				WyredisShardInfo removed = this.shards.remove(datanode);
				if(removed != null){
					removed.destory();
				}
				this.zkClient.unsubscribeDataChanges("/cacheCluster/dataNodes/" + datanode,
						this.dataNodeListener);
			}
		}
		// With one version left, doMigrate sees fewer than two versions and stops copying.
		rebuildVersions();
		this.migrates = null;
	}
	/**
	 * 重新构建当前的版本缓存
	 */
	private void rebuildVersions(){
		// Sorts the router keys in descending order so versions[0] is the newest loaded version,
		// which doMigrate compares with the caller's version; e.g. keys {3,7,5} give [7,5,3].
		Set<Integer> versionSet = this.v2routers.keySet();
		if(versionSet != null){
			Integer[] temp = versionSet.toArray(new Integer[0]);
			Arrays.sort(temp,Collections.reverseOrder());
			versions = temp;
		}
	}
	
	/**
	 * 获取当前版本
	 * @return
	 */
	private int getVersion(){
		return this.appinfo.getVersion();
	}
	
	/**
	 * 获取版本信息
	 * @return
	 */
	private Integer[] getVersions(){
		return this.versions;
	}
	
	/**
	 * 该章分区处于数据迁移中
	 * @param num
	 * @return
	 */
	public boolean isInMigratePartion(int num) {
		// True only while the stored config says migrating and this partition's entry is
		// MIGRATING; num is used directly as an index into migrates.
		if (this.maxVersionInfo != null && maxVersionInfo.isIsmigrate()) {
			if (migrates != null && migrates[num] == MigrateType.MIGRATING) {
				return true;
			}
			return false;
		} else {
			return false;
		}
	}

	private int getSecondSlotNum(byte[] key){
		// The hash is reduced modulo SECOND_SLOT_NUM before the cast to int to choose the
		// second-level slot.
		return (int) (this.secondHashing.caculateHashing(key) % ConstantConfig.SECOND_SLOT_NUM);
	}
	
	private int getPartionShardNum(byte[] key) {
		// The partition number picks both the route entry and the migrates entry for a key.
		return (int) (this.hashing.caculateHashing(key) % ConstantConfig.PARTION_NUM);
	}

	/**
	 * 获取数据服务池
	 * @return
	 */
	private WyredisShardInfo getShardInfoPool(String identify) {
		return this.shards.get(identify);
	}
	/**
	 * 处理数据迁移
	 */
	private void doMigrate(byte[] migrateKey,int shardnum,int fromversion,WyredisShardInfo shardInfo) {
		// Copies a key into the current version's node from the newest older version that holds
		// it, and runs only when at least two versions are loaded and fromversion is the newest of
		// them.
		if (migrateKey == null) {
			return;
		}
		Integer[] versions = this.getVersions();
		if(versions == null || versions.length < 2){
			return ;
		}
		if(versions[0].intValue() != fromversion ){
			return ;
		}
		// Older versions are tried in descending order, each through its own route for the same
		// partition, and the loop stops at the first successful migrate.
		String newNodeName = this.getShardDataNodeName(fromversion,shardnum);
		Jedis dest = null;
		WyredisPool<Jedis> curwyredisPool = null;
		try {
			curwyredisPool = shardInfo._getRedisContainer()
					.getWritePool(); 
			if (curwyredisPool == null) {
				return;
			}
			dest = curwyredisPool.getResource();
			for(int i = 1; i < versions.length; i++){
				try {
					// A failure against one older node is ignored so the next older version is
					// still tried.
					if(this.doOneVersionMigrate(migrateKey, newNodeName, this.getShardDataNodeName(versions[i],shardnum), dest)){
						//能够在曾经的一个版本数据中找到数据
						return ;
					}
				} catch (Exception e) {
					//ignore
				}
			}
		} catch (Exception e) {
			LOG.error("数据迁移key:"+ JSON.toJSONString(SafeEncoder.encode(migrateKey))
					+ "失败原因:" + e.getMessage(),e);
			// The connection is returned as broken, and dest cleared, so the finally block does
			// not return it a second time.
			if (dest != null && curwyredisPool != null) {
				curwyredisPool
						.returnBrokenResource(dest);
			}
			dest = null;
			return;
		} finally {
			if (dest != null && curwyredisPool != null) {
				curwyredisPool.returnResource(
						dest);
			}
		}
	}
	
	/**
	 * 从旧版本的数据节点将键迁移到新版本的数据节点
	 */
	private boolean doOneVersionMigrate(byte[] migrateKey,String newNodeName,String oldNodeName,Jedis dest) {
		Jedis src = null;
		WyredisPool<Jedis> oldwyredisPool = null;
		try{
			// 数据迁移
			if(newNodeName.equals(oldNodeName)){
				return false;
			}
			WyredisShardInfo shardInfoPool;
			WyredisContainer oldredisContainer;
			// The source connection comes from the write pool of the old node, and the migrater's
			// result decides whether the caller stops searching.
			shardInfoPool = this.getShardInfoPool(oldNodeName);
			oldredisContainer = shardInfoPool._getRedisContainer();	
			oldwyredisPool = oldredisContainer
					.getWritePool(); 
			src = oldwyredisPool.getResource();		
			return this.migrater.migrate(src, dest, migrateKey, this.redisTimeOut);
		}catch (Exception e) {
			LOG.error("数据迁移key:"+ JSON.toJSONString(SafeEncoder.encode(migrateKey))
					+ "失败,失败原因:" + e.getMessage(),e);
			if (src != null && oldwyredisPool != null) {
				oldwyredisPool
						.returnBrokenResource(src);
			}
			// After a broken return, src is cleared so finally skips it, and the method falls
			// through to false.
			src = null;
		} finally {
			if (src != null && oldwyredisPool != null) {
				oldwyredisPool.returnResource(
						src);
			}
		}
		return false;
	}
	@Override
	public void init() {
		// Order matters: the current version's pools load before changeMigrate reads its config,
		// and the empty-shards check runs before history versions load, so only current-version
		// pools can satisfy it.
		LOG.infof("shards  is  initing");
		// 首先初始化的为当前版本信息
		// 初始化路由信息
		int version = this.appinfo.getVersion();
		// 加载当前数据版本的配置信息
		loadAppVersion(version);
		//加载迁移数据版本的配置信息 
		AppVersionConfig versionConfig = getMigrateVersion(version);
		//处理可能出现的当前数据状态
		changeMigrate(versionConfig);
		if (this.shards.size() == 0) {
			throw new WyredisException("没有可用的数据服务节点。");
		}
		//迁移中时加载历史版本的路由
		if(this.maxVersionInfo != null && this.maxVersionInfo.isIsmigrate()){
			loadHistoryVersion(version);
		}
		String appPath = "/cacheCluster/application_v2/"
				+ this.app;
		// 添加监听
		this.zkClient.subscribeDataChanges(appPath, new AppConfigListener(
				this));
		LOG.infof("the inited routers info:%s", JSON.toJSONString(v2routers));
		LOG.infof("the inited shardpools info:%s",
				JSON.toJSONString(this.shards));
		LOG.infof("the inited appconfig info:%s",
				JSON.toJSONString(this.appinfo));
		LOG.infof("the inited maxVersionInfo info:%s",
				JSON.toJSONString(this.maxVersionInfo));
	}
	
	/**
	 * Throws when the version has no router, e.g. a history version already dropped by
	 * doMigrateStateChange.
	 */
	private String getShardDataNodeName(int version,int shardnum){
		IRouter<String, String, Integer> router = this.v2routers.get(version);
		if (router == null) {
			throw new WyredisException("没有可用的数据服务节点。");
		}
		return router.getRoute(shardnum);
	}
	
	@Override
	public String mergeKey(String key) {
		// The merged key is the app id, then the formatted partition number, then the formatted
		// second slot, then the original key, so all keys of one partition share the id and
		// partition prefix.
		int shardnum = this.getPartionShardNum(SafeEncoder.encode(key));
		int secondnum = this.getSecondSlotNum(SafeEncoder.encode(key));
		return appinfo.getId() + DigitalUtil.formatDigto32Str(shardnum) + DigitalUtil.formatDigto32Str2(secondnum) + key;
	}

	@Override
	public byte[] mergeKey(byte[] key) {
		int shardnum = this.getPartionShardNum(key);
		int secondnum = this.getSecondSlotNum(key);
		// Builds the same layout as the String overload; the digit string is encoded with the
		// platform default charset by getBytes().
		byte[] shardStr = (DigitalUtil.formatDigto32Str(shardnum) + DigitalUtil.formatDigto32Str2(secondnum)).getBytes();
		int idlength = this.idbytes.length;
		int prelength = idlength + shardStr.length;
		int totallength = prelength + key.length;
		byte[] mergedKeyBytes = new byte[totallength];
		// Id bytes, digit bytes and key are copied into one array of their summed length; e.g. a
		// 3-byte id, 4 digit bytes and a 5-byte key give 12 bytes, with the key starting at offset
		// 7.
		System.arraycopy(this.idbytes, 0, mergedKeyBytes, 0, idlength);
		System.arraycopy(shardStr, 0, mergedKeyBytes, idlength,
				shardStr.length);
		System.arraycopy(key, 0, mergedKeyBytes, prelength, key.length);
		return mergedKeyBytes;
	}

	@Override
	public boolean isInMigrate(byte[] key) {
		// The key is ignored, and the answer is whether the app as a whole is migrating;
		// isInMigratePartion gives the per-partition answer.
		if (this.maxVersionInfo != null && maxVersionInfo.isIsmigrate()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Applies a new app config only when its version is higher than the current one; an equal or
	 * lower version changes nothing.
	 */
	public void appConfigChange(AppConfig info) {
		LOG.infof("the routers info before dataNodeChange: %s",
				JSON.toJSONString(this.v2routers));
		LOG.infof("the shardpools info before dataNodeChange:%s",
				JSON.toJSONString(this.shards));
		LOG.infof("the appconfig info before dataNodeChange:%s",
				JSON.toJSONString(this.appinfo));
		LOG.infof("the maxVersionInfo info before dataNodeChange: %s",
				JSON.toJSONString(this.maxVersionInfo));
		LOG.infof("the appconfig info: %s",
				JSON.toJSONString(info));
		this.lock.lock();
		try {
			// Parallelism is updated before loadAppVersion so new pools get the new limits, and
			// the version number changes only after the new routes load, so lookups stay on the
			// old version if loading throws. The old router stays in v2routers as a source for
			// doMigrate.
			if(info.getVersion() > appinfo.getVersion()){
				//读写并发变更
				this.appinfo.setWriteParallel(info.getWriteParallel());
				this.appinfo.setReadParallel(info.getReadParallel());
				//加载新版本的配置信息
				loadAppVersion(info.getVersion());
				//版本号变更
				this.appinfo.setVersion(info.getVersion());
				//获取最新的迁移消息
				AppVersionConfig versionConfig = getMigrateVersion(info.getVersion());
				//处理可能出现的当前数据状态
				changeMigrate(versionConfig);
			}
		} finally {
			this.lock.unlock();
			LOG.infof("the routers info after dataNodeChange: %s",
					JSON.toJSONString(this.v2routers));
			LOG.infof("the shardpools info after dataNodeChange:%s",
					JSON.toJSONString(this.shards));
			LOG.infof("the appconfig info after dataNodeChange:%s",
					JSON.toJSONString(this.appinfo));
			LOG.infof("the maxVersionInfo info after dataNodeChange: %s",
					JSON.toJSONString(this.maxVersionInfo));
		}
	}

	/**
	 * Only changes to the current version's node affect the migration state; notifications for
	 * other versions are ignored.
	 */
	public void appVersionConfigChange(int dealversion, AppVersionConfig versionConfig) {
		LOG.infof("the routers info before appVersionConfigChange: %s",
				JSON.toJSONString(this.v2routers));
		LOG.infof("the shardpools info before appVersionConfigChange:%s",
				JSON.toJSONString(this.shards));
		LOG.infof("the appconfig info before appVersionConfigChange:%s",
				JSON.toJSONString(this.appinfo));
		LOG.infof("the maxVersionInfo info before appVersionConfigChange: %s",
				JSON.toJSONString(this.maxVersionInfo));
		LOG.infof("the dealversion: %s, versionConfig info: %s",
				dealversion,JSON.toJSONString(versionConfig));
		this.lock.lock();
		try {
			if(dealversion == this.appinfo.getVersion()){
				//当前数据状态的迁移变更
				changeMigrate(versionConfig);
			}
		} finally {
			this.lock.unlock();
			LOG.infof("the routers info after appVersionConfigChange: %s",
					JSON.toJSONString(this.v2routers));
			LOG.infof("the shardpools info after appVersionConfigChange:%s",
					JSON.toJSONString(this.shards));
			LOG.infof("the appconfig info after appVersionConfigChange:%s",
					JSON.toJSONString(this.appinfo));
			LOG.infof("the maxVersionInfo info after appVersionConfigChange: %s",
					JSON.toJSONString(this.maxVersionInfo));
		}
	}

	/**
	 * A null node, a missing master or an unavailable master removes and destroys the node's pool;
	 * otherwise the pool is rebuilt when its description changed. Routers are not touched, so a
	 * removed node's partitions still resolve to its name, and getShardInfo then finds no pool and
	 * throws.
	 */
	public void dataNodeChange(String dataNodeName, DataNode dataNode) {
		LOG.infof("the routers info before dataNodeChange: %s",
				JSON.toJSONString(this.v2routers));
		LOG.infof("the shardpools info before dataNodeChange:%s",
				JSON.toJSONString(this.shards));
		LOG.infof("the appconfig info before dataNodeChange:%s",
				JSON.toJSONString(this.appinfo));
		LOG.infof("the maxVersionInfo info before dataNodeChange: %s",
				JSON.toJSONString(this.maxVersionInfo));
		this.lock.lock();
		try {
			// 移除掉不可用的数据节点
			if ((dataNode == null || dataNode.getMaster() == null || (!dataNode
					.getMaster().isAvailable()))) {
				//节点已经不存在了
				WyredisShardInfo shardOldOne = shards.remove(dataNodeName);
				if(shardOldOne != null){
					shardOldOne.destory();
				}
			}else{
				// 去除掉不可用的数据节点
				List<Slave> slaves = dataNode.getSlaves();
				if (slaves != null) {
					Iterator<Slave> iterator = slaves.iterator();
					while (iterator.hasNext()) {
						Slave slave = iterator.next();
						if(!slave.isAvailable()){
							iterator.remove();
						}
					}
				}
				WyredisShardInfo shardOldOne = shards.get(dataNodeName);
				WyredisShardInfo shardNewOne = new WyredisShardInfo(dataNode,
						this.redisTimeOut, this.calculateRWConfig());
				if (shardOldOne == null  ||
						(!shardOldOne.equals(shardNewOne))) {
					
					shardNewOne.init();
					// The new pool is published before the old one is destroyed.
					this.shards.put(dataNodeName, shardNewOne);
					if (shardOldOne != null){
						// 关闭旧的数据服务
						shardOldOne.destory();
					}					
				}
			}
		} finally {
			this.lock.unlock();
			LOG.infof("the routers info after dataNodeChange: %s",
					JSON.toJSONString(this.v2routers));
			LOG.infof("the shardpools info after dataNodeChange:%s",
					JSON.toJSONString(this.shards));
			LOG.infof("the appconfig info after dataNodeChange:%s",
					JSON.toJSONString(this.appinfo));
			LOG.infof("the maxVersionInfo info after dataNodeChange: %s",
					JSON.toJSONString(this.maxVersionInfo));
		}
	}

	@Override
	public String getShardDataNodeName(byte[] key) {
		// Resolves only the node name through the current version's router, with no migration step
		// and no pool lookup.
		int curversion = this.getVersion();
		int shardnum = this.getPartionShardNum(key);
		IRouter<String, String, Integer> router = this.v2routers
				.get(curversion);
		if (router == null) {
			throw new WyredisException("没有可用的数据服务节点。");
		}
		String identify = router.getRoute(shardnum);
		if (LOG.isDebugEnabled()) {
			LOG.debugf("the key located datanode:%s", identify);
		}
		return identify;
	}
	
	@Override
	public WyredisShardInfo getShardInfo(byte[] key) {
		// Resolves the pool for a key in the current version; when its partition is migrating, the
		// key is first copied from older versions into that node, so a later command on the
		// returned pool can find it.
		int curversion = this.getVersion();
		int shardnum = this.getPartionShardNum(key);
		String identify = this.getShardDataNodeName(curversion,shardnum);
		WyredisShardInfo shardInfo = this.getShardInfoPool(identify);
        // 判断分区是否处于迁移状态
		if (this.isInMigratePartion(shardnum)) {
			// 如果处于数据迁移分区,则进行迁移
			byte[] migrateKey = this.mergeKey(key);
			this.doMigrate(migrateKey, shardnum,curversion,shardInfo);
		}
		if (shardInfo == null) {
			if (LOG.isDebugEnabled()) {
				LOG.debugf("the key located datanode:%s, datanode info: null",
						identify);
			}
			throw new WyredisException("没有可用的数据服务节点。");
		}
		if (LOG.isDebugEnabled()) {
			LOG.debugf("the key located datanode:%s, datanode info:%s",
					identify, JSON.toJSON(shardInfo.getDataNode()));
		}
		return shardInfo;
	}

	@Override
	public void close() {
		// Destroys every pool, ignoring failures one by one, then drops all ZooKeeper
		// subscriptions and the client reference; the shards map itself is left as it is.
		Collection<WyredisShardInfo> shards = this.shards.values();
		if (shards != null) {
			for (WyredisShardInfo shardOne : shards) {
				if (shardOne != null) {
					try {
						shardOne.destory();
					} catch (Exception e) {
						// ignore
					}
				}
			}
		}
		if(this.zkClient != null){
			try {
				this.zkClient.unsubscribeAll();
			}catch(Exception e){
				//ignore
			}finally{
				this.zkClient = null;
			}
		}
	}

}
