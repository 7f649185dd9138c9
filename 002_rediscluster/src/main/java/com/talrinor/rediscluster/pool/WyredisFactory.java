/*
 * Adapts an IResource of Jedis connections to the commons-pool2 factory interface. makeObject
 * wraps a new connection from the resource, destroyObject hands it to the resource's close, and
 * validateObject sends PING. Activation and passivation do nothing.
 */
package com.talrinor.rediscluster.pool;

import com.talrinor.rediscluster.IResource;

import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.PooledObjectFactory;
import org.apache.commons.pool2.impl.DefaultPooledObject;

import redis.clients.jedis.Jedis;

public class WyredisFactory implements PooledObjectFactory<Jedis>
{

    private IResource<Jedis> node;

    public WyredisFactory(IResource<Jedis> node, int redisTimeOut)
    {
        this.node = node;
        // The resource is initialised once when the factory is built, unless it already reports
        // itself initialised. A null resource is stored as is.
        if (this.node != null && !this.node.isInit())
        {
            this.node.init();
        }
    }

    @Override
    public void activateObject(PooledObject<Jedis> pooledObject) throws Exception
    {

    }

    @Override
    public void destroyObject(PooledObject<Jedis> wyredisPooledObject) throws Exception
    {
        Jedis wyredis = wyredisPooledObject.getObject();
        node.close(wyredis);
    }

    @Override
    public PooledObject<Jedis> makeObject() throws Exception
    {
        Jedis jedis = node.createResource();
        return new DefaultPooledObject<Jedis>(jedis);
    }

    @Override
    public void passivateObject(PooledObject<Jedis> pooledObject) throws Exception
    {

    }

    @Override
    public boolean validateObject(PooledObject<Jedis> pooledObject)
    {
        if (pooledObject == null)
            return false;
        Jedis jedis = pooledObject.getObject();
        // Only a reply of exactly PONG counts as valid. An exception from ping propagates to the
        // pool.
        if (jedis != null && "PONG".equals(jedis.ping()))
            return true;
        return false;
    }

}
