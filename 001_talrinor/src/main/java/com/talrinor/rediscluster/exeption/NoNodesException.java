/*
 * Unchecked exception for having no nodes, passed to
 * StartUpExceptionHandler.handleNoNodesException.
 */
package com.talrinor.rediscluster.exeption;

public class NoNodesException extends RuntimeException {
  private static final long serialVersionUID = 7898288076181986631L;

  public NoNodesException(String msg, Throwable cause) {
    super(msg, cause);
  }

  public NoNodesException(String msg) {
    super(msg);
  }
}
