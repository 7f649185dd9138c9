/*
 * Relays data events on a data node's ZooKeeper entry to the shards' dataNodeChange, naming the
 * node by its path with the /cacheCluster/dataNodes/ prefix removed. Changed data is decoded as
 * UTF-8 JSON into a DataNode. Null data and deletion are both reported as a null DataNode.
 */
package com.talrinor.rediscluster.listener;

import com.alibaba.fastjson.JSON;
import com.talrinor.commons.util.Logger;
import com.talrinor.commons.util.LoggerFactory;
import com.talrinor.rediscluster.client.shard.WyPartionShards;
import com.talrinor.rediscluster.common.meta.DataNode;

import org.I0Itec.zkclient.IZkDataListener;

public class DataNodeContentListener implements IZkDataListener
{
    private final static Logger LOG = LoggerFactory.getLogger(DataNodeContentListener.class);
    private WyPartionShards shards;

    public DataNodeContentListener(WyPartionShards shards)
    {
        this.shards = shards;
    }

    @Override
    public void handleDataChange(String dataPath, Object data) throws Exception
    {
        LOG.infof("data changed,changed path:%s,chaged value:%s", dataPath, JSON.toJSONString(data));
        // replace removes every occurrence of the prefix, so "/cacheCluster/dataNodes/node1"
        // becomes "node1". A path without the prefix is passed through unchanged.
        String dataNodeName = dataPath.replace("/cacheCluster/dataNodes/", "");
        if (data != null)
        {
            byte[] input = (byte[]) data;
            String dataNodeContent = new String(input, "UTF-8");
            DataNode dataNode = JSON.parseObject(dataNodeContent, DataNode.class);
            shards.dataNodeChange(dataNodeName, dataNode);
        } else
        {
            shards.dataNodeChange(dataNodeName, null);
        }
    }

    @Override
    public void handleDataDeleted(String dataPath) throws Exception
    {
        LOG.infof("data deleted,changed path:%s ", dataPath);
        String dataNodeName = dataPath.replace("/cacheCluster/dataNodes/", "");
        shards.dataNodeChange(dataNodeName, null);
    }

}
