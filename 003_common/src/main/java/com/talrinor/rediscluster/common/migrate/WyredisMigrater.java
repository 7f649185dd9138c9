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
        long ttl = from.pttl(key);
        // PTTL -1 means no expiry, and RESTORE (which takes milliseconds) treats 0 the same way.
        // Jedis sends the RESTORE TTL as an int, so one past Integer.MAX_VALUE ms (about 24.8 days)
        // is set by PEXPIRE instead.
        ttl = (ttl == -1 ? 0 : ttl);
        to.restore(key, ttl > Integer.MAX_VALUE ? 0 : (int) ttl, val);
        if (ttl > Integer.MAX_VALUE) {
            to.pexpire(key, ttl);
        }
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
        long ttl = from.pttl(key);
        ttl = (ttl == -1 ? 0 : ttl);
        to.restore(key, ttl > Integer.MAX_VALUE ? 0 : (int) ttl, val);
        if (ttl > Integer.MAX_VALUE) {
            to.pexpire(key, ttl);
        }
        from.del(key);
        return true;

    }

}
