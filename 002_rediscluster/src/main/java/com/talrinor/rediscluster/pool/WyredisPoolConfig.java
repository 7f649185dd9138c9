package com.talrinor.rediscluster.pool;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

/**
 * Pool settings of one data node's pools. The weight (1..2, from the master's virtualNodeCount)
 * multiplies the number of connections a pool may hold.
 */
public class WyredisPoolConfig extends GenericObjectPoolConfig
{

    public WyredisPoolConfig(int weight)
    {
        // Idle connections are PINGed every 30 s (WyredisFactory.validateObject) and dropped after
        // a minute idle.
        setTestWhileIdle(true);
        setMinEvictableIdleTimeMillis(60000);
        setTimeBetweenEvictionRunsMillis(30000);
        setNumTestsPerEvictionRun(-1);
        setMaxTotal(50 * weight);
        setMaxIdle(50 * weight);
        // When every connection is in use, a borrow waits up to 200 ms before failing.
        setMaxWaitMillis(200);
    }
}
