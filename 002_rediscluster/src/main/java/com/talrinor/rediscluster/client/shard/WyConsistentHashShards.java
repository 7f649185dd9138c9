/*
 * Routes keys to Redis data nodes over a consistent-hash ring whose membership is read from
 * ZooKeeper. init lists the data nodes under the application's path and builds a WyredisShardInfo
 * with live pools for each node whose master is available. It then hashes each node onto the ring
 * at as many points as it has virtual nodes. Listeners on the application path and on each node
 * path call appConfigChanged and dataNodeChanged. Those handlers update the shard map under one
 * lock and publish a new ring when membership changes, while lookups read the ring without
 * locking.
 */
package com.talrinor.rediscluster.client.shard;

import com.alibaba.fastjson.JSON;
import com.talrinor.commons.util.Logger;
import com.talrinor.commons.util.LoggerFactory;
import com.talrinor.rediscluster.client.WyredisConfig;
import com.talrinor.rediscluster.client.WyredisShardInfo;
import com.talrinor.rediscluster.common.meta.AppConfig;
import com.talrinor.rediscluster.common.meta.DataNode;
import com.talrinor.rediscluster.common.meta.Slave;
import com.talrinor.rediscluster.common.util.CopyOnWriteMap;
import com.talrinor.rediscluster.exeption.WyredisException;
import com.talrinor.rediscluster.listener.DataNodeContentV1Listener;
import com.talrinor.rediscluster.listener.DataNodesV1Listener;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantLock;

import org.I0Itec.zkclient.IZkChildListener;
import org.I0Itec.zkclient.IZkDataListener;
import org.I0Itec.zkclient.ZkClient;

import redis.clients.util.Hashing;

public class WyConsistentHashShards implements IShards {
	private static final Logger LOG = LoggerFactory.getLogger(WyConsistentHashShards.class);
	/**
	 * Maps ring points to data node names; a new map is built and assigned whole and never changed
	 * afterwards, so readers get a consistent snapshot through the volatile field.
	 */
	private volatile TreeMap<Long, String> nodes;
    private Hashing algo = Hashing.MURMUR_HASH;
    /**
     * Live shards keyed by data node name; a node has points on the ring only while its entry is
     * here.
     */
    private volatile Map<String, WyredisShardInfo> shardinfos = new CopyOnWriteMap<String, WyredisShardInfo>(new HashMap<String, WyredisShardInfo>());
    /**
     * Serializes the two change handlers; init runs without it.
     */
    private ReentrantLock lock = new ReentrantLock();
    private int redisTimeOut;
    private WyredisConfig rwConfig;
    private AppConfig appinfo;
    private ZkClient zkClient;
    private String app;
    /**
     * UTF-8 bytes of the application id, prefixed to every byte key by mergeKey.
     */
    private byte[] idbytes;
    private IZkDataListener dataNodeContentListener;
    private IZkChildListener appConfigListener;
    
    public WyConsistentHashShards(AppConfig appinfo,ZkClient zkClient,String app,int redisTimeOut,WyredisConfig config){
    	this.redisTimeOut = redisTimeOut;
    	this.rwConfig = config;
    	this.appinfo = appinfo;
    	this.zkClient = zkClient;
        this.app = app;
    	try{
    		idbytes = appinfo.getId().getBytes("UTF-8");
    	}catch(Exception e){
    		LOG.error(e.getMessage(), e);
    		throw new WyredisException("初始化配置信息失败");
    	}
        // Both listeners keep a reference to this instance; nothing is subscribed until init.
        this.appConfigListener = new DataNodesV1Listener(this);
        this.dataNodeContentListener = new DataNodeContentV1Listener(this);
    }
    
    /**
     * Combines the client's and the application's parallel settings, taking the smaller value on
     * each side. For example, client write 4 and read 8 with application write 2 and read 10 give
     * write 2 and read 8. A new config is returned each call, so rwConfig itself stays unchanged.
     */
    private WyredisConfig calculateRWConfig(){
    	WyredisConfig result = new WyredisConfig(rwConfig.getWriteParallel(),rwConfig.getReadParallel());
    	int wnum = appinfo.getWriteParallel();
    	int rnum = appinfo.getReadParallel();
    	if(result.getReadParallel()>rnum){
    		result.setReadParallel(rnum);
    	}
    	if(result.getWriteParallel()>wnum){
    		result.setWriteParallel(wnum);
    	}
    	return result;
    }

