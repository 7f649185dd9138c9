/*
 * Wraps single-key Redis write commands so that each one runs through a
 * SyncCacheClientActionCommand built from the inherited connectionHandler and readWriteConfig plus
 * the caller's syncNum and syncTimeout. Every public method creates a fresh anonymous command
 * whose execute issues exactly one Jedis call with the captured arguments, then calls syncRun with
 * the same key and returns what syncRun yields. returnValue turns the stored reply res into the
 * method's result, either unchanged, through isOk, or by comparing it with 1. Byte-array and
 * String overloads come in pairs that differ only in argument types, and no state is kept on the
 * client between calls.
 */
package com.talrinor.rediscluster.client;

import com.talrinor.r2m.client.jedis.BinaryClient;
import redis.clients.jedis.GeoCoordinate;
import com.talrinor.r2m.client.jedis.Jedis;
import com.talrinor.rediscluster.client.annotation.Key;

import java.util.Map;

/**
 * connectionHandler and readWriteConfig are not declared in this class and are read from the
 * instance on every call, so each command picks up whatever values they hold at that moment; the
 * parameters are declared final because the anonymous command classes below capture them.
 */
public abstract class AbstractSyncCacheClusterClient extends AbstractBinaryCacheClusterClient implements SyncCommands {
    /**
     * The type pair <String, Boolean> means execute yields the raw SET reply and the method yields
     * a Boolean; judge and returnValue apply the same isOk test, one to the reply handed to it and
     * one to the stored res, so both give the same verdict for the same reply.
     */
    @Override
    public Boolean syncSet(@Key final String key, final String value, int syncNum, long syncTimeout) {
        return new SyncCacheClientActionCommand<String, Boolean>(connectionHandler, readWriteConfig, syncNum,
                syncTimeout) {
            @Override
            public String execute(Jedis connection) {
                // SET replaces any existing value of any type and, by Redis semantics, drops any
                // time to live the key had, so a key that was due to expire no longer expires
                // after this call.
                return connection.set(key, value);
            }

            // Only the set, setex and psetex overloads override judge; every other method in this
            // class leaves judge to the base command.
            @Override
            public Boolean judge(String res) {
                return isOk(res);
            }

            // returnValue takes no argument and reads the inherited field res, which is where
            // these overrides find the reply that execute returned.
            @Override
            public Boolean returnValue() {
                return isOk(res);
            }
        }.syncRun(key);
    }

    /**
     * Same flow as the String overload; key and value are sent as raw bytes, so this method
     * applies no character encoding of its own and the caller controls the exact bytes stored.
     */
    @Override
    public Boolean syncSet(@Key final byte[] key, final byte[] value, int syncNum, long syncTimeout) {
        return new SyncCacheClientActionCommand<String, Boolean>(connectionHandler, readWriteConfig, syncNum,
                syncTimeout) {
            @Override
            public String execute(Jedis connection) {
                return connection.set(key, value);
            }

            @Override
            public Boolean judge(String res) {
                return isOk(res);
            }

            @Override
            public Boolean returnValue() {
                return isOk(res);
            }
        }.syncRun(key);
    }

    /**
     * res is the string length after the overwrite; for a key holding "Hello", writing "X" at
     * offset 6 gives 7, because Redis pads the gap at index 5 with a zero byte.
     */
    @Override
    public Long syncSetRange(@Key final byte[] key, final byte[] value, final long offset, int syncNum, long syncTimeout) {
        return new SyncCacheClientActionCommand<Long, Long>(connectionHandler, readWriteConfig, syncNum, syncTimeout) {
            @Override
            public Long execute(Jedis connection) {
                // The arguments are reordered here: the method signature puts value before offset,
                // while setrange takes offset before value.
                return connection.setrange(key, offset, value);
            }

            @Override
            public Long returnValue() {
                return this.res;
            }
        }.syncRun(key);
    }

    /**
     * String form of syncSetRange; offset counts bytes, so for multi-byte characters it does not
     * match a character index in the Java string.
     */
    @Override
    public Long syncSetRange(@Key final String key, final String value, final long offset, int syncNum, long syncTimeout) {
        return new SyncCacheClientActionCommand<Long, Long>(connectionHandler, readWriteConfig, syncNum, syncTimeout) {
            @Override
            public Long execute(Jedis connection) {
                return connection.setrange(key, offset, value);
            }

            @Override
            public Long returnValue() {
                return this.res;
            }
        }.syncRun(key);
    }

    /**
     * res is the number of keys removed, 1 when the key existed and 0 when it did not; the count
     * is passed on as a Long, not turned into a Boolean.
     */
    @Override
    public Long syncDel(@Key final byte[] key, int syncNum, long syncTimeout) {
        return new SyncCacheClientActionCommand<Long, Long>(connectionHandler, readWriteConfig, syncNum, syncTimeout) {
            @Override
            public Long execute(Jedis connection) {
                return connection.del(key);
            }

            @Override
            public Long returnValue() {
                return this.res;
            }
        }.syncRun(key);
    }

    /**
     * String form of syncDel with the same 1 or 0 result; deleting a key that is already gone is
     * not an error and simply yields 0.
     */
    @Override
    public Long syncDel(@Key final String key, int syncNum, long syncTimeout) {
        return new SyncCacheClientActionCommand<Long, Long>(connectionHandler, readWriteConfig, syncNum, syncTimeout) {
            @Override
            public Long execute(Jedis connection) {
                return connection.del(key);
            }

            @Override
            public Long returnValue() {
                return this.res;
            }
        }.syncRun(key);
    }

    /**
     * Counts removed keys just like del, so 1 or 0 here, but Redis reclaims the value's memory in
     * the background, so a very large value does not hold up the reply.
     */
    @Override
    public Long syncUnlink(@Key final byte[] key, int syncNum, long syncTimeout) {
        return new SyncCacheClientActionCommand<Long, Long>(connectionHandler, readWriteConfig, syncNum, syncTimeout) {
            @Override
            public Long execute(Jedis connection) {
                return connection.unlink(key);
            }

            @Override
            public Long returnValue() {
                return this.res;
            }
        }.syncRun(key);
    }

    /**
     * String form of syncUnlink; the key disappears from the keyspace at once even though its
     * memory is freed later.
     */
    @Override
    public Long syncUnlink(@Key final String key, int syncNum, long syncTimeout) {
        return new SyncCacheClientActionCommand<Long, Long>(connectionHandler, readWriteConfig, syncNum, syncTimeout) {
            @Override
            public Long execute(Jedis connection) {
                return connection.unlink(key);
            }

            @Override
            public Long returnValue() {
                return this.res;
            }
        }.syncRun(key);
    }

