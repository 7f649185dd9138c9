/*
 * Contract for mapping a byte array to a long hash value.
 */
package com.talrinor.rediscluster.common.hashing;

public interface IHashing {
    public long caculateHashing(byte[] value);
}
