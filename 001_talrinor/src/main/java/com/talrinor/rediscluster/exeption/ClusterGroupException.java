/*
 * Bundles several runtime failures with any results already produced, and uses the first failure
 * as its cause.
 */
package com.talrinor.rediscluster.exeption;

import java.util.ArrayList;
import java.util.List;

public class ClusterGroupException extends RuntimeException {

  private static final long serialVersionUID = 1577198859067998355L;

  private List<Object> executedResult = null;

  private List<RuntimeException> exceptions = null;

  public ClusterGroupException(List<RuntimeException> causes, List<Object> executedResult) {
    // causes must hold at least one element: an empty list throws IndexOutOfBoundsException, and
    // null throws NullPointerException.
    super(causes.get(0));
    this.executedResult = executedResult;
    this.exceptions = causes;
  }

  public ClusterGroupException(List<RuntimeException> causes) {
    super(causes.get(0));
    this.exceptions = causes;
    // Without supplied results, the list starts empty rather than null.
    this.executedResult = new ArrayList<Object>();
  }

  public List<Object> getExecutedResult() {
    return executedResult;
  }

  public List<RuntimeException> getExceptions() {
    return exceptions;
  }

}
