/*
 * Turns a value into either one byte array or several byte parts.
 */
package com.talrinor.rediscluster.client.encoder;

/**
 * Value Encoder
 * 用于完成对value，key等传输值的编码
 * 若使用其他序列化工具的话可以自行实现
 */
public interface ValueEncoder<V> {

    byte[] encode(V obj);
    
    byte[][] encodeMulti(V obj);
}
