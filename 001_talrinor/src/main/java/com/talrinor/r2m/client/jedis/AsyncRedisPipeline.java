/*
 * Declares the String-keyed form of the binary pipeline commands, with one void method per Redis
 * command, so no call returns a reply to its caller. It offers fewer overloads than the binary
 * interface. Only zrangeByScore and zrevrangeByScore accept String score bounds, zremrangeByScore
 * takes only doubles, there is no map form of zadd, and setbit takes a boolean.
 */
package com.talrinor.r2m.client.jedis;

import java.util.Map;

import redis.clients.jedis.GeoCoordinate;
import redis.clients.jedis.GeoUnit;

public interface AsyncRedisPipeline {

    void append(final String key, final String value);

    void blpop(final String arg);

    void brpop(final String arg);

    void decr(final String key);

    void decrBy(final String key, final long integer);

    void del(final String key);

    void unlink(final String key);

    void echo(final String string);

    void exists(final String key);

    /**
     * Lifetime in whole seconds from now, while pexpire takes milliseconds.
     */
    void expire(final String key, final int seconds);

    void pexpire(final String key, final long milliseconds);

    void expireAt(final String key, final long unixTime);

    /**
     * The timestamp is absolute and in milliseconds, so expireAt(k, t) matches pexpireAt(k, t *
     * 1000).
     */
    void pexpireAt(final String key, final long millisecondsTimestamp);

    void get(final String key);

    void getbit(final String key, final long offset);

    /**
     * Both offsets are inclusive and may be negative, so 0 to -1 covers the whole string.
     */
    void getrange(final String key, final long startOffset,
                  final long endOffset);

    void getSet(final String key, final String value);

    void hdel(final String key, final String... fields);

    void hexists(final String key, final String field);

    void hget(final String key, final String field);

    void hgetAll(final String key);

    void hincrBy(final String key, final String field, final long value);

    void hkeys(final String key);

    void hlen(final String key);

    void hmget(final String key, final String... fields);

    /**
     * All field and value pairs in the map are written to the hash in one command.
     */
    void hmset(final String key, final Map<String, String> hash);

    void hset(final String key, final String field, final String value);

    void hsetnx(final String key, final String field, final String value);

    void hvals(final String key);

    void incr(final String key);

    void incrBy(final String key, final long integer);

    void lindex(final String key, final long index);

    /**
     * Inserts value next to the first element equal to pivot, on the side chosen by where.
     */
    void linsert(final String key, final BinaryClient.LIST_POSITION where, final String pivot,
                 final String value);

    void llen(final String key);

    void lpop(final String key);

    void lpush(final String key, final String... strings);

    void lpushx(final String key, final String... string);

    /**
     * Stop is inclusive, so 0 to 9 returns up to ten elements.
     */
    void lrange(final String key, final long start, final long stop);

    /**
     * The sign of count picks the direction: positive works from the head, negative from the tail,
     * and zero removes all matches.
     */
    void lrem(final String key, final long count, final String value);

    void lset(final String key, final long index, final String value);

    void ltrim(final String key, final long start, final long stop);

    void move(final String key, final int dbIndex);

    void persist(final String key);

    void rpop(final String key);

    void rpush(final String key, final String... strings);

    void rpushx(final String key, final String... string);

    void sadd(final String key, final String... members);

    void scard(final String key);

    void sismember(final String key, final String member);

    void set(final String key, final String value);

    /**
     * The bit is a boolean here, so only 0 or 1 can be written.
     */
    void setbit(final String key, final long offset, final boolean value);

    void setrange(final String key, final long offset, final String value);

    /**
     * The seconds argument sits between the key and the value.
     */
    void setex(final String key, final int seconds, final String value);

    /**
     * Sets the value only when the key does not already exist.
     */
    void setnx(final String key, final String value);

    void smembers(final String key);

    void sort(final String key);

    void sort(final String key, final SortingParams sortingParameters);

    void spop(final String key);

    /**
     * Removes and returns up to count random members instead of one.
     */
    void spop(final String key, final long count);

    void srandmember(final String key);

    void srem(final String key, final String... members);

    /**
     * A negative count, for example -3, yields three members that may repeat, while a positive one
     * yields distinct members only.
     */
    void srandmember(final String key, final int count);

    void strlen(final String key);

    void substr(final String key, final int start, final int end);

    void ttl(final String key);

    void type(final String key);

    void zadd(final String key, final double score, final String member);

    void zcard(final String key);