    /**
     * Reads each named node's JSON from ZooKeeper and keeps it only if its master is present and
     * available, after removing unavailable slaves; missing, empty or unparseable entries are
     * skipped. It then diffs the result against the current shards. Vanished nodes are destroyed
     * and unsubscribed, new ones are built and changed ones replaced. The ring is rebuilt only if
     * a node was added or removed.
     */
    private void loadDataNodeConfig(List<String> dataNodeNames) {
        Map<String,DataNode> liveDataNodes = new HashMap<String, DataNode>();
        String dataNodePath = null;
        String dataNodePathPrefix = "/cacheCluster/dataNodes/";
        if (dataNodeNames != null) {
	        for(String dataNodeName:dataNodeNames){
	            dataNodePath = dataNodePathPrefix + dataNodeName;
	        	if(zkClient.exists(dataNodePath)){
	        		byte[] dataNodeContentBytes = zkClient.readData(dataNodePath);
	        		if (dataNodeContentBytes != null) {
	            		 try{
	            			 String dataNodeContent = new String(dataNodeContentBytes,"UTF-8");
	            			 DataNode dataNode = JSON.parseObject(dataNodeContent,DataNode.class);
				             if (dataNode.getMaster() != null && dataNode.getMaster().isAvailable()) {
				            	 List<Slave> slaves = dataNode.getSlaves();
				            	 if(slaves!=null){
					            	 Iterator<Slave> iterator = slaves.iterator();
					            	 while(iterator.hasNext()){
					            		 Slave slave = iterator.next();
					            		 if(!slave.isAvailable()){
					            			 iterator.remove();
					            		 }
					            	 }
				            	 }
				            	 liveDataNodes.put(dataNodeName,dataNode);
				             }
	            		 }catch(Exception e){
	            			 LOG.error(e.getMessage(), e);
	            		 }
	        		}
	        	}
	            // Subscribes even when the path is missing or its content was rejected, so later
	            // changes to that node still reach the content listener.
	            zkClient.subscribeDataChanges(dataNodePath, dataNodeContentListener);
	        }
        }

    	// Snapshot of the shard map taken before any change, so oldnames stays fixed while
    	// shardinfos is edited below.
    	Map<String, WyredisShardInfo> sharddump = new HashMap<String, WyredisShardInfo>(shardinfos);
    	
        Set<String> newnames = liveDataNodes.keySet();
        Set<String> oldnames = sharddump.keySet();
        WyredisShardInfo shardOldOne,shardNewOne;
        boolean rebuildhashloop = false;
        for(String name:oldnames){
        	if(!newnames.contains(name)){
        		shardOldOne = shardinfos.remove(name);
        		if(shardOldOne!=null){
        			shardOldOne.destory();
        			rebuildhashloop = true;
        			zkClient.unsubscribeDataChanges(dataNodePathPrefix + name,dataNodeContentListener);
        		}
        	}
        }
        for(String name:newnames){
        	if(!oldnames.contains(name)){
        		// New nodes get their pools built before they are published in the map.
        		shardNewOne = new WyredisShardInfo(liveDataNodes.get(name),redisTimeOut,calculateRWConfig());
        		shardNewOne.init();
        		shardinfos.put(name, shardNewOne);
        		rebuildhashloop = true;
        	}else { //newnames在oldnames中已经存在
        		shardNewOne = new WyredisShardInfo(liveDataNodes.get(name),redisTimeOut,calculateRWConfig());
        		// Pools are rebuilt only when node content, timeout or computed config differ. The
        		// new info is initialized before it replaces the old one, and the old pools are
        		// closed only afterwards, so a lookup never finds a shard without a container.
        		// Membership is unchanged here, so the rebuild flag stays as is.
        		if(!shardNewOne.equals(sharddump.get(name))){
        			shardNewOne.init();
        			shardOldOne = shardinfos.put(name, shardNewOne);
        			if(shardOldOne!=null){
                        shardOldOne.destory();
        			}
        		}
        	}
        }
        if(rebuildhashloop){
        	rebuildHashLoop();
        }
    }
    