    /**
     * The expire family compares res with 1: Redis replies 1 when the timeout was applied and 0
     * when the key does not exist, so a missing key yields false rather than an exception.
     */
    @Override
    public Boolean syncExpire(@Key final byte[] key, final int timeout, int syncNum, long syncTimeout) {
        return new SyncCacheClientActionCommand<Long, Boolean>(connectionHandler, readWriteConfig, syncNum, syncTimeout) {
            @Override
            public Long execute(Jedis connection) {
                return connection.expire(key, timeout);
            }

            @Override
            public Boolean returnValue() {
                // res is a Long, and == 1 unboxes it and compares the number, so 1 gives true and
                // 0 gives false.
                return this.res == 1;
            }
        }.syncRun(key);
    }

    /**
     * timeout is a duration in seconds counted from when the command runs; 60 makes the key vanish
     * one minute later, and calling again resets the countdown.
     */
    @Override
    public Boolean syncExpire(@Key final String key, final int timeout, int syncNum, long syncTimeout) {
        return new SyncCacheClientActionCommand<Long, Boolean>(connectionHandler, readWriteConfig, syncNum, syncTimeout) {
            @Override
            public Long execute(Jedis connection) {
                return connection.expire(key, timeout);
            }

            @Override
            public Boolean returnValue() {
                return this.res == 1;
            }
        }.syncRun(key);
    }

    /**
     * Same as syncExpire but the duration is in milliseconds, so 1500 means one and a half
     * seconds; the result is again true only for a reply of 1.
     */
    @Override
    public Boolean syncPExpire(@Key final byte[] key, final long timeout, int syncNum, long syncTimeout) {
        return new SyncCacheClientActionCommand<Long, Boolean>(connectionHandler, readWriteConfig, syncNum, syncTimeout) {
            @Override
            public Long execute(Jedis connection) {
                return connection.pexpire(key, timeout);
            }

            @Override
            public Boolean returnValue() {
                return this.res == 1;
            }
        }.syncRun(key);
    }

    /**
     * String form of syncPExpire; a missing key returns false and sets nothing.
     */
    @Override
    public Boolean syncPExpire(@Key final String key, final long timeout, int syncNum, long syncTimeout) {
        return new SyncCacheClientActionCommand<Long, Boolean>(connectionHandler, readWriteConfig, syncNum, syncTimeout) {
            @Override
            public Long execute(Jedis connection) {
                return connection.pexpire(key, timeout);
            }

            @Override
            public Boolean returnValue() {
                return this.res == 1;
            }
        }.syncRun(key);
    }

    /**
     * secondsTimestamp is an absolute Unix time in seconds, not a duration; a time already past
     * makes Redis delete the key at once, and the reply is still 1 if the key existed, so true
     * does not mean the key survives.
     */
    @Override
    public Boolean syncExpireAt(@Key final byte[] key, final long secondsTimestamp, int syncNum, long syncTimeout) {
        return new SyncCacheClientActionCommand<Long, Boolean>(connectionHandler, readWriteConfig, syncNum, syncTimeout) {
            @Override
            public Long execute(Jedis connection) {
                return connection.expireAt(key, secondsTimestamp);
            }

            @Override
            public Boolean returnValue() {
                return this.res == 1;
            }
        }.syncRun(key);
    }

    /**
     * String form of syncExpireAt with the same absolute-seconds rule; passing a duration such as
     * 60 by mistake lands far in the past and removes the key.
     */
    @Override
    public Boolean syncExpireAt(@Key final String key, final long secondsTimestamp, int syncNum, long syncTimeout) {
        return new SyncCacheClientActionCommand<Long, Boolean>(connectionHandler, readWriteConfig, syncNum, syncTimeout) {
            @Override
            public Long execute(Jedis connection) {
                return connection.expireAt(key, secondsTimestamp);
            }

            @Override
            public Boolean returnValue() {
                return this.res == 1;
            }
        }.syncRun(key);
    }

    /**
     * millisecondsTimestamp is an absolute Unix time in milliseconds, e.g.
     * System.currentTimeMillis() plus 5000 for five seconds from now.
     */
    @Override
    public Boolean syncPExpireAt(@Key final byte[] key, final long millisecondsTimestamp, int syncNum, long syncTimeout) {
        return new SyncCacheClientActionCommand<Long, Boolean>(connectionHandler, readWriteConfig, syncNum, syncTimeout) {
            @Override
            public Long execute(Jedis connection) {
                return connection.pexpireAt(key, millisecondsTimestamp);
            }

            @Override
            public Boolean returnValue() {
                return this.res == 1;
            }
        }.syncRun(key);
    }

    /**
     * String form of syncPExpireAt; the true or false result follows the same 1 or 0 reply as the
     * other expire methods.
     */
    @Override
    public Boolean syncPExpireAt(@Key final String key, final long millisecondsTimestamp, int syncNum, long syncTimeout) {
        return new SyncCacheClientActionCommand<Long, Boolean>(connectionHandler, readWriteConfig, syncNum, syncTimeout) {
            @Override
            public Long execute(Jedis connection) {
                return connection.pexpireAt(key, millisecondsTimestamp);
            }

            @Override
            public Boolean returnValue() {
                return this.res == 1;
            }
        }.syncRun(key);
    }

    /**
     * res is the value the key held before this write, which Redis returns as null when the key
     * did not exist; the new value is stored in both cases.
     */
    @Override
    public byte[] syncGetSet(@Key final byte[] key, final byte[] value, int syncNum, long syncTimeout) {
        return new SyncCacheClientActionCommand<byte[], byte[]>(connectionHandler, readWriteConfig, syncNum,
                syncTimeout) {
            @Override
            public byte[] execute(Jedis connection) {
                return connection.getSet(key, value);
            }

            @Override
            public byte[] returnValue() {
                return this.res;
            }
        }.syncRun(key);
    }

    /**
     * String form of syncGetSet; a null result means the key was absent before, not that the write
     * failed.
     */
    @Override
    public String syncGetSet(@Key final String key, final String value, int syncNum, long syncTimeout) {
        return new SyncCacheClientActionCommand<String, String>(connectionHandler, readWriteConfig, syncNum,
                syncTimeout) {
            @Override
            public String execute(Jedis connection) {
                return connection.getSet(key, value);
            }

            @Override
            public String returnValue() {
                return this.res;
            }
        }.syncRun(key);
    }

    /**
     * Redis replies 1 when the key was created and 0 when it already existed, so false means the
     * existing value was left untouched.
     */
    @Override
    public Boolean syncSetNX(@Key final byte[] key, final byte[] value, int syncNum, long syncTimeout) {
        return new SyncCacheClientActionCommand<Long, Boolean>(connectionHandler, readWriteConfig, syncNum, syncTimeout) {
            @Override
            public Long execute(Jedis connection) {
                return connection.setnx(key, value);
            }

            @Override
            public Boolean returnValue() {
                return this.res == 1;
            }
        }.syncRun(key);
    }

