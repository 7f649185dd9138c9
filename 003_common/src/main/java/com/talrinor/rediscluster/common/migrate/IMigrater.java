/*
 * Contract for moving one key, as String or bytes, between two Jedis connections.
 */
package com.talrinor.rediscluster.common.migrate;

import redis.clients.jedis.Jedis;

public interface IMigrater {

    public boolean migrate(Jedis from, Jedis to, String key, int defaultttl);

    public boolean migrate(Jedis from, Jedis to, byte[] key, int defaultttl);

}
