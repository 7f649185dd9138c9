/*
 * Supplies pooled Redis connections that always point at the master of one data node.
 * createResource opens a new Jedis connection to the master's host and port with the configured
 * timeout. close sends QUIT and then disconnects. init only sets a flag that isInit reports and
 * has no other effect.
 */
package com.talrinor.rediscluster.pool;

import com.talrinor.rediscluster.IResource;
import com.talrinor.rediscluster.common.meta.DataNode;
import com.talrinor.rediscluster.common.meta.Master;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;

public class MasterRedisNode implements IResource<Jedis>
{
    private static Logger logger = LoggerFactory.getLogger(MasterRedisNode.class);
    private DataNode dataNode;
    private boolean initFlag = false;

    private int redisTimeOut;

    public MasterRedisNode(DataNode dataNode, int redisTimeOut)
    {
        this.dataNode = dataNode;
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
        Master master = dataNode.getMaster();
        // The master is read from the data node on each call, so new connections follow whatever
        // master the DataNode holds at that moment.
        Jedis masterJedis = new Jedis(master.getHost(), master.getPort(), redisTimeOut);
        try
        {
            masterJedis.connect();
            return masterJedis;
        } catch (Exception e)
        {
            throw new RuntimeException("创建实例连接资源出错!出错原因：" + e);
        }
    }

    @Override
    public void close(Jedis resource)
    {
        // Null or already disconnected connections are skipped. A failing QUIT is logged and
        // disconnect still runs.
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