    void zcount(final String key, final double min, final double max);

    void zincrby(final String key, final double score, final String member);

    void zrange(final String key, final long start, final long stop);

    void zrangeByScore(final String key, final double min, final double max);

    /**
     * String bounds allow Redis range text such as (1 for an exclusive limit or -inf and +inf for
     * unbounded ends.
     */
    void zrangeByScore(final String key, final String min, final String max);

    /**
     * Offset skips that many matches before up to count are returned, as with LIMIT.
     */
    void zrangeByScore(final String key, final double min, final double max,
                       final int offset, final int count);

    void zrangeByScoreWithScores(final String key, final double min, final double max);

    void zrangeByScoreWithScores(final String key, final double min, final double max,
                                 final int offset, final int count);

    void zrevrangeByScore(final String key, final double max, final double min);

    void zrevrangeByScore(final String key, final String max, final String min);

    /**
     * Max precedes min, mirroring the reverse order of the result.
     */
    void zrevrangeByScore(final String key, final double max, final double min,
                          final int offset, final int count);

    void zrevrangeByScoreWithScores(final String key, final double max, final double min);

    void zrevrangeByScoreWithScores(final String key, final double max, final double min,
                                    final int offset, final int count);

    void zrangeWithScores(final String key, final long start, final long stop);

    void zrank(final String key, final String member);

    void zrem(final String key, final String... member);

    /**
     * Ranks start at 0 and are inclusive, and -1 is the highest-scored member.
     */
    void zremrangeByRank(final String key, final long start, final long stop);

    /**
     * Only numeric bounds are offered here, so this overload cannot express exclusive limits.
     */
    void zremrangeByScore(final String key, final double min, final double max);

    void zrevrange(final String key, final long start, final long stop);

    void zrevrangeWithScores(final String key, final long start, final long stop);

    void zrevrank(final String key, final String member);

    void zscore(final String key, final String member);

    /**
     * Bounds use lexical syntax such as [a, (a, - and +, and Redis assumes the members share one
     * score.
     */
    void zlexcount(final String key, final String min, final String max);

    void zrangeByLex(final String key, final String min, final String max);

    void zrangeByLex(final String key, final String min, final String max,
                     final int offset, final int count);

    void zrevrangeByLex(final String key, final String max, final String min);

    void zrevrangeByLex(final String key, final String max, final String min,
                        final int offset, final int count);

    void zremrangeByLex(final String key, final String min, final String max);

    void bitcount(final String key);

    /**
     * Start and end are inclusive byte offsets into the string, not bit positions.
     */
    void bitcount(final String key, final long start, final long end);

    /**
     * Feeds elements into a HyperLogLog, whose count through pfcount is an estimate.
     */
    void pfadd(final String key, final String... elements);

    void pfcount(final String key);

    void geoadd(final String key, final double longitude, final double latitude,
                final String member);

    /**
     * Adds several members in one call, each mapped to its coordinate.
     */
    void geoadd(String key, Map<String, GeoCoordinate> memberCoordinateMap);

    void geodist(final String key, final String member1, final String member2);

    /**
     * The unit selects meters, kilometers, miles or feet for the reported distance.
     */
    void geodist(final String key, final String member1, final String member2, final GeoUnit unit);

    void geohash(String key, String... members);


    void geopos(String key, String... members);

    void georadius(final String key, final double longitude, final double latitude,
                   final double radius, final GeoUnit unit);

    void georadiusWithExtParam(final String key, final double longitude, final double latitude, final double radius,
                               final GeoUnit unit);

    void georadiusReadonly(final String key, final double longitude, final double latitude,
                           final double radius, final GeoUnit unit);

    void georadiusReadonlyWithExtParam(final String key, final double longitude, final double latitude, final double radius,
                                       final GeoUnit unit);

    void georadiusByMember(final String key, final String member, final double radius,
                           final GeoUnit unit);

    void georadiusByMemberReadonly(final String key, final String member, final double radius,
                                   final GeoUnit unit);

    void georadiusByMemberWithExtParam(final String key, final String member, final double radius,
                                       final GeoUnit unit);

    void georadiusByMemberReadonlyWithExtParam(final String key, final String member, final double radius,
                                               final GeoUnit unit);

    /**
     * The arguments are the subcommand tokens passed after the key.
     */
    void bitfield(final String key, final String... arguments);


    /**
     * Asks for the string length of the value in one hash field.
     */
    void hstrlen(final String key, final String field);
}
