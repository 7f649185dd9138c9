/*
 * Wraps SortingParams as a multi-part encoder by returning whatever the params object's own encode
 * produces; the single-array form throws.
 */
package com.talrinor.rediscluster.client.encoder;

import com.talrinor.r2m.client.jedis.SortingParams;

public class SortParamsEncoder implements MultiValueEncoder<SortingParams> {

    @Override
    public byte[][] encodeMulti(SortingParams object) {
        return object.encode();
    }

    @Override
    public byte[] encode(SortingParams object) {
        throw new UnsupportedOperationException("Not supported.");
    }
}
