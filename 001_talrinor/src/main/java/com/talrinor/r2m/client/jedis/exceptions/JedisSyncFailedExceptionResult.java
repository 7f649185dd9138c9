package com.talrinor.r2m.client.jedis.exceptions;

import java.io.Serializable;

/**
 * The reply of the command whose replication wait fell short, carried by JedisSyncFailedException.
 */
public class JedisSyncFailedExceptionResult<T> implements Serializable {
	private static final long serialVersionUID = 4460372390236411208L;

	private T result;

	public JedisSyncFailedExceptionResult(T result) {
		this.result = result;
	}

	public T getResult() {
		return result;
	}
}
