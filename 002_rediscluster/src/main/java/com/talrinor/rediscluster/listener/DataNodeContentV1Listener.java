/*
 * Does the same job as the data node listener, but for the consistent-hash shards. Each data or
 * delete event on a data node's ZooKeeper entry calls dataNodeChanged with the node name, which is
 * the path minus /cacheCluster/dataNodes/. It passes either the DataNode parsed from UTF-8 JSON,
 * or null when the data is null or the node is deleted.
 */
package com.talrinor.rediscluster.listener;

import com.alibaba.fastjson.JSON;
import com.talrinor.commons.util.Logger;
import com.talrinor.commons.util.LoggerFactory;
import com.talrinor.rediscluster.client.shard.WyConsistentHashShards;
import com.talrinor.rediscluster.common.meta.DataNode;

import org.I0Itec.zkclient.IZkDataListener;

public class DataNodeContentV1Listener implements IZkDataListener
{
    private final static Logger LOG = LoggerFactory.getLogger(DataNodeContentV1Listener.class);

    private WyConsistentHashShards wyredisShard;

    public DataNodeContentV1Listener(WyConsistentHashShards wyredisShard)
    {
        this.wyredisShard = wyredisShard;
    }

    @Override
    public void handleDataChange(String dataPath, Object data) throws Exception
    {
        LOG.infof("data changed,changed path:%s,chaged value:%s", dataPath, JSON.toJSONString(data));
        if (data != null)
        {
            byte[] input = (byte[]) data;
            String dataNodeContent = new String(input, "UTF-8");
            DataNode dataNode = JSON.parseObject(dataNodeContent, DataNode.class);
            // The name is derived from the path on each call. A path without the prefix is passed
            // through whole.
            wyredisShard.dataNodeChanged(dataPath.replace("/cacheCluster/dataNodes/", ""), dataNode);
        } else
        {
            wyredisShard.dataNodeChanged(dataPath.replace("/cacheCluster/dataNodes/", ""), null);
        }
    }

    @Override
    public void handleDataDeleted(String dataPath) throws Exception
    {
        LOG.infof("data deleted,changed path:%s ", dataPath);
        wyredisShard.dataNodeChanged(dataPath.replace("/cacheCluster/dataNodes/", ""), null);
    }

}
