/*
 * Default notify-service error handler that logs each reported exception and never rethrows.
 * Register failures coming from an interruption or a closed state go to info level, and everything
 * else goes to error level.
 */
package com.talrinor.rediscluster.exeption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultNotifyServiceExceptionProcess implements
    NotifyServiceExceptionHandle {

  private static Logger log = LoggerFactory
      .getLogger(DefaultNotifyServiceExceptionProcess.class);

  @Override
  public void handleConnectionException(Exception e) {
    log.error("handleConnectionException: ", e);
  }

  @Override
  public void handleListenerException(Exception e) {
    log.error("handleListenerException: ", e);
  }

  @Override
  public void handleReloadException(Exception e) {
    log.error("handleReloadException: ", e);
  }

  @Override
  public void handleRegisterClientException(Exception e) {
    // Matches only when the message is exactly the InterruptedException class name, as when a
    // wrapper is built with new RuntimeException(cause) around a cause that has no message. The
    // exception's own type is not checked.
    if ("java.lang.InterruptedException".equals(e.getMessage())) {
      log.info("[register cancel] Interrupted by ZKClient");
    } else if (e instanceof IllegalStateException) {
      log.info("[register cancel] state is close");
    } else {
      log.error("handleRegisterClientException: ", e);
    }

  }

  @Override
  public void log(Exception e) {
    log.error("", e);
  }

}
