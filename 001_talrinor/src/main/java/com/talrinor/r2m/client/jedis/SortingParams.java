package com.talrinor.r2m.client.jedis;

/**
 * Jedis SortingParams whose parameters can be taken as the raw SORT arguments.
 */
public class SortingParams extends redis.clients.jedis.SortingParams {

    public byte[][] encode() {
        return getParams().toArray(new byte[0][]);
    }
}
