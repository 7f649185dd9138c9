package com.talrinor.rediscluster.common.hashing;

import net.openhft.hashing.LongHashFunction;

/**
 * CityHash 1.1 (64 bit, no seed), sign bit cleared: the result picks a partition (hash % 1024).
 */
public class CityHash implements IHashing {

    public static final CityHash INSTANCE = new CityHash();

    private final LongHashFunction city = LongHashFunction.city_1_1();

    public long caculateHashing(byte[] value) {
        return city.hashBytes(value) & Long.MAX_VALUE;
    }
}
