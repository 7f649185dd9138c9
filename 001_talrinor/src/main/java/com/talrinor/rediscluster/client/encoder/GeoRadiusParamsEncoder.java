/*
 * Adapts a GeoRadiusParam to the encoder interface by returning the parts the param object encodes
 * itself; single-array encoding is unsupported and throws.
 */
package com.talrinor.rediscluster.client.encoder;

import com.talrinor.r2m.client.jedis.params.GeoRadiusParam;

public class GeoRadiusParamsEncoder implements MultiValueEncoder<GeoRadiusParam> {
    @Override
    public byte[][] encodeMulti(GeoRadiusParam object) {
        return object.encode();
    }

    @Override
    public byte[] encode(GeoRadiusParam object) {
        throw new UnsupportedOperationException("Not supported.");
    }
}
