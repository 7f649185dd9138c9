package com.talrinor.rediscluster.client;

/**
 * Redis Cluster Client.
 *
 */
public interface CacheClusterClient extends BinaryCacheCommands, CacheCommands, MultiKeysCommands, SyncCommands,
        ScriptCommands, PipelineCommands, ClientBaseConfig {

}
