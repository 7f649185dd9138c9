/*
 * Watches the children of a ZooKeeper node and hands the full current child list to the
 * consistent-hash shards' appConfigChanged on every change.
 */
package com.talrinor.rediscluster.listener;

import com.alibaba.fastjson.JSON;
import com.talrinor.commons.util.Logger;
import com.talrinor.commons.util.LoggerFactory;
import com.talrinor.rediscluster.client.shard.WyConsistentHashShards;

import java.util.List;

import org.I0Itec.zkclient.IZkChildListener;

public class DataNodesV1Listener implements IZkChildListener
{
    private final static Logger LOG = LoggerFactory.getLogger(DataNodesV1Listener.class);

    private WyConsistentHashShards wyredisShard;

    public DataNodesV1Listener(WyConsistentHashShards wyredisShard)
    {
        this.wyredisShard = wyredisShard;
    }

    @Override
    public void handleChildChange(String parentPath, List<String> currentChilds) throws Exception
    {
        LOG.infof("child changed,changed parentPath:%s,chaged value:%s", parentPath, JSON.toJSONString(currentChilds));
        // The list is passed as received, with no filtering or null check, so the shards see
        // exactly what zkclient delivered.
        wyredisShard.appConfigChanged(currentChilds);
    }

}
