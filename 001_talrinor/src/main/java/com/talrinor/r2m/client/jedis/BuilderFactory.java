/*
 * Adapts the Jedis decoding builders to this package's Builder type so that Response can decode
 * pipelined replies with them. Each constant is made once, at class load, by of, which wraps one
 * Jedis builder: build forwards the raw reply to it and type reports its string form.
 */
package com.talrinor.r2m.client.jedis;

import java.util.List;
import java.util.Map;
import java.util.Set;

import redis.clients.jedis.GeoCoordinate;
import redis.clients.jedis.GeoRadiusResponse;
import redis.clients.jedis.Tuple;

/**
 * The Jedis builders as fork Builders. type() is the Jedis builder's description, which differs
 * for every decoding, so builders of one type may share a Response.
 */
public final class BuilderFactory {

    public static final Builder<Long> LONG = of(redis.clients.jedis.BuilderFactory.LONG);
    public static final Builder<String> STRING = of(redis.clients.jedis.BuilderFactory.STRING);
    public static final Builder<Boolean> BOOLEAN = of(redis.clients.jedis.BuilderFactory.BOOLEAN);
    public static final Builder<Double> DOUBLE = of(redis.clients.jedis.BuilderFactory.DOUBLE);
    public static final Builder<byte[]> BYTE_ARRAY = of(redis.clients.jedis.BuilderFactory.BYTE_ARRAY);
    public static final Builder<List<byte[]>> BYTE_ARRAY_LIST = of(redis.clients.jedis.BuilderFactory.BYTE_ARRAY_LIST);
    public static final Builder<Map<byte[], byte[]>> BYTE_ARRAY_MAP = of(redis.clients.jedis.BuilderFactory.BYTE_ARRAY_MAP);
    public static final Builder<Set<byte[]>> BYTE_ARRAY_ZSET = of(redis.clients.jedis.BuilderFactory.BYTE_ARRAY_ZSET);
    public static final Builder<List<GeoRadiusResponse>> GEORADIUS_WITH_PARAMS_RESULT =
            of(redis.clients.jedis.BuilderFactory.GEORADIUS_WITH_PARAMS_RESULT);
    public static final Builder<List<GeoCoordinate>> GEO_COORDINATE_LIST = of(redis.clients.jedis.BuilderFactory.GEO_COORDINATE_LIST);
    public static final Builder<List<Long>> LONG_LIST = of(redis.clients.jedis.BuilderFactory.LONG_LIST);
    public static final Builder<List<String>> STRING_LIST = of(redis.clients.jedis.BuilderFactory.STRING_LIST);
    public static final Builder<Map<String, String>> STRING_MAP = of(redis.clients.jedis.BuilderFactory.STRING_MAP);
    public static final Builder<Set<String>> STRING_SET = of(redis.clients.jedis.BuilderFactory.STRING_SET);
    public static final Builder<Set<String>> STRING_ZSET = of(redis.clients.jedis.BuilderFactory.STRING_ZSET);
    public static final Builder<Set<Tuple>> TUPLE_ZSET = of(redis.clients.jedis.BuilderFactory.TUPLE_ZSET);
    /**
     * Decodes exactly as TUPLE_ZSET.
     */
    public static final Builder<Set<Tuple>> TUPLE_ZSET_BINARY = TUPLE_ZSET;

    private BuilderFactory() {
    }

    /**
     * The returned anonymous builder holds no state besides the wrapped Jedis builder, so one
     * instance serves every reply decoded with that constant.
     */
    private static <T> Builder<T> of(final redis.clients.jedis.Builder<T> builder) {
        return new Builder<T>() {
            @Override
            public T build(Object data) {
                // The raw reply is passed unchanged; Response.get has already thrown error replies
                // and returned null for null replies before it calls this.
                return builder.build(data);
            }

            @Override
            public String type() {
                // Two constants give the same type only when their Jedis builders print alike;
                // TUPLE_ZSET_BINARY, being the same object as TUPLE_ZSET, always does.
                return builder.toString();
            }
        };
    }
}
