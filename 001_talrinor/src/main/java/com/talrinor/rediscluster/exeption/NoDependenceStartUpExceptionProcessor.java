/*
 * Start-up error handler that only logs. Unlike DefaultStartUpExceptionProcessor, it rethrows
 * neither missing-node nor cluster-init errors, so every handler method returns normally to its
 * caller.
 */
package com.talrinor.rediscluster.exeption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NoDependenceStartUpExceptionProcessor implements StartUpExceptionHandler {

  private static Logger log = LoggerFactory.getLogger(NoDependenceStartUpExceptionProcessor.class);

  @Override
  public void handleNoNodesException(final NoNodesException e) {
    log.error("", e);
  }

  @Override
  public void handleClusterInitException(final RuntimeException e) {
    log.error("", e);
  }

  @Override
  public void handleProviderException(final Exception e) {
    log.error("failed to fetch config", e);
  }

  @Override
  public void handleRecorderException(final Exception e) {
    log.error("failed to save config to tmp file", e);
  }
}
