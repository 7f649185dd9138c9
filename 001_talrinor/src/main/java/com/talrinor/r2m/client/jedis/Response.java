package com.talrinor.r2m.client.jedis;

import redis.clients.jedis.exceptions.JedisDataException;

/**
 * Holds one raw reply and decodes it with its builder on each get. Unlike the Jedis Response it
 * can be reused: every set replaces the reply, so one instance serves many replies in turn.
 */
public class Response<T> {

    private final Builder<T> builder;
    private Object data;
    private boolean set;

    @SuppressWarnings("unchecked")
    public Response(Builder<?> builder) {
        this.builder = (Builder<T>) builder;
    }

    public void set(Object data) {
        this.data = data;
        this.set = true;
    }

    /**
     * An error reply is thrown; a null reply gives null without calling the builder.
     */
    public T get() {
        if (!set) {
            throw new JedisDataException("Please close pipeline or multi block before calling this method.");
        }
        if (data instanceof JedisDataException) {
            throw (JedisDataException) data;
        }
        return data == null ? null : builder.build(data);
    }
}
