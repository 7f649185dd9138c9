/*
 * Encodes a geo coordinate only in multi-part form, as a two-element array whose parts
 * Protocol.toByteArray produces; the single-array encode always throws
 * UnsupportedOperationException.
 */
package com.talrinor.rediscluster.client.encoder;

import redis.clients.jedis.GeoCoordinate;
import redis.clients.jedis.Protocol;

/**
 * GeoCoordinate 编码类
 */
public class GeoCoordinateEncoder implements MultiValueEncoder<GeoCoordinate> {
    public byte[] encode(GeoCoordinate object) {
        throw new UnsupportedOperationException("Not supported.");
    }

    @Override
    public byte[][] encodeMulti(GeoCoordinate object) {
        // Longitude then latitude, the order GEOADD takes them in.
        return new byte[][]{Protocol.toByteArray(object.getLongitude()), Protocol.toByteArray(object.getLatitude())};
    }
}
