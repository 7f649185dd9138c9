/*
 * Contract for turning a typed value into a byte array and back; either direction may throw
 * SerializationException.
 */
package com.talrinor.rediscluster.serializer;

import com.talrinor.rediscluster.exeption.SerializationException;

/**
 * Serializer interface for object-serialized-binary data
 *
 */
public interface Serializer<T> {

	byte[] serialize(T value) throws SerializationException;

	T deserialize(byte[] value) throws SerializationException;
}
