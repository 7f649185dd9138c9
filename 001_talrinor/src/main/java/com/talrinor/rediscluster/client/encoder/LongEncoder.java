/*
 * Encodes a Long as decimal text, e.g. 1234567890123 as "1234567890123"; null throws on unboxing,
 * and multi-part encoding is unsupported.
 */
package com.talrinor.rediscluster.client.encoder;

import com.talrinor.r2m.client.util.SafeEncoder;

/**
 * LongEncoder
 */
public class LongEncoder implements ValueEncoder<Long> {

    @Override
    public byte[] encode(Long obj) {

        return SafeEncoder.encode(Long.toString(obj));
    }

    @Override
    public byte[][] encodeMulti(Long obj) {
        throw new UnsupportedOperationException("Not supported.");
    }
}
