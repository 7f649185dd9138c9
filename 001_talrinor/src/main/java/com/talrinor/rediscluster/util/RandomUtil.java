/*
 * Builds random strings by drawing each character uniformly from a fixed alphabet of letters,
 * punctuation and digits with a shared Random. The pooled variant borrows a StringBuilder from a
 * small commons-pool2 pool. If borrowing or building fails, it invalidates that builder and falls
 * back to an unpooled one.
 */
package com.talrinor.rediscluster.util;

import java.util.Random;

import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

public class RandomUtil {
	private static int DEFAULT_STRING_LENGTH = 100;
	private static String BASE = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ" +
			     ",./?<>:\"|';][{}+_)(*&^%$#@!~`0123456789";
	private static GenericObjectPool<StringBuilder> objectPool;
	
	static {
		GenericObjectPoolConfig poolConfig = new GenericObjectPoolConfig();
		poolConfig.setMaxTotal(20);
		poolConfig.setMaxIdle(20);
		// With blocking off, borrowObject fails at once when all 20 builders are out, which sends
		// the caller to the unpooled path.
		poolConfig.setBlockWhenExhausted(false);
		objectPool = new GenericObjectPool<StringBuilder>(new StringBuilderFactory(), poolConfig);
	}
	
	protected static Random random = new Random();
	
	/**
	 * 生成指定长度的随机字符串
	 * @param length
	 * @return
	 */
	public static String getRamdomString(int length) {
		StringBuilder sb =  null;
		try {
			sb = objectPool.borrowObject();
			for (int i = 0; i < length; i++) {  
		        // nextInt(BASE.length()) yields an index from 0 to length-1, so charAt never goes
		        // out of range.
		        int number = random.nextInt(BASE.length());  
		        sb.append(BASE.charAt(number));  
		    }
			return sb.toString();
		} catch (Exception e) {
			try{
				objectPool.invalidateObject(sb);
				sb = null;
			}catch(Exception e2){}
			return getRamdomString(length, true); 
		} finally{
			// Only a builder that was not invalidated goes back to the pool, which is why sb is
			// set to null in the catch.
			if(sb != null)objectPool.returnObject(sb);
		}
  
	}
	
	/**
	 * 生成指定长度的随机字符串
	 * @param length
	 * @return
	 */
	public static String getRamdomString(int length , boolean nonPool) {
		// nonPool is never read; passing it only selects this overload, which always uses a fresh
		// builder.
		StringBuilder sb =  new StringBuilder();
		for (int i = 0; i < length; i++) {  
	        int number = random.nextInt(BASE.length());  
	        sb.append(BASE.charAt(number));  
	    }
		return sb.toString();
	}

	/**
	 * 生成100位随机字符串
	 * 
	 * @return
	 */
	public static String getRamdomString() {
		return getRamdomString(DEFAULT_STRING_LENGTH);
	}
	
	
}
