/*
 * Carries a reached count (waitRes) and an expected count, building its message from both; for
 * example, waitRes 1 and expectSyncNum 2 give "1 OK, but expect 2". The res payload is kept too
 * and, unlike the counts, can be replaced through setRes.
 */
package com.talrinor.r2m.client.jedis.exceptions;

import redis.clients.jedis.exceptions.JedisException;

public class JedisSyncFailedException extends JedisException{

	private long waitRes;	
	private int expectSyncNum; 
	/**
	 * Package-private, so classes in this package can read or set it directly as well as through
	 * the getter and setter.
	 */
	JedisSyncFailedExceptionResult<Object> res;
	
	private static final long serialVersionUID = -3580709272695734296L;

	public JedisSyncFailedException(long waitRes, int expectSyncNum, JedisSyncFailedExceptionResult<Object> res) {
		
		super(waitRes + " OK, but expect " + expectSyncNum );
		this.waitRes = waitRes;
		this.expectSyncNum = expectSyncNum;
		this.res = res;
		
	}

	/**
	 * @return the waitRes
	 */
	public long getWaitRes() {
		return waitRes;
	}

	/**
	 * @return the expectSyncNum
	 */
	public int getExpectSyncNum() {
		return expectSyncNum;
	}

	/**
	 * @return the res
	 */
	public JedisSyncFailedExceptionResult<Object> getRes() {
		return res;
	}

	/**
	 * @param res the res to set
	 */
	public void setRes(JedisSyncFailedExceptionResult<Object> res) {
		this.res = res;
	}


}
