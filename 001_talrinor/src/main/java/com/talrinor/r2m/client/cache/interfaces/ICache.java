/*
 * Exposes the JedisCluster held by an implementing provider.
 */
package com.talrinor.r2m.client.cache.interfaces;

import com.talrinor.r2m.client.jedis.JedisCluster;

@Deprecated
public interface ICache {

    JedisCluster getJedisCluster();
}
