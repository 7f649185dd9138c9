/*
 * Unchecked exception for rate limiting that can carry an integer tag.
 */
package com.talrinor.rediscluster.exeption;

public class R2mRateLimitException extends RuntimeException {
  private static final long serialVersionUID = -472271410897267971L;

  public R2mRateLimitException(final int tag) {
    super();
    this.tag = tag;
  }

  public R2mRateLimitException(final String message) {
    super(message);
  }

  public R2mRateLimitException(final String message, final Throwable cause) {
    super(message, cause);
  }

  public R2mRateLimitException(final Throwable cause) {
    super(cause);
  }

  public int getTag() {
    return tag;
  }

  /**
   * Set only by the int constructor; every other constructor leaves it at 0, so getTag cannot tell
   * an untagged exception from tag 0.
   */
  private int tag;

}