    /**
     * Applies one node's new content and returns true only when the node left the map or newly
     * entered it, the two cases that change ring membership. A null node, a null master or an
     * unavailable master removes the shard. Otherwise unavailable slaves are dropped and the shard
     * is replaced if it differs.
     */
    private boolean doDataNodeChanged(String dataNodeName,DataNode dataNode){
    	boolean rebuildhashloop=false;
		if (dataNode == null || dataNode.getMaster() == null) { // 节点或主设备为空，删除相关的节点
			WyredisShardInfo shardOldOne = shardinfos.remove(dataNodeName);
			if (shardOldOne != null) {
				shardOldOne.destory();
				rebuildhashloop = true;
			}
		} else {
			if(!dataNode.getMaster().isAvailable()){
				WyredisShardInfo shardOldOne = shardinfos.remove(dataNodeName);
				if (shardOldOne != null) {
					shardOldOne.destory();
					rebuildhashloop = true;
				}
				return rebuildhashloop;
			}
			List<Slave> slaves = dataNode.getSlaves();
	       	 if(slaves!=null){
            	 Iterator<Slave> iterator = slaves.iterator();
            	 while(iterator.hasNext()){
            		 Slave slave = iterator.next();
            		 if(!slave.isAvailable()){
            			 iterator.remove();
            		 }
            	 }
	       	 }
			WyredisShardInfo shardOldOne = shardinfos.get(dataNodeName);
			WyredisShardInfo shardNewOne = new WyredisShardInfo(dataNode,redisTimeOut,calculateRWConfig());
			if (shardOldOne == null || !shardOldOne.equals(shardNewOne)) {
				shardNewOne.init();
				shardinfos.put(dataNodeName, shardNewOne);
				if (shardOldOne != null) {
					shardOldOne.destory();
				}
			}
			// A replaced shard keeps its name on the ring, so only a first-time entry asks for a
			// rebuild.
			if(shardOldOne==null){
				rebuildhashloop=true;
			}
		}
		return rebuildhashloop;
    }

    /**
     * Puts virtualNodeCount points per node on a fresh ring, each the Murmur hash of a string such
     * as "nodeA-SHARD-0-NODE-", "nodeA-SHARD-1-NODE-", and so on, then publishes it with one
     * assignment. When two points hash alike, the node put last keeps that point.
     */
    private void rebuildHashLoop(){
        TreeMap<Long, String> newNodes = new TreeMap<Long, String>();
    	Iterator<String> dataNodeNames = shardinfos.keySet().iterator();
        while (dataNodeNames.hasNext()){
        	String nodeName = dataNodeNames.next();
        	DataNode dataNode = shardinfos.get(nodeName).getDataNode();
        	for(int i=0;i<dataNode.getMaster().getVirtualNodeCount();i++){
                newNodes.put(algo.hash(nodeName+"-SHARD-" + i + "-NODE-"), nodeName);
        	}
        }
        this.nodes = newNodes;
    }


    /**
     * Picks the first ring point at or above the key's hash, wrapping to the smallest point when
     * none is higher. With points 10, 50 and 90, a hash of 60 goes to the node at 90 and a hash of
     * 95 to the node at 10. An empty or unbuilt ring throws inside the try, so the result is null.
     */
    private String getShardIdentity(byte[] key){
      try{
            TreeMap<Long, String> oldNodes = this.nodes; //可以不加锁
            SortedMap<Long, String> tail = oldNodes.tailMap(algo.hash(key));
            String identity = null;
            if (tail.isEmpty()) {
                identity = oldNodes.get(oldNodes.firstKey());
            }else{
            	identity = tail.get(tail.firstKey());
            }
            return identity;
        }catch(Exception e){
        	return null;
        }
    }

