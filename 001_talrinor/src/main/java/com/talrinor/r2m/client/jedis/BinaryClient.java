package com.talrinor.r2m.client.jedis;

import com.talrinor.r2m.client.util.SafeEncoder;

/**
 * Holds the LINSERT position, named as the callers name it.
 */
public final class BinaryClient {

    private BinaryClient() {
    }

    public enum LIST_POSITION {
        BEFORE, AFTER;
        public final byte[] raw;

        LIST_POSITION() {
            raw = SafeEncoder.encode(name());
        }
    }
}
