/*
 * Reacts to data events on a watched ZooKeeper node that holds the application config. New bytes
 * are decoded as UTF-8 JSON into an AppConfig and passed to the shards' appConfigChange. A null
 * value or a deleted node is treated as the application being withdrawn, and the handler ends in a
 * RuntimeException.
 */
package com.talrinor.rediscluster.listener;

import com.alibaba.fastjson.JSON;
import com.talrinor.commons.util.Logger;
import com.talrinor.commons.util.LoggerFactory;
import com.talrinor.rediscluster.client.shard.WyPartionShards;
import com.talrinor.rediscluster.common.meta.AppConfig;

import org.I0Itec.zkclient.IZkDataListener;

public class AppConfigListener implements IZkDataListener
{
    private final static Logger LOG = LoggerFactory.getLogger(AppConfigListener.class);

    private WyPartionShards shards;

    public AppConfigListener(WyPartionShards shards)
    {
        this.shards = shards;
    }

    @Override
    public void handleDataChange(String dataPath, Object data) throws Exception
    {
        LOG.infof("data changed,changed path:%s,chaged value:%s", dataPath, JSON.toJSONString(data));
        if (data != null)
        {
            byte[] input = (byte[]) data;
            String appConfigContent = new String(input, "UTF-8");
            AppConfig appinfo = JSON.parseObject(appConfigContent, AppConfig.class);
            shards.appConfigChange(appinfo);
        } else
        {
            throw new RuntimeException("应用被注销");
        }
    }

    @Override
    public void handleDataDeleted(String dataPath) throws Exception
    {
        LOG.infof("data deleted,changed path:%s ", dataPath);
        // Shards are closed before the exception is thrown, so the deletion still releases them
        // even though the handler fails.
        shards.close();
        throw new RuntimeException("应用被注销");
    }

}
