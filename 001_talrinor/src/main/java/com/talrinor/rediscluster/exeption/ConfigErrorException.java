/*
 * Unchecked exception for configuration errors, built from a message and optionally a cause.
 */
package com.talrinor.rediscluster.exeption;

/**
 * 配置错误
 */
public class ConfigErrorException extends RuntimeException {
  private static final long serialVersionUID = 1691982555426843530L;

  public ConfigErrorException(String msg, Throwable cause) {
    super(msg, cause);
  }

  public ConfigErrorException(String msg) {
    super(msg);
  }
}
