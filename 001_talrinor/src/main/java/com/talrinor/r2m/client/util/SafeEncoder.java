package com.talrinor.r2m.client.util;

/**
 * Delegates to the Jedis SafeEncoder and adds a form for generic keys and values: byte[] is sent
 * as is, anything else as the UTF-8 bytes of its string form.
 */
public final class SafeEncoder {

    private SafeEncoder() {
    }

    public static byte[] encode(final String str) {
        return redis.clients.jedis.util.SafeEncoder.encode(str);
    }

    public static String encode(final byte[] data) {
        return redis.clients.jedis.util.SafeEncoder.encode(data);
    }

    public static byte[] encode(final Object obj) {
        if (obj instanceof byte[]) {
            return (byte[]) obj;
        }
        // null is refused by the String form, as for any value sent to redis
        return encode(obj == null ? null : obj.toString());
    }
}
