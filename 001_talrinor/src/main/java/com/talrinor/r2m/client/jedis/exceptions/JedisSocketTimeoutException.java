/*
 * A JedisConnectionException subtype that adds no state: its three constructors forward the
 * message, the cause or both to the parent, so any catch of JedisConnectionException also catches
 * it.
 */
package com.talrinor.r2m.client.jedis.exceptions;

import redis.clients.jedis.exceptions.JedisConnectionException;

public class JedisSocketTimeoutException extends JedisConnectionException {
	private static final long serialVersionUID = 3878126572474819403L;

	public JedisSocketTimeoutException(final String message) {
		super(message);
	}

	public JedisSocketTimeoutException(final Throwable cause) {
		super(cause);
	}

	public JedisSocketTimeoutException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
