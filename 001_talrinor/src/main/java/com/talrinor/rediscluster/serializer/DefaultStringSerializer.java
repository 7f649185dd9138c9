/*
 * Fixes RedisStringSerializer to String values and adds no encoding logic, so strings are handled
 * by the parent's serialize and deserialize.
 */
package com.talrinor.rediscluster.serializer;

import java.nio.charset.Charset;

import org.springframework.util.Assert;

public class DefaultStringSerializer extends RedisStringSerializer<String> {
	private final Charset charset = Charset.forName("UTF-8");
	
	public DefaultStringSerializer() {
	}
	
	/**
	 * Should use new DefaultStringSerializer() instead
	 * @param charset
	 */
	@Deprecated
	public DefaultStringSerializer(Charset charset) {
		// The charset is only checked for null and is never stored.
		Assert.notNull(charset);
	}
	
	
}
