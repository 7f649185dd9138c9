package com.talrinor.rediscluster.common.migrate;

import redis.clients.jedis.Jedis;

public class WyredisMigrater implements IMigrater {

    public boolean migrate(Jedis from, Jedis to, String key, int defaultttl) {
        // If the target already has the key, the target copy is kept and only the source copy is
        // deleted.
        if (to.exists(key)) {
            from.del(key);
            return true;
        }
        byte[] val = from.dump(key);
        // DUMP returns null when the source has no such key. Nothing is written in that case.
        if (val == null) {
            return false;
        }
        int ttl = from.ttl(key).intValue();
        // TTL -1 means no expiry, and RESTORE treats 0 the same way; RESTORE takes milliseconds.
        ttl = (ttl == -1 ? 0 : ttl * 1000);
        to.restore(key, ttl, val);
        from.del(key);
        return true;
    }

    public boolean migrate(Jedis from, Jedis to, byte[] key, int defaultttl) {
        if (to.exists(key)) {
            from.del(key);
            return true;
        }
        byte[] val = from.dump(key);
        if (val == null) {
            return false;
        }
        int ttl = from.ttl(key).intValue();
        ttl = (ttl == -1 ? 0 : ttl * 1000);
        to.restore(key, ttl, val);
        from.del(key);
        return true;

    }

}
