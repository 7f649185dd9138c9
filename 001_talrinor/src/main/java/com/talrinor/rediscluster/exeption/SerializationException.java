/*
 * Unchecked wrapper for serializer failures that keeps the underlying cause.
 */
package com.talrinor.rediscluster.exeption;

public class SerializationException extends RuntimeException {

  public SerializationException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