    /**
     * String form of syncSetNX; two callers racing on the same key can only both see true if the
     * key is removed in between.
     */
    @Override
    public Boolean syncSetNX(@Key final String key, final String value, int syncNum, long syncTimeout) {
        return new SyncCacheClientActionCommand<Long, Boolean>(connectionHandler, readWriteConfig, syncNum, syncTimeout) {
            @Override
            public Long execute(Jedis connection) {
                return connection.setnx(key, value);
            }

            @Override
            public Boolean returnValue() {
                return this.res == 1;
            }
        }.syncRun(key);
    }

    /**
     * timeout is in seconds, and value and expiry are written in one command, so the key never
     * exists without its time to live; setex takes timeout before value, matching this method's
     * parameter order.
     */
    @Override
    public Boolean syncSetEx(@Key final byte[] key, final int timeout, final byte[] value, int syncNum, long syncTimeout) {
        return new SyncCacheClientActionCommand<String, Boolean>(connectionHandler, readWriteConfig, syncNum,
                syncTimeout) {
            @Override
            public String execute(Jedis connection) {
                return connection.setex(key, timeout, value);
            }

            @Override
            public Boolean judge(String mResult) {
                return isOk(mResult);
            }

            @Override
            public Boolean returnValue() {
                return isOk(this.res);
            }
        }.syncRun(key);
    }

    /**
     * String form of syncSetEx; judge and returnValue both pass the reply through isOk, as in
     * syncSet.
     */
    @Override
    public Boolean syncSetEx(@Key final String key, final int timeout, final String value, int syncNum, long syncTimeout) {
        return new SyncCacheClientActionCommand<String, Boolean>(connectionHandler, readWriteConfig, syncNum,
                syncTimeout) {
            @Override
            public String execute(Jedis connection) {
                return connection.setex(key, timeout, value);
            }

            @Override
            public Boolean judge(String mResult) {
                return isOk(mResult);
            }

            @Override
            public Boolean returnValue() {
                return isOk(this.res);
            }
        }.syncRun(key);
    }

    /**
     * Like syncSetEx but the time to live is in milliseconds, so 250 keeps the key for a quarter
     * of a second.
     */
    @Override
    public Boolean syncPSetEx(@Key final byte[] key, final long timeout, final byte[] value, int syncNum, long syncTimeout) {
        return new SyncCacheClientActionCommand<String, Boolean>(connectionHandler, readWriteConfig, syncNum,
                syncTimeout) {
            @Override
            public String execute(Jedis connection) {
                return connection.psetex(key, timeout, value);
            }

            @Override
            public Boolean judge(String mResult) {
                return isOk(mResult);
            }

            @Override
            public Boolean returnValue() {
                return isOk(this.res);
            }
        }.syncRun(key);
    }

    /**
     * String form of syncPSetEx with the same millisecond time to live and isOk result.
     */
    @Override
    public Boolean syncPSetEx(@Key final String key, final long timeout, final String value, int syncNum, long syncTimeout) {
        return new SyncCacheClientActionCommand<String, Boolean>(connectionHandler, readWriteConfig, syncNum,
                syncTimeout) {
            @Override
            public String execute(Jedis connection) {
                return connection.psetex(key, timeout, value);
            }

            @Override
            public Boolean judge(String mResult) {
                return isOk(mResult);
            }

            @Override
            public Boolean returnValue() {
                return isOk(this.res);
            }
        }.syncRun(key);
    }

    /**
     * A missing key is treated as 0, so the first decr returns -1; a value that is not an integer
     * makes Redis reply with an error instead of a number.
     */
    @Override
    public Long syncDecr(@Key final byte[] key, int syncNum, long syncTimeout) {
        return new SyncCacheClientActionCommand<Long, Long>(connectionHandler, readWriteConfig, syncNum, syncTimeout) {
            @Override
            public Long execute(Jedis connection) {
                return connection.decr(key);
            }

            @Override
            public Long returnValue() {
                return this.res;
            }
        }.syncRun(key);
    }

    /**
     * String form of syncDecr; res is the value after the decrement, not before it.
     */
    @Override
    public Long syncDecr(@Key final String key, int syncNum, long syncTimeout) {
        return new SyncCacheClientActionCommand<Long, Long>(connectionHandler, readWriteConfig, syncNum, syncTimeout) {
            @Override
            public Long execute(Jedis connection) {
                return connection.decr(key);
            }

            @Override
            public Long returnValue() {
                return this.res;
            }
        }.syncRun(key);
    }

    /**
     * delta is subtracted from the stored integer, e.g. delta 5 on a key holding 12 stores and
     * returns 7; a negative delta increases the value.
     */
    @Override
    public Long syncDecrBy(@Key final byte[] key, final long delta, int syncNum, long syncTimeout) {
        return new SyncCacheClientActionCommand<Long, Long>(connectionHandler, readWriteConfig, syncNum, syncTimeout) {
            @Override
            public Long execute(Jedis connection) {
                return connection.decrBy(key, delta);
            }

            @Override
            public Long returnValue() {
                return this.res;
            }
        }.syncRun(key);
    }

    /**
     * String form of syncDecrBy; a missing key starts at 0, so delta 3 returns -3.
     */
    @Override
    public Long syncDecrBy(@Key final String key, final long delta, int syncNum, long syncTimeout) {
        return new SyncCacheClientActionCommand<Long, Long>(connectionHandler, readWriteConfig, syncNum, syncTimeout) {
            @Override
            public Long execute(Jedis connection) {
                return connection.decrBy(key, delta);
            }

            @Override
            public Long returnValue() {
                return this.res;
            }
        }.syncRun(key);
    }

    /**
     * A missing key is treated as 0, so the first incr returns 1; each later call returns the
     * value after adding one.
     */
    @Override
    public Long syncIncr(@Key final byte[] key, int syncNum, long syncTimeout) {
        return new SyncCacheClientActionCommand<Long, Long>(connectionHandler, readWriteConfig, syncNum, syncTimeout) {
            @Override
            public Long execute(Jedis connection) {
                return connection.incr(key);
            }

            @Override
            public Long returnValue() {
                return this.res;
            }
        }.syncRun(key);
    }

    /**
     * String form of syncIncr; the stored text must parse as a 64-bit integer or Redis replies
     * with an error.
     */
    @Override
    public Long syncIncr(@Key final String key, int syncNum, long syncTimeout) {
        return new SyncCacheClientActionCommand<Long, Long>(connectionHandler, readWriteConfig, syncNum, syncTimeout) {
            @Override
            public Long execute(Jedis connection) {
                return connection.incr(key);
            }

            @Override
            public Long returnValue() {
                return this.res;
            }
        }.syncRun(key);
    }

