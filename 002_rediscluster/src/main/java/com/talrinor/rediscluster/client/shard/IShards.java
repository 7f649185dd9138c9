/*
 * Routes keys to data node shards: prefixes keys, maps a key to its shard info or node name, and
 * releases resources on close.
 */
package com.talrinor.rediscluster.client.shard;

import com.talrinor.rediscluster.client.WyredisShardInfo;

public interface IShards{
	void init();
	String mergeKey(String key);
	byte[] mergeKey(byte[] key);

    WyredisShardInfo getShardInfo(byte[] key);
    String getShardDataNodeName(byte[] key);
    
    void close();
    
    boolean isInMigrate(byte[] key);
}
