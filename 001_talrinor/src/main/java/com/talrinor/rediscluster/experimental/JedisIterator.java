/*
 * Iterates the keys of one Jedis connection by handing the connection and scan parameters
 * unchanged to R2mNodeKeysIterator.
 */
package com.talrinor.rediscluster.experimental;

import com.talrinor.r2m.client.jedis.Jedis;
import redis.clients.jedis.ScanParams;
import com.talrinor.rediscluster.iterator.R2mNodeKeysIterator;

/**
 * 
 * @描述:  测试兼容性使用，不建议逻辑中使用
 */
@Deprecated
public class JedisIterator extends R2mNodeKeysIterator {

    public JedisIterator(Jedis jedis, ScanParams scanParams) {
        super(jedis, scanParams);
    }


}
