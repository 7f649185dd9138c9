package com.talrinor.r2m.client.jedis.exceptions;

import redis.clients.jedis.exceptions.JedisClusterMaxAttemptsException;

/**
 * Thrown when a command is still redirected after the configured number of attempts.
 */
public class JedisClusterMaxRedirectionsException extends JedisClusterMaxAttemptsException {
	private static final long serialVersionUID = 3878126572474819404L;

	public JedisClusterMaxRedirectionsException(final String message) {
		super(message);
	}
}