    /**
     * Adds delta to the stored integer and returns the sum, e.g. delta 10 on a key holding 5
     * returns 15.
     */
    @Override
    public Long syncIncrBy(@Key final byte[] key, final long delta, int syncNum, long syncTimeout) {
        return new SyncCacheClientActionCommand<Long, Long>(connectionHandler, readWriteConfig, syncNum, syncTimeout) {
            @Override
            public Long execute(Jedis connection) {
                return connection.incrBy(key, delta);
            }

            @Override
            public Long returnValue() {
                return this.res;
            }
        }.syncRun(key);
    }

    /**
     * String form of the long syncIncrBy; which overload runs depends on the static type of delta,
     * so passing 3 picks this one and 3.0 picks the double one.
     */
    @Override
    public Long syncIncrBy(@Key final String key, final long delta, int syncNum, long syncTimeout) {
        return new SyncCacheClientActionCommand<Long, Long>(connectionHandler, readWriteConfig, syncNum, syncTimeout) {
            @Override
            public Long execute(Jedis connection) {
                return connection.incrBy(key, delta);
            }

            @Override
            public Long returnValue() {
                return this.res;
            }
        }.syncRun(key);
    }

    /**
     * Uses INCRBYFLOAT although the method shares the name syncIncrBy; a missing key counts as 0,
     * so delta 2.5 returns 2.5, and the reply is parsed into a Double.
     */
    @Override
    public Double syncIncrBy(@Key final byte[] key, final double delta, int syncNum, long syncTimeout) {
        return new SyncCacheClientActionCommand<Double, Double>(connectionHandler, readWriteConfig, syncNum,
                syncTimeout) {
            @Override
            public Double execute(Jedis connection) {
                return connection.incrByFloat(key, delta);
            }

            @Override
            public Double returnValue() {
                return this.res;
            }
        }.syncRun(key);
    }

    /**
     * String form of the floating-point syncIncrBy; 10.5 plus 0.25 stores and returns 10.75.
     */
    @Override
    public Double syncIncrBy(@Key final String key, final double delta, int syncNum, long syncTimeout) {
        return new SyncCacheClientActionCommand<Double, Double>(connectionHandler, readWriteConfig, syncNum,
                syncTimeout) {
            @Override
            public Double execute(Jedis connection) {
                return connection.incrByFloat(key, delta);
            }

            @Override
            public Double returnValue() {
                return this.res;
            }
        }.syncRun(key);
    }

    /**
     * res is the length after appending, e.g. "ab" followed by "cd" gives 4; a missing key is
     * created as if empty, so the result then equals the length of value.
     */
    @Override
    public Long syncAppend(@Key final byte[] key, final byte[] value, int syncNum, long syncTimeout) {
        return new SyncCacheClientActionCommand<Long, Long>(connectionHandler, readWriteConfig, syncNum, syncTimeout) {
            @Override
            public Long execute(Jedis connection) {
                return connection.append(key, value);
            }

            @Override
            public Long returnValue() {
                return this.res;
            }
        }.syncRun(key);
    }

    /**
     * String form of syncAppend; the returned length counts bytes stored, which can exceed the
     * Java string length for non-ASCII text.
     */
    @Override
    public Long syncAppend(@Key final String key, final String value, int syncNum, long syncTimeout) {
        return new SyncCacheClientActionCommand<Long, Long>(connectionHandler, readWriteConfig, syncNum, syncTimeout) {
            @Override
            public Long execute(Jedis connection) {
                return connection.append(key, value);
            }

            @Override
            public Long returnValue() {
                return this.res;
            }
        }.syncRun(key);
    }

    /**
     * HSET replies 1 when field is new and 0 when an existing field is overwritten, so false here
     * still means the value was written.
     */
    @Override
    public Boolean syncHSet(@Key final byte[] key, final byte[] field, final byte[] value, int syncNum, long syncTimeout) {
        return new SyncCacheClientActionCommand<Long, Boolean>(connectionHandler, readWriteConfig, syncNum, syncTimeout) {
            @Override
            public Long execute(Jedis connection) {
                return connection.hset(key, field, value);
            }

            @Override
            public Boolean returnValue() {
                return this.res == 1;
            }
        }.syncRun(key);
    }

    /**
     * String form of syncHSet; callers must not read false as failure, only as an update of a
     * field that already existed.
     */
    @Override
    public Boolean syncHSet(@Key final String key, final String field, final String value, int syncNum, long syncTimeout) {
        return new SyncCacheClientActionCommand<Long, Boolean>(connectionHandler, readWriteConfig, syncNum, syncTimeout) {
            @Override
            public Long execute(Jedis connection) {
                return connection.hset(key, field, value);
            }

            @Override
            public Boolean returnValue() {
                return this.res == 1;
            }
        }.syncRun(key);
    }

    /**
     * HSETNX writes only when field is absent: 1 means it was set, 0 means the field already
     * existed and keeps its old value.
     */
    @Override
    public Boolean syncHSetNX(@Key final byte[] key, final byte[] field, final byte[] value, int syncNum, long syncTimeout) {
        return new SyncCacheClientActionCommand<Long, Boolean>(connectionHandler, readWriteConfig, syncNum, syncTimeout) {
            @Override
            public Long execute(Jedis connection) {
                return connection.hsetnx(key, field, value);
            }

            @Override
            public Boolean returnValue() {
                return this.res == 1;
            }
        }.syncRun(key);
    }

    /**
     * String form of syncHSetNX with the same 1 or 0 to Boolean mapping.
     */
    @Override
    public Boolean syncHSetNX(@Key final String key, final String field, final String value, int syncNum, long syncTimeout) {
        return new SyncCacheClientActionCommand<Long, Boolean>(connectionHandler, readWriteConfig, syncNum, syncTimeout) {
            @Override
            public Long execute(Jedis connection) {
                return connection.hsetnx(key, field, value);
            }

            @Override
            public Boolean returnValue() {
                return this.res == 1;
            }
        }.syncRun(key);
    }

    /**
     * Writes every pair of hashes in one command and yields a Boolean via isOk; an empty map
     * leaves Redis with too few arguments, which it rejects with an error.
     */
    @Override
    public Boolean syncHMSet(@Key final byte[] key, final Map<byte[], byte[]> hashes, int syncNum, long syncTimeout) {
        return new SyncCacheClientActionCommand<String, Boolean>(connectionHandler, readWriteConfig, syncNum,
                syncTimeout) {
            @Override
            public String execute(Jedis connection) {
                return connection.hmset(key, hashes);
            }

            @Override
            public Boolean returnValue() {
                return isOk(this.res);
            }
        }.syncRun(key);
    }

