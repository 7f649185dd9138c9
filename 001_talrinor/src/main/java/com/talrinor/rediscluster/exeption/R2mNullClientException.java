/*
 * Unchecked exception whose constructors take nothing, a message, or a cause; there is no
 * message-plus-cause form.
 */
package com.talrinor.rediscluster.exeption;

public class R2mNullClientException extends RuntimeException {
  private static final long serialVersionUID = 8427015218298224137L;

  public R2mNullClientException() {
    super();
  }

  public R2mNullClientException(final String message) {
    super(message);
  }

  public R2mNullClientException(final Throwable cause) {
    super(cause);
  }
}
