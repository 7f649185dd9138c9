/*
 * Receives a Jedis connection plus one argument of type X and returns a T.
 */
package com.talrinor.rediscluster.client;

import redis.clients.jedis.Jedis;

public interface CacheClusterActionCallBack<T, X> {
	T doAction(Jedis jedis, X x);
}