    /**
     * String form of syncHMSet; existing fields in the hash that are not in the map are left as
     * they are.
     */
    @Override
    public Boolean syncHMSet(@Key final String key, final Map<String, String> hashes, int syncNum, long syncTimeout) {
        return new SyncCacheClientActionCommand<String, Boolean>(connectionHandler, readWriteConfig, syncNum,
                syncTimeout) {
            @Override
            public String execute(Jedis connection) {
                return connection.hmset(key, hashes);
            }

            @Override
            public Boolean returnValue() {
                return isOk(this.res);
            }
        }.syncRun(key);
    }

    /**
     * A missing hash or field starts at 0, so delta 4 returns 4; res is the field's value after
     * the increment.
     */
    @Override
    public Long syncHIncrBy(@Key final byte[] key, final byte[] field, final long delta, int syncNum, long syncTimeout) {
        return new SyncCacheClientActionCommand<Long, Long>(connectionHandler, readWriteConfig, syncNum, syncTimeout) {
            @Override
            public Long execute(Jedis connection) {
                return connection.hincrBy(key, field, delta);
            }

            @Override
            public Long returnValue() {
                return this.res;
            }
        }.syncRun(key);
    }

    /**
     * String form of the long syncHIncrBy; the field must hold an integer or Redis replies with an
     * error.
     */
    @Override
    public Long syncHIncrBy(@Key final String key, final String field, final long delta, int syncNum, long syncTimeout) {
        return new SyncCacheClientActionCommand<Long, Long>(connectionHandler, readWriteConfig, syncNum, syncTimeout) {
            @Override
            public Long execute(Jedis connection) {
                return connection.hincrBy(key, field, delta);
            }

            @Override
            public Long returnValue() {
                return this.res;
            }
        }.syncRun(key);
    }

    /**
     * Uses HINCRBYFLOAT; a field holding 1.5 with delta 0.5 returns 2.0, and a missing field
     * counts as 0.
     */
    @Override
    public Double syncHIncrBy(@Key final byte[] key, final byte[] field, final double delta, int syncNum,
                              long syncTimeout) {
        return new SyncCacheClientActionCommand<Double, Double>(connectionHandler, readWriteConfig, syncNum,
                syncTimeout) {
            @Override
            public Double execute(Jedis connection) {
                return connection.hincrByFloat(key, field, delta);
            }

            @Override
            public Double returnValue() {
                return this.res;
            }
        }.syncRun(key);
    }

    /**
     * String form of the floating-point syncHIncrBy; overload choice again follows the static type
     * of delta.
     */
    @Override
    public Double syncHIncrBy(@Key final String key, final String field, final double delta, int syncNum,
                              long syncTimeout) {
        return new SyncCacheClientActionCommand<Double, Double>(connectionHandler, readWriteConfig, syncNum,
                syncTimeout) {
            @Override
            public Double execute(Jedis connection) {
                return connection.hincrByFloat(key, field, delta);
            }

            @Override
            public Double returnValue() {
                return this.res;
            }
        }.syncRun(key);
    }

    /**
     * fields comes last so it can be varargs; res counts only fields that existed, so removing a
     * and b when only a is present gives 1.
     */
    @Override
    public Long syncHDel(@Key final byte[] key, int syncNum, long syncTimeout, final byte[]... fields) {
        return new SyncCacheClientActionCommand<Long, Long>(connectionHandler, readWriteConfig, syncNum, syncTimeout) {
            @Override
            public Long execute(Jedis connection) {
                return connection.hdel(key, fields);
            }

            @Override
            public Long returnValue() {
                return this.res;
            }
        }.syncRun(key);
    }

    /**
     * String form of syncHDel; naming a field twice still counts it once, since the second removal
     * finds nothing.
     */
    @Override
    public Long syncHDel(@Key final String key, int syncNum, long syncTimeout, final String... fields) {
        return new SyncCacheClientActionCommand<Long, Long>(connectionHandler, readWriteConfig, syncNum, syncTimeout) {
            @Override
            public Long execute(Jedis connection) {
                return connection.hdel(key, fields);
            }

            @Override
            public Long returnValue() {
                return this.res;
            }
        }.syncRun(key);
    }

    /**
     * values are appended to the tail in the given order, and res is the list length afterwards,
     * e.g. pushing x and y onto a two-element list gives 4.
     */
    @Override
    public Long syncRPush(@Key final byte[] key, int syncNum, long syncTimeout, final byte[]... values) {
        return new SyncCacheClientActionCommand<Long, Long>(connectionHandler, readWriteConfig, syncNum, syncTimeout) {
            @Override
            public Long execute(Jedis connection) {
                return connection.rpush(key, values);
            }

            @Override
            public Long returnValue() {
                return this.res;
            }
        }.syncRun(key);
    }

    /**
     * String form of syncRPush; a missing key is created as a new list holding just the pushed
     * values.
     */
    @Override
    public Long syncRPush(@Key final String key, int syncNum, long syncTimeout, final String... values) {
        return new SyncCacheClientActionCommand<Long, Long>(connectionHandler, readWriteConfig, syncNum, syncTimeout) {
            @Override
            public Long execute(Jedis connection) {
                return connection.rpush(key, values);
            }

            @Override
            public Long returnValue() {
                return this.res;
            }
        }.syncRun(key);
    }

    /**
     * Appends only when the list already exists; on a missing key nothing is created and res is 0.
     */
    @Override
    public Long syncRPushX(@Key final byte[] key, final byte[] value, int syncNum, long syncTimeout) {
        return new SyncCacheClientActionCommand<Long, Long>(connectionHandler, readWriteConfig, syncNum, syncTimeout) {
            @Override
            public Long execute(Jedis connection) {
                return connection.rpushx(key, value);
            }

            @Override
            public Long returnValue() {
                return this.res;
            }
        }.syncRun(key);
    }

    /**
     * String form of syncRPushX; a result of 0 tells the caller the list was absent.
     */
    @Override
    public Long syncRPushX(@Key final String key, final String value, int syncNum, long syncTimeout) {
        return new SyncCacheClientActionCommand<Long, Long>(connectionHandler, readWriteConfig, syncNum, syncTimeout) {
            @Override
            public Long execute(Jedis connection) {
                return connection.rpushx(key, value);
            }

            @Override
            public Long returnValue() {
                return this.res;
            }
        }.syncRun(key);
    }

    /**
     * Each value goes to the head in turn, so values a, b, c leave the list starting with c, b, a;
     * res is the length afterwards.
     */
    @Override
    public Long syncLPush(@Key final byte[] key, int syncNum, long syncTimeout, final byte[]... values) {
        return new SyncCacheClientActionCommand<Long, Long>(connectionHandler, readWriteConfig, syncNum, syncTimeout) {
            @Override
            public Long execute(Jedis connection) {
                return connection.lpush(key, values);
            }

            @Override
            public Long returnValue() {
                return this.res;
            }
        }.syncRun(key);
    }

