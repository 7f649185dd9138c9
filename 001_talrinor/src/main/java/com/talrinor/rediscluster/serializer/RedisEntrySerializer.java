/*
 * Converts map entries between typed and byte-array form. The key goes through one serializer and
 * the value through another, and the result is wrapped in a new RedisEntry.
 */
package com.talrinor.rediscluster.serializer;

import com.talrinor.rediscluster.exeption.SerializationException;
import com.talrinor.rediscluster.experimental.data.RedisEntry;

import java.util.Map;

/**
 * Map entry serializer
 *
 */
public class RedisEntrySerializer<K, V> {

	private Serializer<K> keySerializer;
	private Serializer<V> valueSerializer;
	
	public RedisEntrySerializer(Serializer<K> keySerializer, Serializer<V> valueSerializer) {
		this.keySerializer = keySerializer;
		this.valueSerializer = valueSerializer;
	}
	
	public Map.Entry<byte[], byte[]> serializeEntry(Map.Entry<K, V> m) throws SerializationException{
		// Nothing is null-checked here: a null entry throws NullPointerException, and a null key
		// or value is handed to the injected serializer as is, so null handling depends on that
		// serializer.
		return new RedisEntry<byte[], byte[]>(this.keySerializer.serialize(m.getKey()), this.valueSerializer.serialize(m.getValue()));
	}
	
	public Map.Entry<K, V> deserializeEntry(Map.Entry<byte[], byte[]> m) throws SerializationException{
		return new RedisEntry<K, V>(this.keySerializer.deserialize(m.getKey()), this.valueSerializer.deserialize(m.getValue()));
	}

}
