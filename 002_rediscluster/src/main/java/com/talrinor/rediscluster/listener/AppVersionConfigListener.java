/*
 * Forwards changes of a per-version ZooKeeper config node to the shards, keyed by the version
 * number taken from the last segment of the node path. Changed data is decoded as UTF-8 JSON into
 * an AppVersionConfig. Null data and deletion both pass a null config. Paths that do not yield a
 * number are skipped without any call to the shards.
 */
package com.talrinor.rediscluster.listener;

import com.alibaba.fastjson.JSON;
import com.talrinor.commons.util.Logger;
import com.talrinor.commons.util.LoggerFactory;
import com.talrinor.rediscluster.client.shard.WyPartionShards;
import com.talrinor.rediscluster.common.meta.AppVersionConfig;

import org.I0Itec.zkclient.IZkDataListener;

public class AppVersionConfigListener implements IZkDataListener
{
    private final static Logger LOG = LoggerFactory.getLogger(AppVersionConfigListener.class);
    private final static String SPIT = "/";
    private WyPartionShards shards;

    public AppVersionConfigListener(WyPartionShards shards)
    {
        this.shards = shards;
    }

    /**
     * Parses the text after the last slash as an int, so "/app/versions/3" gives 3. A null path, a
     * path without a slash, or a non-numeric tail throws, and both callers turn that into a silent
     * return.
     */
    private static int getVersionFromPath(String datapath) throws Exception
    {
        if (datapath == null)
            throw new Exception("error path info!");
        int pos = datapath.lastIndexOf(SPIT);
        if (pos != -1)
        {
            String numStr = datapath.substring(pos + 1);
            return Integer.parseInt(numStr);
        } else
        {
            throw new Exception("error path info!");
        }
    }

    @Override
    public void handleDataChange(String dataPath, Object data) throws Exception
    {
        LOG.infof("data changed,changed path:%s,chaged value:%s", dataPath, JSON.toJSONString(data));
        int dealversion;
        try
        {
            dealversion = getVersionFromPath(dataPath);
        } catch (Exception e)
        {
            return;
        } // 不处理异常数据
        if (data != null)
        {
            byte[] input = (byte[]) data;
            String appConfigContent = new String(input, "UTF-8");
            AppVersionConfig appversioninfo = JSON.parseObject(appConfigContent, AppVersionConfig.class);
            shards.appVersionConfigChange(dealversion, appversioninfo);
        } else
        {
            // Null data is reported as a null config for that version, the same as a deletion.
            shards.appVersionConfigChange(dealversion, null);
        }
    }

    @Override
    public void handleDataDeleted(String dataPath) throws Exception
    {
        LOG.infof("data deleted,changed path:%s ", dataPath);
        int dealversion;
        try
        {
            dealversion = getVersionFromPath(dataPath);
        } catch (Exception e)
        {
            return;
        } // 不处理异常数据
        shards.appVersionConfigChange(dealversion, null);
    }

}
