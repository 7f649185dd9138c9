/*
 * Holds a value with an optional encoder and encodes it on demand. value() uses the encoder or
 * falls back to SafeEncoder, while multiValue() needs an encoder and throws without one.
 */
package com.talrinor.rediscluster.client.encoder;

import com.talrinor.r2m.client.util.SafeEncoder;

/**
 * ValueAndEncoder
 */
public class ValueAndEncoder<V> {

	private V value;
	private ValueEncoder<V> encoder;
	
	public ValueAndEncoder(V value, ValueEncoder<V> encoder) {
		this.value = value;
		this.encoder = encoder;
	}
	
	public byte[] value() {
		if (encoder != null) {
			return encoder.encode(value);
		}
		return SafeEncoder.encode(value);
	}
	
	public byte[][] multiValue() {
		if (encoder != null) {
			return encoder.encodeMulti(value);
		}
		throw new UnsupportedOperationException("Not supported.");
	}

	public ValueEncoder<V> getEncoder() {
		return encoder;
	}
	
}