    /**
     * Must run before any lookup. A missing application path or no live node leaves the map empty
     * and raises WyredisException; the child listener is subscribed only after the first load
     * succeeds.
     */
    public void init(){
        LOG.infof("the hash loop is initing");
        String appPath = "/cacheCluster/application_v2/"+app;
        if(zkClient.exists(appPath)){
            List<String> childs = zkClient.getChildren(appPath);
            loadDataNodeConfig(childs);
        }
        if(shardinfos.size()==0){
        	throw new WyredisException("没有可用的数据服务节点.");
        }
        zkClient.subscribeChildChanges(appPath, appConfigListener);
        LOG.infof("the inited hash loop info:%s",JSON.toJSONString(shardinfos));
    }

    /**
     * Called with the application's current child names; reloads every listed node under the lock.
     */
    public void appConfigChanged(List<String> nodenames) {
        //配置更新
    	lock.lock();
    	try{
    		loadDataNodeConfig(nodenames);
        }finally{
        	lock.unlock();
        }
    }

    /**
     * Logs the shard map before and after the change outside the critical section.
     */
    public void dataNodeChanged(String dataNodeName,DataNode dataNode){
    	if(LOG.isInfoEnabled()){
        	LOG.infof("the dataNodeConfig before updateDataNode :%s",JSON.toJSONString(this.shardinfos));
        }
    	lock.lock();
    	try{
    		if(doDataNodeChanged(dataNodeName,dataNode)){
                rebuildHashLoop();
            }
    	}finally{
    		lock.unlock();
            if(LOG.isInfoEnabled()){
            	LOG.infof("the dataNodeConfig after updateDataNode :%s",JSON.toJSONString(this.shardinfos));
            }
    	}
    }
    
    @Override
    public String mergeKey(String key){
        return this.appinfo.getId()+key;
    }
    
    @Override
	public byte[] mergeKey(byte[] key){
    	byte[] mergedKeyBytes =  new byte[key.length+idbytes.length];
        System.arraycopy(idbytes, 0, mergedKeyBytes, 0, idbytes.length);
        System.arraycopy(key, 0, mergedKeyBytes, idbytes.length, key.length);
        return mergedKeyBytes;
    }

    public String getShardDataNodeName(byte[] key){
        String identify = getShardIdentity(key);
        if(LOG.isDebugEnabled()){
        	LOG.debugf("the key located datanode:%s",identify);
        }
        return identify;
    }
    
	/**
	 * Resolves the key's ring node and then its shard. It throws WyredisException when no shard
	 * matches, for instance when the node left between the ring read and the map read.
	 */
	public WyredisShardInfo getShardInfo(byte[] key) {
		String identify = getShardIdentity(key);
		WyredisShardInfo shardInfo = shardinfos.get(identify);
		if(shardInfo==null){
			if(LOG.isDebugEnabled()){
				LOG.debugf("the key located datanode:%s, datanode info: null",identify);
			}
			throw new WyredisException("没有可用的数据服务节点。");
		}
		
		if(LOG.isDebugEnabled()){
			LOG.debugf("the key located datanode:%s, datanode info:%s",identify,JSON.toJSON(shardInfo.getDataNode()));
		}
    	
		return shardInfo;
    }
    
    /**
     * This ring never migrates data, so every key reports false.
     */
    public boolean isInMigrate(byte[] key){
    	return false;
    }

    /**
     * Destroys every shard, continuing past failures, then removes all ZooKeeper subscriptions and
     * clears zkClient, so a second close skips that step.
     */
    public void close(){
    	Collection<WyredisShardInfo> containers = shardinfos.values();
    	if(containers==null){
    		return;
    	}
        for(WyredisShardInfo shardInfo:containers){
            if(shardInfo==null){
                continue;
            }
            try {
            	shardInfo.destory();
            } catch (Exception e) {
            }
        }
        if(zkClient!=null){
        	try{
            	zkClient.unsubscribeAll();
            }catch(Exception e){
            	return;
            }finally{
            	zkClient = null;
            }
        }
    }
}
