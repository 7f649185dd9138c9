/*
 * Encodes true as the text "1" and false as "0"; a null Boolean throws NullPointerException on
 * unboxing, and multi-part encoding is unsupported.
 */
package com.talrinor.rediscluster.client.encoder;

import com.talrinor.r2m.client.util.SafeEncoder;

/**
 * BooleanEncoder
 */
public class BooleanEncoder implements ValueEncoder<Boolean> {

	@Override
	public byte[] encode(Boolean obj) {

		return obj ? SafeEncoder.encode("1") : SafeEncoder.encode("0");
	}

	@Override
	public byte[][] encodeMulti(Boolean obj) {
		throw new UnsupportedOperationException("Not supported.");
	}
}
