/*
 * Encodes a Double as its Double.toString text, e.g. 1.5 as "1.5" and 1e10 as "1.0E10"; null
 * throws on unboxing, and multi-part encoding is unsupported.
 */
package com.talrinor.rediscluster.client.encoder;

import com.talrinor.r2m.client.util.SafeEncoder;

/**
 * DoubleEncoder
 */
public class DoubleEncoder implements ValueEncoder<Double> {

    @Override
    public byte[] encode(Double obj) {

        return SafeEncoder.encode(Double.toString(obj));
    }

    @Override
    public byte[][] encodeMulti(Double obj) {
        throw new UnsupportedOperationException("Not supported.");
    }
}
