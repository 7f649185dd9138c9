package com.talrinor.r2m.client.jedis.params;

import java.util.ArrayList;
import java.util.List;

/**
 * Jedis GeoRadiusParam that also carries leading arguments (longitude, latitude, radius, unit), so
 * that encode gives the whole tail of a GEORADIUS command.
 */
public class GeoRadiusParam extends redis.clients.jedis.params.GeoRadiusParam {

    private final List<byte[]> args = new ArrayList<byte[]>();

    public GeoRadiusParam of(byte[] arg) {
        args.add(arg);
        return this;
    }

    /**
     * The arguments given to of, in order, then the option words (WITHCOORD, WITHDIST, COUNT n,
     * ASC or DESC).
     */
    public byte[][] encode() {
        return getByteParams(args.toArray(new byte[0][]));
    }
}
