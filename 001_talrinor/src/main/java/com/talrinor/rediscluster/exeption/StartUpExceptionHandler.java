/*
 * Strategy for start-up failures, where each implementation chooses whether a given kind is
 * rethrown or only logged.
 */
package com.talrinor.rediscluster.exeption;

public interface StartUpExceptionHandler {

  void handleNoNodesException(NoNodesException e);

  void handleClusterInitException(RuntimeException e);

  void handleProviderException(Exception e);

  void handleRecorderException(Exception e);
}
