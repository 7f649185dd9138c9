/*
 * Unchecked exception for Zk connection failures, taking a message and optionally a cause.
 */
package com.talrinor.rediscluster.exeption;

public class ZkConnectionException extends RuntimeException {
  private static final long serialVersionUID = 7527260451448517741L;

  public ZkConnectionException(String msg, Throwable cause) {
    super(msg, cause);
  }

  public ZkConnectionException(String msg) {
    super(msg);
  }
}
