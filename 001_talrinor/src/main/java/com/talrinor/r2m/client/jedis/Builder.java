package com.talrinor.r2m.client.jedis;

/**
 * A builder responsible for converting raw reply data into the desired type T.
 */
public abstract class Builder<T> {

  /**
   * Builds the given {@link Object} into the desired T object.
   *
   * @param data the data
   * @return a typed object
   */
  public abstract T build(Object data);
  
  /**
   * A description of the type this Builder builds. e.g. "List&lt;String&gt;"
   *
   * @return the string
   */
  public abstract String type();
}
