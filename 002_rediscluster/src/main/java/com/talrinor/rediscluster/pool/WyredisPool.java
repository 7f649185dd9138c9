/*
 * Wraps a commons-pool2 GenericObjectPool built from a factory and WyredisPoolConfig, exposing
 * borrow, return, invalidate and close. Exceptions from borrowing or returning become
 * RuntimeExceptions that keep only the message, not the cause.
 */
package com.talrinor.rediscluster.pool;

import org.apache.commons.pool2.PooledObjectFactory;
import org.apache.commons.pool2.impl.GenericObjectPool;

import redis.clients.jedis.exceptions.JedisException;

public class WyredisPool<T>
{

	private GenericObjectPool<T> objectPool;

	public WyredisPool(PooledObjectFactory<T> factory, WyredisPoolConfig config)
	{
		this.objectPool = new GenericObjectPool<T>(factory, config);
	}

	public T getResource() {
        try {
			return objectPool.borrowObject();
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    public void returnResource(T resource) {
        try {
			objectPool.returnObject(resource);
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }
    }
    
    private void returnBrokenResourceObject(T resource) {
        try {
			// invalidateObject destroys the object through the factory instead of putting it back
			// among the idle objects. Failures become a JedisException that keeps the cause.
			objectPool.invalidateObject(resource);
        } catch (Exception e) {
            throw new JedisException("Could not return the resource to the pool", e);
        }
    }
    
    public void returnBrokenResource(T resource) {
        returnBrokenResourceObject(resource);
    }
    
    public void destory(){
    	this.objectPool.close();
    }

}
