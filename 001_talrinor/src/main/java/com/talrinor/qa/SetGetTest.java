/*
 * Drives a write-then-read load test. main parses six arguments and runs SetOper threads on one
 * pool until that pool terminates, logging a timestamp before and after. It then starts GetOper
 * threads on a second pool to check the written keys.
 */
package com.talrinor.qa;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SetGetTest {

	public final static Logger log = LoggerFactory.getLogger(SetGetTest.class);
	public static final ExecutorService pool  = Executors.newCachedThreadPool();
	public static final ExecutorService getPool  = Executors.newCachedThreadPool();

	public void multiThreadSet(String zkaddress,String app,String keyName,int keyNum,int valuelen,int threadNum){
		// Resetting the shared counter to keyNum splits keyName_1 through keyName_keyNum among the
		// threads.
		SetOper.atomicInteger = new AtomicInteger(keyNum);
		for(int i =0 ; i < threadNum; i ++) {
				pool.execute(new SetOper(zkaddress,app, keyName, valuelen));
		}
	}

	public void getTest(String zkaddress,String app,String keyName,int keyNum,int valuelen,int threadNum){
		GetOper.atomicInteger = new AtomicInteger(keyNum);
		for(int i =0 ; i < threadNum; i ++) {
			getPool.execute(new GetOper(zkaddress,app, keyName, valuelen));
		}
	}
	public static void main(String[] args) {
		// Arguments: ZooKeeper address, app, key prefix, key count, value length, thread count;
		// non-numeric counts make parseInt throw.
		if(args.length < 6) {
			log.error("输入参数不足");
			return;
		}
		String zkaddress = args[0];
		String app = args[1];
		String keyName = args[2];
		String keyNum = args[3];
		String valuelen = args[4];
		String threadNum = args[5];
		SetGetTest st = new SetGetTest();
		st.multiThreadSet(zkaddress,app,keyName,Integer.parseInt(keyNum),Integer.parseInt(valuelen),Integer.parseInt(threadNum));
		 SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		System.out.println(df.format(new Date()));
		log.info(df.format(new Date()));
		// shutdown lets submitted tasks finish, and polling every three seconds keeps the get
		// phase from starting before all writes end.
		pool.shutdown();
		do{
			try {
				Thread.sleep(3000l);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}while(!pool.isTerminated());
		System.out.println(df.format(new Date()));
		log.info(df.format(new Date()));

		st.getTest(zkaddress,app,keyName,Integer.parseInt(keyNum),Integer.parseInt(valuelen),Integer.parseInt(threadNum));
	}

}
