/*
 * Encodes an Integer as its decimal text, so -42 becomes "-42"; a null argument throws on
 * unboxing, and multi-part encoding is unsupported.
 */
package com.talrinor.rediscluster.client.encoder;

import com.talrinor.r2m.client.util.SafeEncoder;

/**
 * IntegerEncoder
 */
public class IntegerEncoder implements ValueEncoder<Integer> {

    @Override
    public byte[] encode(Integer obj) {

        return SafeEncoder.encode(Integer.toString(obj));
    }

    @Override
    public byte[][] encodeMulti(Integer obj) {
        throw new UnsupportedOperationException("Not supported.");
    }
}