    /**
     * String form of syncLPush with the same reversed head order.
     */
    @Override
    public Long syncLPush(@Key final String key, int syncNum, long syncTimeout, final String... values) {
        return new SyncCacheClientActionCommand<Long, Long>(connectionHandler, readWriteConfig, syncNum, syncTimeout) {
            @Override
            public Long execute(Jedis connection) {
                return connection.lpush(key, values);
            }

            @Override
            public Long returnValue() {
                return this.res;
            }
        }.syncRun(key);
    }

    /**
     * Prepends only to an existing list; on a missing key res is 0 and no list is created.
     */
    @Override
    public Long syncLPushX(@Key final byte[] key, final byte[] value, int syncNum, long syncTimeout) {
        return new SyncCacheClientActionCommand<Long, Long>(connectionHandler, readWriteConfig, syncNum, syncTimeout) {
            @Override
            public Long execute(Jedis connection) {
                return connection.lpushx(key, value);
            }

            @Override
            public Long returnValue() {
                return this.res;
            }
        }.syncRun(key);
    }

    /**
     * String form of syncLPushX; res is otherwise the new list length.
     */
    @Override
    public Long syncLPushX(@Key final String key, final String value, int syncNum, long syncTimeout) {
        return new SyncCacheClientActionCommand<Long, Long>(connectionHandler, readWriteConfig, syncNum, syncTimeout) {
            @Override
            public Long execute(Jedis connection) {
                return connection.lpushx(key, value);
            }

            @Override
            public Long returnValue() {
                return this.res;
            }
        }.syncRun(key);
    }

    /**
     * Inserts value before or after the first element equal to pivot, as chosen by where; res is
     * the new length, -1 when pivot is absent and 0 when the key does not exist.
     */
    @Override
    public Long syncLInsert(@Key final byte[] key, final BinaryClient.LIST_POSITION where, final byte[] pivot,
                            final byte[] value, int syncNum, long syncTimeout) {
        return new SyncCacheClientActionCommand<Long, Long>(connectionHandler, readWriteConfig, syncNum, syncTimeout) {
            @Override
            public Long execute(Jedis connection) {
                return connection.linsert(key, where, pivot, value);
            }

            @Override
            public Long returnValue() {
                return this.res;
            }
        }.syncRun(key);
    }

    /**
     * String form of syncLInsert; only the first match of pivot from the head is used even when it
     * occurs several times.
     */
    @Override
    public Long syncLInsert(@Key final String key, final BinaryClient.LIST_POSITION where, final String pivot,
                            final String value, int syncNum, long syncTimeout) {
        return new SyncCacheClientActionCommand<Long, Long>(connectionHandler, readWriteConfig, syncNum, syncTimeout) {
            @Override
            public Long execute(Jedis connection) {
                return connection.linsert(key, where, pivot, value);
            }

            @Override
            public Long returnValue() {
                return this.res;
            }
        }.syncRun(key);
    }

    /**
     * Keeps only indexes begin to end inclusive, negatives counting from the tail; begin 0 and end
     * -1 keep everything, while begin greater than end empties the list, which removes the key.
     */
    @Override
    public Boolean syncLTrim(@Key final byte[] key, final long begin, final long end, int syncNum, long syncTimeout) {
        return new SyncCacheClientActionCommand<String, Boolean>(connectionHandler, readWriteConfig, syncNum,
                syncTimeout) {
            @Override
            public String execute(Jedis connection) {
                return connection.ltrim(key, begin, end);
            }

            @Override
            public Boolean returnValue() {
                return isOk(this.res);
            }
        }.syncRun(key);
    }

    /**
     * String form of syncLTrim; the reply is always a status, turned into a Boolean through isOk.
     */
    @Override
    public Boolean syncLTrim(@Key final String key, final long begin, final long end, int syncNum, long syncTimeout) {
        return new SyncCacheClientActionCommand<String, Boolean>(connectionHandler, readWriteConfig, syncNum,
                syncTimeout) {
            @Override
            public String execute(Jedis connection) {
                return connection.ltrim(key, begin, end);
            }

            @Override
            public Boolean returnValue() {
                return isOk(this.res);
            }
        }.syncRun(key);
    }

    /**
     * Negative indexes count from the tail, -1 being the last element; an index outside the list
     * makes Redis reply with an error instead of OK.
     */
    @Override
    public Boolean syncLSet(@Key final byte[] key, final long index, final byte[] value, int syncNum, long syncTimeout) {
        return new SyncCacheClientActionCommand<String, Boolean>(connectionHandler, readWriteConfig, syncNum,
                syncTimeout) {
            @Override
            public String execute(Jedis connection) {
                return connection.lset(key, index, value);
            }

            @Override
            public Boolean returnValue() {
                return isOk(this.res);
            }
        }.syncRun(key);
    }

    /**
     * String form of syncLSet; the key must already hold a list, since LSET never creates one.
     */
    @Override
    public Boolean syncLSet(@Key final String key, final long index, final String value, int syncNum, long syncTimeout) {
        return new SyncCacheClientActionCommand<String, Boolean>(connectionHandler, readWriteConfig, syncNum,
                syncTimeout) {
            @Override
            public String execute(Jedis connection) {
                return connection.lset(key, index, value);
            }

            @Override
            public Boolean returnValue() {
                return isOk(this.res);
            }
        }.syncRun(key);
    }

    /**
     * count above 0 removes that many matches from the head, below 0 that many from the tail, and
     * 0 removes every match; res is how many were removed.
     */
    @Override
    public Long syncLRem(@Key final byte[] key, final long count, final byte[] value, int syncNum, long syncTimeout) {
        return new SyncCacheClientActionCommand<Long, Long>(connectionHandler, readWriteConfig, syncNum, syncTimeout) {
            @Override
            public Long execute(Jedis connection) {
                return connection.lrem(key, count, value);
            }

            @Override
            public Long returnValue() {
                return this.res;
            }
        }.syncRun(key);
    }

    /**
     * String form of syncLRem; e.g. count -2 on a list with three matches removes the last two and
     * returns 2.
     */
    @Override
    public Long syncLRem(@Key final String key, final long count, final String value, int syncNum, long syncTimeout) {
        return new SyncCacheClientActionCommand<Long, Long>(connectionHandler, readWriteConfig, syncNum, syncTimeout) {
            @Override
            public Long execute(Jedis connection) {
                return connection.lrem(key, count, value);
            }

            @Override
            public Long returnValue() {
                return this.res;
            }
        }.syncRun(key);
    }

