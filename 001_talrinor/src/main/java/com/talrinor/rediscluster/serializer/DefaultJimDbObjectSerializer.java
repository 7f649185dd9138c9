/*
 * Exposes RedisValueSerializer for Object values, built either with the parent's defaults or with
 * a given compression threshold.
 */
package com.talrinor.rediscluster.serializer;

/**
 * Default JimDb object serializer
 *
 */
public class DefaultJimDbObjectSerializer extends RedisValueSerializer<Object> {
	public DefaultJimDbObjectSerializer() {
		super();
	}
	
	public DefaultJimDbObjectSerializer(int compressionThreshold) {
		super(compressionThreshold);
	}

	
}
