/*
 * Pool defaults for the Redis connection pools. Up to 50 connections are allowed with at least 5
 * idle, and a borrower blocks up to 200 ms when all are in use. Idle connections are tested every
 * 30 seconds and evicted after 30 minutes idle.
 */
package com.talrinor.r2m.client.jedis;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

public class JedisPoolConfig extends GenericObjectPoolConfig {
    public JedisPoolConfig() {
        // defaults to make your life with connection pool easier :)
        setTestWhileIdle(true);
        setMinEvictableIdleTimeMillis(60000 * 30);
        setTimeBetweenEvictionRunsMillis(30000);
        // commons-pool treats a negative value as a divisor, so -1 tests every idle connection on
        // each run.
        setNumTestsPerEvictionRun(-1);
        setMaxTotal(50);
        setMaxIdle(50);
        setMinIdle(5);
        setMaxWaitMillis(200);
        setBlockWhenExhausted(true);
    }

    @Override
    public JedisPoolConfig clone() {
        return (JedisPoolConfig) super.clone();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("JedisPoolConfig{");
        sb.append("maxTotal=").append(getMaxTotal());
        sb.append(", maxIdle=").append(getMaxIdle());
        sb.append(", minIdle=").append(getMinIdle());
        sb.append('}');
        return sb.toString();
    }
}
