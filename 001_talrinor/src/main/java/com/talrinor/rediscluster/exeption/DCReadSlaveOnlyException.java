/*
 * Unchecked exception carrying a message, a cause, or both, through three constructors matching
 * those of RuntimeException.
 */
package com.talrinor.rediscluster.exeption;

public class DCReadSlaveOnlyException extends RuntimeException {
  public DCReadSlaveOnlyException(final String msg, final Throwable cause) {
    super(msg, cause);
  }

  public DCReadSlaveOnlyException(final String msg) {
    super(msg);
  }

  public DCReadSlaveOnlyException(final Throwable cause) {
    super(cause);
  }

}
