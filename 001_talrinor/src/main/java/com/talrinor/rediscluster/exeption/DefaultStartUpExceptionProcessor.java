/*
 * Start-up error handler that logs every failure. Missing-node and cluster-init errors are then
 * rethrown to the caller, while config-fetch and tmp-file save errors are only logged.
 */
package com.talrinor.rediscluster.exeption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultStartUpExceptionProcessor implements StartUpExceptionHandler {

  private static Logger log = LoggerFactory.getLogger(DefaultStartUpExceptionProcessor.class);

  @Override
  public void handleNoNodesException(final NoNodesException e) {
    log.error("", e);
    // Rethrowing after logging ends the caller's normal flow, unlike
    // NoDependenceStartUpExceptionProcessor, which only logs.
    throw e;
  }

  @Override
  public void handleClusterInitException(final RuntimeException e) {
    log.error("", e);
    throw e;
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
