/*
 * Wraps another Serializer and short-circuits nulls: a null value or null byte array returns null
 * without calling the wrapped serializer, and everything else is delegated unchanged.
 */
package com.talrinor.rediscluster.serializer;

import com.talrinor.rediscluster.exeption.SerializationException;

public class QuickSerializer<T> implements Serializer<T> {
	/**
	 * Set by the constructor; subclasses such as QuickListSerializer call it directly.
	 */
	protected Serializer<T> valueSerializer = null;
	
	public QuickSerializer(Serializer<T> valueSerializer) {
		this.valueSerializer = valueSerializer;
	}

	@Override
	public byte[] serialize(T value) throws SerializationException {
		if(value == null)
			return null;
		else
			return this.valueSerializer.serialize(value);
	}

	@Override
	public T deserialize(byte[] bytes) throws SerializationException {
		if(bytes == null)
			return null;
		else
			return this.valueSerializer.deserialize(bytes);
	}

}
