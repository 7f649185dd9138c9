package com.talrinor.rediscluster.common.hashing;

/**
 * Jedis's MurmurHash (64A), sign bit cleared: the result picks a slot (hash % 16).
 */
public class MurmurHash implements IHashing {

    public static final MurmurHash INSTANCE = new MurmurHash();

    private final redis.clients.util.MurmurHash murmur = new redis.clients.util.MurmurHash();

    public long caculateHashing(byte[] value) {
        return murmur.hash(value) & Long.MAX_VALUE;
    }
}
