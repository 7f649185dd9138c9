/*
 * Supplies pooled Redis connections for reads from one data node, spreading them across its
 * slaves. Master and slave list are captured once in the constructor. createResource connects to
 * the master when no slaves are listed, and otherwise picks a slave using a shared atomic counter
 * taken modulo the slave count. init merely sets the flag read by isInit, and close quits and
 * disconnects a connection in the same way as the master node.
 */
package com.talrinor.rediscluster.pool;

import com.talrinor.rediscluster.IResource;
import com.talrinor.rediscluster.common.meta.DataNode;
import com.talrinor.rediscluster.common.meta.Master;
import com.talrinor.rediscluster.common.meta.Slave;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;

public class SlaveRedisNode implements IResource<Jedis>
{
    private static Logger logger = LoggerFactory.getLogger(SlaveRedisNode.class);
    private DataNode dataNode;
    private boolean initFlag = false;
    private AtomicInteger balanceFactor = new AtomicInteger(0);

    private Master master;
    private List<Slave> slaves = new ArrayList<Slave>();
    private int redisTimeOut;

    public SlaveRedisNode(DataNode dataNode, int redisTimeOut)
    {
        this.dataNode = dataNode;
        // With a null DataNode, master stays null and slaves stays the empty list.
        if (dataNode != null)
        {
            master = this.dataNode.getMaster();
            // Unlike the master node, which rereads the DataNode on each call, these references
            // are read only once here.
            slaves = this.dataNode.getSlaves();
        }
        this.redisTimeOut = redisTimeOut;
    }

    @Override
    public boolean isInit()
    {
        return initFlag;
    }

    @Override
    public void init()
    {
        initFlag = true;
    }

    @Override
    public Jedis createResource()
    {
        // A null or empty slave list falls back to the master, so reads still get a connection on
        // a data node with no slaves.
        if (slaves == null || slaves.size() <= 0)
        {
            Jedis result = new Jedis(master.getHost(), master.getPort(), redisTimeOut);
            try
            {
                result.connect();
                return result;
            } catch (Exception e)
            {
                throw new RuntimeException("创建实例连接资源出错!出错原因：" + e);
            }
        } else
        {
            // With 3 slaves, counter values 1, 2, 3 pick slaves 1, 2, 0. The index is taken before
            // any reset, so the value above 999999 is still used once.
            int factorValue = balanceFactor.incrementAndGet();
            int slaveIndex = factorValue % slaves.size();
            // Resetting keeps the counter far from Integer.MAX_VALUE, so the modulo never goes
            // negative. After a reset the next value is 1, so the rotation restarts at slave 1.
            if (factorValue > 999999)
                balanceFactor.set(0);
            Slave slave = slaves.get(slaveIndex);
            Jedis result = new Jedis(slave.getHost(), slave.getPort(), redisTimeOut);
            try
            {
                result.connect();
                return result;
            } catch (Exception e)
            {
                throw new RuntimeException("创建实例连接资源出错!出错原因：" + e);
            }
        }

    }

    @Override
    public void close(Jedis resource)
    {
        // Connections from either branch are closed alike. A failing QUIT is logged and disconnect
        // is still tried.
        if (resource != null && resource.isConnected())
        {
            try
            {
                try
                {
                    resource.quit();
                } catch (Exception e)
                {
                    logger.error(e.getMessage(), e);
                }
                resource.disconnect();
            } catch (Exception e)
            {
                logger.error(e.getMessage(), e);
            }
        }
    }

}
