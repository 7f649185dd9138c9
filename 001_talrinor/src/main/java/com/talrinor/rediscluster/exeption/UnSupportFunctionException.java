/*
 * Unchecked exception for requests to an unsupported function, built from a message with an
 * optional cause.
 */
package com.talrinor.rediscluster.exeption;

/**
 * 不支持的功能
 */
public class UnSupportFunctionException extends RuntimeException {
  private static final long serialVersionUID = 5109867815187835744L;

  public UnSupportFunctionException(final String msg, final Throwable cause) {
    super(msg, cause);
  }

  public UnSupportFunctionException(final String msg) {
    super(msg);
  }
}
