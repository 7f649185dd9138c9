/*
 * Converts strings to and from bytes through SafeEncoder, mapping null to null in both directions.
 */
package com.talrinor.rediscluster.serializer;

import com.talrinor.r2m.client.util.SafeEncoder;
import com.talrinor.rediscluster.exeption.SerializationException;

public class RedisStringSerializer<T> implements Serializer<T> {
	
	@Override
	public byte[] serialize(T value) throws SerializationException {
		// The cast requires the runtime value to be a String; any other type throws
		// ClassCastException.
		return value == null ? null : SafeEncoder.encode((String)value);
	}

	@SuppressWarnings("unchecked")
	@Override
	public T deserialize(byte[] bytes) throws SerializationException {
		return bytes == null ? null : (T)SafeEncoder.encode(bytes);
	}

}
