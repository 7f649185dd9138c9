package com.talrinor.rediscluster.client;

import java.util.List;

/**
 * 批量命令接口
 */
public interface MultiKeysCommands {

    /**
     * Set the respective keys to the respective values.
     *
     * @param keysvalues
     *            the keys and values need to be set
     *
     * @return OK if success
     */
    String mset(byte[]... keysvalues);

    /**
     * Get the values of all the given keys
     *
     * @param keys
     *            the keys
     *
     * @return values of all the given keys
     */
    List<byte[]> mget(byte[]... keys);

    /**
     * Set the respective keys to the respective values.
     *
     * @param keysvalues
     *            the keys and values need to be set
     *
     * @return OK if success
     */
    String mset(String... keysvalues);

    /**
     * Get the values of all the given keys
     *
     * @param keys
     *            the keys
     *
     * @return values of all the given keys
     */
    List<String> mget(String... keys);

    /**
     * Removes the specified keys. A key is ignored if it does not exist.
     *
     * @param keys
     *            the keys need to delete
     * @return The number of keys removed.
     */
    Long del(byte[]... keys);

    /**
     * Removes the specified keys. A key is ignored if it does not exist.
     *
     * @param keys
     *            the keys need to delete
     * @return The number of keys removed.
     */
    Long del(String... keys);

    /**
     * This command is very similar to DEL, unlink just unlinks the keys from the
     * keyspace. The actual removal of data will happen asynchronously,
     * so it's very efficient, even if the value is big.
     *
     * @param keys the cache keys need to delete
     * @return the result
     */
    Long unlink(byte[]... keys);

    /**
     * This command is very similar to DEL, unlink just unlinks the keys from the
     * keyspace. The actual removal of data will happen asynchronously,
     * so it's very efficient, even if the value is big.
     *
     * @param keys the cache keys need to delete
     * @return the result
     */
    Long unlink(String... keys);
}
