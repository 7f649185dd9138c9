/*
 * Worker thread for the read phase. Threads share the static counter, and each one claims key
 * numbers by decrementing it, then reads keyName_num through its own cluster client and compares
 * it with the value SetOper stored. Mismatches and exceptions both raise the shared error count
 * and are logged. atomicInteger must be set before the threads start.
 */
package com.talrinor.qa;

import com.talrinor.r2m.client.jedis.JedisPoolConfig;
import com.talrinor.rediscluster.client.OriginalCacheClusterClient;
import com.talrinor.rediscluster.provider.ZkProvider;
import com.talrinor.util.ValueCreateUtil;

import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetOper extends Thread {

	 public final static Logger log = LoggerFactory.getLogger(GetOper.class);
	 public static AtomicInteger atomicInteger;//key的数量
	 public static AtomicInteger errGetInteger = new AtomicInteger(0);//get错误个数
	private  String  keyName;
	private  int valueLen;
	private  String key_num;
	private  String zkaddr;
	private String app;

	public GetOper(String zkaddress,String app,String keyName,int valueLen){
		this.zkaddr = zkaddress;
		this.app = app;
		this.keyName = keyName;
		this.valueLen = valueLen;
	}
	public void run() {
		JedisPoolConfig jp = new JedisPoolConfig();
		jp.setMaxIdle(100);
		jp.setMaxTotal(200);
		jp.setMaxWaitMillis(1000L);
		jp.setTestOnBorrow(true);
		// Each thread opens its own client, so threadNum threads open threadNum clients.
		OriginalCacheClusterClient jedis = new OriginalCacheClusterClient(new ZkProvider(app,zkaddr),100,5, jp);
		int num ;
		// getAndDecrement hands out each number once; with 3 keys the threads get 3, 2 and 1, then
		// 0 or less, and exit.
		while((num= atomicInteger.getAndDecrement())>0) {
			try {
						// The expected value must be built exactly as SetOper built it.
						if (!jedis.get(keyName + "_" + num).equals(ValueCreateUtil.ConStrValue(valueLen)+"_"+num)) {
                            log.error("get错误的个数为:" + errGetInteger.incrementAndGet());
                            log.error("get错误的key为" + keyName + "_" + num);

                        }
			} catch (Exception e) {
				log.error(e.getMessage());
				log.error("get错误的个数为:" + errGetInteger.incrementAndGet());
				log.error("get错误的key为" + keyName + "_" + num);
			}

		}
        if(num<=0) {
			log.info("get 执行完成！！！");
			try{
				jedis.close();
			}catch (Exception e){}
        	}

	}

}