    /**
     * Removes and returns the head element; res is null when the list is empty or the key is
     * missing.
     */
    @Override
    public byte[] syncLPop(@Key final byte[] key, int syncNum, long syncTimeout) {
        return new SyncCacheClientActionCommand<byte[], byte[]>(connectionHandler, readWriteConfig, syncNum,
                syncTimeout) {
            @Override
            public byte[] execute(Jedis connection) {
                return connection.lpop(key);
            }

            @Override
            public byte[] returnValue() {
                return this.res;
            }
        }.syncRun(key);
    }

    /**
     * String form of syncLPop; removing the last element also deletes the key.
     */
    @Override
    public String syncLPop(@Key final String key, int syncNum, long syncTimeout) {
        return new SyncCacheClientActionCommand<String, String>(connectionHandler, readWriteConfig, syncNum,
                syncTimeout) {
            @Override
            public String execute(Jedis connection) {
                return connection.lpop(key);
            }

            @Override
            public String returnValue() {
                return this.res;
            }
        }.syncRun(key);
    }

    /**
     * Removes and returns the tail element, or null for an empty or missing list.
     */
    @Override
    public byte[] syncRPop(@Key final byte[] key, int syncNum, long syncTimeout) {
        return new SyncCacheClientActionCommand<byte[], byte[]>(connectionHandler, readWriteConfig, syncNum,
                syncTimeout) {
            @Override
            public byte[] execute(Jedis connection) {
                return connection.rpop(key);
            }

            @Override
            public byte[] returnValue() {
                return this.res;
            }
        }.syncRun(key);
    }

    /**
     * String form of syncRPop with the same null result for an empty list.
     */
    @Override
    public String syncRPop(@Key final String key, int syncNum, long syncTimeout) {
        return new SyncCacheClientActionCommand<String, String>(connectionHandler, readWriteConfig, syncNum,
                syncTimeout) {
            @Override
            public String execute(Jedis connection) {
                return connection.rpop(key);
            }

            @Override
            public String returnValue() {
                return this.res;
            }
        }.syncRun(key);
    }

    /**
     * Members already present, and repeats within values, are not counted: adding a, a, b to an
     * empty set returns 2.
     */
    @Override
    public Long syncSAdd(@Key final byte[] key, int syncNum, long syncTimeout, final byte[]... values) {
        return new SyncCacheClientActionCommand<Long, Long>(connectionHandler, readWriteConfig, syncNum, syncTimeout) {
            @Override
            public Long execute(Jedis connection) {
                return connection.sadd(key, values);
            }

            @Override
            public Long returnValue() {
                return this.res;
            }
        }.syncRun(key);
    }

    /**
     * String form of syncSAdd; a missing key is created as a new set.
     */
    @Override
    public Long syncSAdd(@Key final String key, int syncNum, long syncTimeout, final String... values) {
        return new SyncCacheClientActionCommand<Long, Long>(connectionHandler, readWriteConfig, syncNum, syncTimeout) {
            @Override
            public Long execute(Jedis connection) {
                return connection.sadd(key, values);
            }

            @Override
            public Long returnValue() {
                return this.res;
            }
        }.syncRun(key);
    }

    /**
     * res counts only members that were present and removed; removing the last member deletes the
     * key.
     */
    @Override
    public Long syncSRem(@Key final byte[] key, int syncNum, long syncTimeout, final byte[]... values) {
        return new SyncCacheClientActionCommand<Long, Long>(connectionHandler, readWriteConfig, syncNum, syncTimeout) {
            @Override
            public Long execute(Jedis connection) {
                return connection.srem(key, values);
            }

            @Override
            public Long returnValue() {
                return this.res;
            }
        }.syncRun(key);
    }

    /**
     * String form of syncSRem; absent members are ignored rather than reported as errors.
     */
    @Override
    public Long syncSRem(@Key final String key, int syncNum, long syncTimeout, final String... values) {
        return new SyncCacheClientActionCommand<Long, Long>(connectionHandler, readWriteConfig, syncNum, syncTimeout) {
            @Override
            public Long execute(Jedis connection) {
                return connection.srem(key, values);
            }

            @Override
            public Long returnValue() {
                return this.res;
            }
        }.syncRun(key);
    }

    /**
     * Removes and returns one member chosen at random by Redis; res is null when the set is empty
     * or missing.
     */
    @Override
    public byte[] syncSPop(@Key final byte[] key, int syncNum, long syncTimeout) {
        return new SyncCacheClientActionCommand<byte[], byte[]>(connectionHandler, readWriteConfig, syncNum,
                syncTimeout) {
            @Override
            public byte[] execute(Jedis connection) {
                return connection.spop(key);
            }

            @Override
            public byte[] returnValue() {
                return this.res;
            }
        }.syncRun(key);
    }

    /**
     * String form of syncSPop; two calls on the same set return different members because each
     * removes the one it returns.
     */
    @Override
    public String syncSPop(@Key final String key, int syncNum, long syncTimeout) {
        return new SyncCacheClientActionCommand<String, String>(connectionHandler, readWriteConfig, syncNum,
                syncTimeout) {
            @Override
            public String execute(Jedis connection) {
                return connection.spop(key);
            }

            @Override
            public String returnValue() {
                return this.res;
            }
        }.syncRun(key);
    }

    /**
     * ZADD replies 1 for a new member and 0 when only an existing member's score changed, so false
     * can still mean the score was updated.
     */
    @Override
    public Boolean syncZAdd(@Key final byte[] key, final double score, final byte[] value, int syncNum, long syncTimeout) {
        return new SyncCacheClientActionCommand<Long, Boolean>(connectionHandler, readWriteConfig, syncNum, syncTimeout) {
            @Override
            public Long execute(Jedis connection) {
                return connection.zadd(key, score, value);
            }

            @Override
            public Boolean returnValue() {
                return this.res == 1;
            }
        }.syncRun(key);
    }

    /**
     * String form of syncZAdd; score is a double, so scores such as 1.5 are kept as given.
     */
    @Override
    public Boolean syncZAdd(@Key final String key, final double score, final String value, int syncNum, long syncTimeout) {
        return new SyncCacheClientActionCommand<Long, Boolean>(connectionHandler, readWriteConfig, syncNum, syncTimeout) {
            @Override
            public Long execute(Jedis connection) {
                return connection.zadd(key, score, value);
            }

            @Override
            public Boolean returnValue() {
                return this.res == 1;
            }
        }.syncRun(key);
    }

    /**
     * res counts members actually removed; names not in the sorted set add nothing to the count.
     */
    @Override
    public Long syncZRem(@Key final byte[] key, int syncNum, long syncTimeout, final byte[]... values) {
        return new SyncCacheClientActionCommand<Long, Long>(connectionHandler, readWriteConfig, syncNum, syncTimeout) {
            @Override
            public Long execute(Jedis connection) {
                return connection.zrem(key, values);
            }

            @Override
            public Long returnValue() {
                return this.res;
            }
        }.syncRun(key);
    }

