/*
 * Marks encoders that expand one value into several byte parts, which MapEncoder splices in.
 */
package com.talrinor.rediscluster.client.encoder;

public interface MultiValueEncoder<V> extends ValueEncoder<V> {

    byte[][] encodeMulti(V obj);
}
