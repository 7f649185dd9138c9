/*
 * Unchecked exception for pipeline operation failures, constructed from a message, a cause, or
 * both.
 */
package com.talrinor.rediscluster.exeption;

public class PipelineOpException extends RuntimeException {

  public PipelineOpException(final String message) {
    super(message);
  }

  public PipelineOpException(final String message, final Throwable cause) {
    super(message, cause);
  }

  public PipelineOpException(final Throwable cause) {
    super(cause);
  }
}
