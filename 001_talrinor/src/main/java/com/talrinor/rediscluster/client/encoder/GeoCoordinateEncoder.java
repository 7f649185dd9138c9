package com.talrinor.rediscluster.client.encoder;

import com.talrinor.r2m.client.jedis.GeoCoordinate;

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
        // The parts and their order come from GeoCoordinate.encode.
        return object.encode();
    }
}
