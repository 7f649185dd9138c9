/*
 * Worker thread for the write phase. Threads share the static counter, and each one claims key
 * numbers by decrementing it, then writes keyName_num with a generated value suffixed by _num
 * through its own cluster client. Any reply other than OK, and any exception, raises the shared
 * error count and is logged.
 */
package com.talrinor.qa;

import com.talrinor.r2m.client.jedis.JedisPoolConfig;
import com.talrinor.rediscluster.client.OriginalCacheClusterClient;
import com.talrinor.rediscluster.provider.ZkProvider;
import com.talrinor.util.ValueCreateUtil;

import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SetOper extends Thread {

	public final static Logger log = LoggerFactory.getLogger(SetOper.class);
	public static AtomicInteger atomicInteger;//key的数量
	public static AtomicInteger errorSetInterger = new AtomicInteger(0);//set错误个数
	private  String  keyName;
	private  int valueLen;
	private  String key_num;
	private  String zkaddr;
	private String app;

	public SetOper(String zkaddress,String app,String keyName,int valueLen){
		this.zkaddr = zkaddress;
		this.app = app;
		this.keyName = keyName;
		this.valueLen = valueLen;
	}
	public void run() {
		JedisPoolConfig jp = new JedisPoolConfig();
		// Same pool settings as GetOper except ten idle connections instead of one hundred.
		jp.setMaxIdle(10);
		jp.setMaxTotal(200);
		jp.setMaxWaitMillis(1000L);
		jp.setTestOnBorrow(true);
		OriginalCacheClusterClient jedis = new OriginalCacheClusterClient(new ZkProvider(app,zkaddr),100,5, jp);
		int num ;

		while((num= atomicInteger.getAndDecrement())>0) {
			try {
				// The _num suffix makes each value distinct, which GetOper relies on when it
				// rebuilds the expected value.
				if(!jedis.set(keyName+"_"+num,ValueCreateUtil.ConStrValue(valueLen)+"_" +num).equals("OK")){
					log.error("Set错误的个数为："+errorSetInterger.incrementAndGet());
					log.error("Set错误的key为" +keyName+"_"+num);
				}
			} catch (Exception e) {
				log.error(e.getMessage());
				log.error("Set错误的个数为："+errorSetInterger.incrementAndGet());
				log.error("Set错误的key为" +keyName+"_"+num);
			}

		}
		if (num <=0){
			log.info("set 执行完成！！");
			try{
				jedis.close();
			}catch (Exception e){}
		}

	}

}
