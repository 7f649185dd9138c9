/*
 * Unchecked exception for protobuf deserialization failures. Its four constructors mirror
 * RuntimeException, from no arguments to a message plus a cause.
 */
package com.talrinor.rediscluster.exeption;

public class ProtoBufDeserializationException extends RuntimeException {

  public ProtoBufDeserializationException() {
    super();
  }

  public ProtoBufDeserializationException(final String message) {
    super(message);
  }

  public ProtoBufDeserializationException(final String message, final Throwable cause) {
    super(message, cause);
  }

  public ProtoBufDeserializationException(final Throwable cause) {
    super(cause);
  }
}
