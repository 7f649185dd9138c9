package com.talrinor.rediscluster.client.encoder;

import redis.clients.jedis.GeoCoordinate;

/**
 * GeoCoordinate 编码类
 */
public class GeoCoordinateEncoder implements MultiValueEncoder<GeoCoordinate> {
    /**
     * Only the multi-part form is supported, because a coordinate spans several parts.
     */
    public byte[] encode(GeoCoordinate object) {
        throw new UnsupportedOperationException("Not supported.");
    }

    @Override
    public byte[][] encodeMulti(GeoCoordinate object) {
        // Longitude then latitude, the order GEOADD takes them in.
        return new byte[][]{redis.clients.jedis.Protocol.toByteArray(object.getLongitude()), redis.clients.jedis.Protocol.toByteArray(object.getLatitude())};
    }
}
