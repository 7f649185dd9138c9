/*
 * Holds two arrays of Jedis connection pools for one data node: write pools built on its master
 * and read pools built on its slaves. The constructor caps the requested parallel counts and
 * derives one pool size weight from the master's virtual node count. It then creates that many
 * pools per side, and the pools on each side share one factory and one pool config. getReadPool
 * and getWritePool hand out pools in round-robin order, and destory closes them all.
 */
package com.talrinor.rediscluster.client;

import com.talrinor.rediscluster.IResource;
import com.talrinor.rediscluster.common.ConstantConfig;
import com.talrinor.rediscluster.common.meta.DataNode;
import com.talrinor.rediscluster.pool.MasterRedisNode;
import com.talrinor.rediscluster.pool.SlaveRedisNode;
import com.talrinor.rediscluster.pool.WyredisFactory;
import com.talrinor.rediscluster.pool.WyredisPool;
import com.talrinor.rediscluster.pool.WyredisPoolConfig;

import java.lang.reflect.Array;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;

public class WyredisContainer {
	private static Logger logger = LoggerFactory.getLogger(WyredisContainer.class);
	
    /**
     * Arrays sized to the capped read and write parallel counts; each element is a separate pool
     * over the same node.
     */
    private WyredisPool<Jedis> readObjectPool[];
    private WyredisPool<Jedis> writeObjectPool[];
    
    private int wparallel = 1;
    private int rparallel = 1;
    /**
     * Round-robin counters, one per side; touched only when that side has more than one pool.
     */
    private AtomicInteger readatomic = new AtomicInteger(0);
    private AtomicInteger writeatomic = new AtomicInteger(0);
    
    public WyredisContainer(DataNode dataNode,int redisTimeOut){
    	this(dataNode,redisTimeOut,new WyredisConfig());
    }
    @SuppressWarnings("unchecked")
	public WyredisContainer(DataNode dataNode,int redisTimeOut,WyredisConfig config){
    	wparallel = config.getWriteParallel();
    	rparallel = config.getReadParallel();
    	//并发数限制,不能超过12
    	if(wparallel>ConstantConfig.MAX_WPARALLEL){
    		wparallel = ConstantConfig.MAX_WPARALLEL;
    	}
    	if(rparallel>ConstantConfig.MAX_RPARALLEL){
    		rparallel = ConstantConfig.MAX_RPARALLEL;
    	}
    	//根据虚节点的情况调整连接池的最大分配数目
        int virtualNodeCount = dataNode.getMaster().getVirtualNodeCount();
        // Weight is the number of whole VIRTUAL_NODE_COUNT units in the virtual node count,
        // rounded up when the remainder exceeds 25, then clamped to 1..MAX_WEIGHT. For example,
        // two full units plus a remainder of 30 give 3. A count under one unit gives 0, which
        // skips the round-up and is then raised to 1.
        int weight = virtualNodeCount/ConstantConfig.VIRTUAL_NODE_COUNT;
        int remainder=virtualNodeCount%ConstantConfig.VIRTUAL_NODE_COUNT;
        if(remainder>25&&weight!=0){
        	weight = weight+1;
        }
        if(weight<1){
               weight = 1;
        }
        if(weight>ConstantConfig.MAX_WEIGHT){
        	weight=ConstantConfig.MAX_WEIGHT;
        }
    	// Array.newInstance is used because a generic array cannot be created directly; the
    	// unchecked cast is why the constructor suppresses warnings.
    	writeObjectPool=(WyredisPool<Jedis>[])Array.newInstance(WyredisPool.class, wparallel);
    	readObjectPool=(WyredisPool<Jedis>[])Array.newInstance(WyredisPool.class, rparallel);
    	//master
    	IResource<Jedis> masterResource = new MasterRedisNode(dataNode,redisTimeOut);
    	WyredisFactory writeFactory = new WyredisFactory(masterResource,redisTimeOut);
    	WyredisPoolConfig wconfig = new WyredisPoolConfig(weight);
    	// Every write pool shares writeFactory and wconfig, so all of them open connections to the
    	// master with the same weight.
    	for(int i=0;i<wparallel;i++){
    		writeObjectPool[i] = new WyredisPool<Jedis>(writeFactory,wconfig); 
    	}
		//slave
    	IResource<Jedis> slaveResource = new SlaveRedisNode(dataNode,redisTimeOut);
    	WyredisFactory readFactory = new WyredisFactory(slaveResource,redisTimeOut);
    	WyredisPoolConfig rconfig = new WyredisPoolConfig(weight);
    	for(int i=0;i<rparallel;i++){
    		readObjectPool[i] = new WyredisPool<Jedis>(readFactory,rconfig); 
    	}
    }
    
    public WyredisPool<Jedis> getReadPool(){
    	if(rparallel==1){
    		return readObjectPool[0];
    	}
    	//轮询选择连接池
    	int value = readatomic.getAndIncrement();
    	// Resetting above 1,000,000 keeps the counter far from int overflow, so value stays
    	// non-negative and the modulo below is a valid index; the value already taken is still
    	// used. Example: with 3 pools, values 0, 1, 2, 3 pick pools 0, 1, 2, 0.
    	if(value > 1000000){
    		readatomic.set(0);
    	}
    	int index = value % rparallel;
    	return readObjectPool[index];
    }

    public WyredisPool<Jedis> getWritePool(){
    	if(wparallel==1){
    		return writeObjectPool[0];
    	}
    	//轮询选择连接池
    	int value = writeatomic.getAndIncrement();
    	if(value > 1000000){
    		writeatomic.set(0);
    	}
    	int index = value % wparallel;
    	return writeObjectPool[index];
    }
    
    /**
     * Destroys every pool, continuing past a failing pool on either side, then drops the arrays
     * and counters, so the container cannot hand out pools afterwards.
     */
    public void destory() {
        if (readObjectPool != null) {
        	for(WyredisPool<Jedis> pool:readObjectPool){
	        	try {
	        		pool.destory();
	            } catch (Exception e) {
	            	logger.error(e.getMessage(),e);
	            }
        	}
        	this.readObjectPool= null;
        }
        if (writeObjectPool != null) {
        	for(WyredisPool<Jedis> pool:writeObjectPool){
	        	try {
	        		pool.destory();
	            } catch (Exception e) {
	            }
        	}
        	writeObjectPool=null;
        }
        this.writeatomic=null;
        this.readatomic=null;
    }
}