    /**
     * String form of syncZRem; removing every member deletes the key.
     */
    @Override
    public Long syncZRem(@Key final String key, int syncNum, long syncTimeout, final String... values) {
        return new SyncCacheClientActionCommand<Long, Long>(connectionHandler, readWriteConfig, syncNum, syncTimeout) {
            @Override
            public Long execute(Jedis connection) {
                return connection.zrem(key, values);
            }

            @Override
            public Long returnValue() {
                return this.res;
            }
        }.syncRun(key);
    }

    /**
     * Adds increment to the member's score and returns the new score; a member not yet present
     * starts at 0, so increment 1.5 returns 1.5.
     */
    @Override
    public Double syncZIncrBy(@Key final byte[] key, final double increment, final byte[] value, int syncNum, long syncTimeout) {
        return new SyncCacheClientActionCommand<Double, Double>(connectionHandler, readWriteConfig, syncNum,
                syncTimeout) {
            @Override
            public Double execute(Jedis connection) {
                return connection.zincrby(key, increment, value);
            }

            @Override
            public Double returnValue() {
                return this.res;
            }
        }.syncRun(key);
    }

    /**
     * String form of syncZIncrBy; a negative increment lowers the score.
     */
    @Override
    public Double syncZIncrBy(@Key final String key, final double increment, final String value, int syncNum, long syncTimeout) {
        return new SyncCacheClientActionCommand<Double, Double>(connectionHandler, readWriteConfig, syncNum,
                syncTimeout) {
            @Override
            public Double execute(Jedis connection) {
                return connection.zincrby(key, increment, value);
            }

            @Override
            public Double returnValue() {
                return this.res;
            }
        }.syncRun(key);
    }

    /**
     * Removes by rank through zremrangeByRank: ranks begin to end inclusive in ascending score
     * order, negatives counting from the top, so 0 and 1 drop the two lowest-scored members.
     */
    @Override
    public Long syncZRemRange(@Key final byte[] key, final long begin, final long end, int syncNum, long syncTimeout) {
        return new SyncCacheClientActionCommand<Long, Long>(connectionHandler, readWriteConfig, syncNum, syncTimeout) {
            @Override
            public Long execute(Jedis connection) {
                return connection.zremrangeByRank(key, begin, end);
            }

            @Override
            public Long returnValue() {
                return this.res;
            }
        }.syncRun(key);
    }

    /**
     * String form of syncZRemRange; begin 0 and end -1 remove every member, and res is how many
     * went.
     */
    @Override
    public Long syncZRemRange(@Key final String key, final long begin, final long end, int syncNum, long syncTimeout) {
        return new SyncCacheClientActionCommand<Long, Long>(connectionHandler, readWriteConfig, syncNum, syncTimeout) {
            @Override
            public Long execute(Jedis connection) {
                return connection.zremrangeByRank(key, begin, end);
            }

            @Override
            public Long returnValue() {
                return this.res;
            }
        }.syncRun(key);
    }

    /**
     * Both bounds are inclusive, so min 1 and max 3 also remove members scoring exactly 1 or 3;
     * res is the number removed.
     */
    @Override
    public Long syncZRemRangeByScore(@Key final byte[] key, final double min, final double max, int syncNum,
                                     long syncTimeout) {
        return new SyncCacheClientActionCommand<Long, Long>(connectionHandler, readWriteConfig, syncNum, syncTimeout) {
            @Override
            public Long execute(Jedis connection) {
                return connection.zremrangeByScore(key, min, max);
            }

            @Override
            public Long returnValue() {
                return this.res;
            }
        }.syncRun(key);
    }

    /**
     * String form of syncZRemRangeByScore; min greater than max matches nothing and returns 0.
     */
    @Override
    public Long syncZRemRangeByScore(@Key final String key, final double min, final double max, int syncNum,
                                     long syncTimeout) {
        return new SyncCacheClientActionCommand<Long, Long>(connectionHandler, readWriteConfig, syncNum, syncTimeout) {
            @Override
            public Long execute(Jedis connection) {
                return connection.zremrangeByScore(key, min, max);
            }

            @Override
            public Long returnValue() {
                return this.res;
            }
        }.syncRun(key);
    }

    /**
     * Longitude comes before latitude; res is 1 for a new member and 0 when an existing member
     * only had its position updated, and coordinates outside the range Redis accepts make it reply
     * with an error.
     */
    @Override
    /* GEO COMMANDS */
    public Long syncGeoadd(@Key final byte[] key, final double longitude, final double latitude,
                           final byte[] member, int syncNum, long syncTimeout) {
        return new SyncCacheClientActionCommand<Long, Long>(connectionHandler, readWriteConfig, syncNum, syncTimeout) {
            @Override
            public Long execute(Jedis connection) {
                return connection.geoadd(key, longitude, latitude, member);
            }

            @Override
            public Long returnValue() {
                return this.res;
            }
        }.syncRun(key);
    }

    /**
     * String form of the single-member syncGeoadd with the same longitude-then-latitude order.
     */
    @Override
    public Long syncGeoadd(@Key final String key, final double longitude, final double latitude,
                           final String member, int syncNum, long syncTimeout) {
        return new SyncCacheClientActionCommand<Long, Long>(connectionHandler, readWriteConfig, syncNum, syncTimeout) {
            @Override
            public Long execute(Jedis connection) {
                return connection.geoadd(key, longitude, latitude, member);
            }

            @Override
            public Long returnValue() {
                return this.res;
            }
        }.syncRun(key);
    }

    /**
     * Adds every entry of the map in one command; res counts only members that were new, so moving
     * two known members returns 0.
     */
    @Override
    public Long syncGeoadd(@Key final byte[] key, final Map<byte[], GeoCoordinate> memberCoordinateMap, int syncNum, long syncTimeout) {
        return new SyncCacheClientActionCommand<Long, Long>(connectionHandler, readWriteConfig, syncNum, syncTimeout) {
            @Override
            public Long execute(Jedis connection) {
                return connection.geoadd(key, memberCoordinateMap);
            }

            @Override
            public Long returnValue() {
                return this.res;
            }
        }.syncRun(key);
    }

    /**
     * String form of the map-based syncGeoadd; each GeoCoordinate supplies one member's position.
     */
    @Override
    public Long syncGeoadd(@Key final String key, final Map<String, GeoCoordinate> memberCoordinateMap, int syncNum, long syncTimeout) {
        return new SyncCacheClientActionCommand<Long, Long>(connectionHandler, readWriteConfig, syncNum, syncTimeout) {
            @Override
            public Long execute(Jedis connection) {
                return connection.geoadd(key, memberCoordinateMap);
            }

            @Override
            public Long returnValue() {
                return this.res;
            }
        }.syncRun(key);
    }
}
