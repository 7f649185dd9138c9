/*
 * Declares binary Redis commands for a pipeline, with keys, fields, members and values passed as
 * raw byte arrays. Every method returns void, so a call hands back neither a reply nor a handle to
 * one, and results have to be gathered by whatever implements it. It mirrors the String-keyed
 * interface alongside it. It adds overloads where Redis accepts raw bounds, such as score ranges
 * given as byte[] so that exclusive limits can be written.
 */
package com.talrinor.r2m.client.jedis;

import java.util.Map;

import redis.clients.jedis.GeoCoordinate;
import redis.clients.jedis.GeoUnit;

public interface AsyncBinaryRedisPipeline {

    void append(final byte[] key, final byte[] value);

    void blpop(final byte[] arg);

    void brpop(final byte[] arg);

    void decr(final byte[] key);

    void decrBy(final byte[] key, final long integer);

    void del(final byte[] key);

    void unlink(final byte[] key);

    void echo(final byte[] arg);

    void exists(final byte[] key);

    /**
     * Sets a relative time to live in seconds, while pexpire takes milliseconds, so expire(k, 60)
     * and pexpire(k, 60000) ask for the same lifetime.
     */
    void expire(final byte[] key, final int seconds);

    void pexpire(final byte[] key, final long milliseconds);

    /**
     * Takes an absolute Unix time in seconds, unlike the relative count of expire, and pexpireAt
     * takes the absolute time in milliseconds.
     */
    void expireAt(final byte[] key, final long unixTime);

    void pexpireAt(final byte[] key, final long millisecondsTimestamp);

    void get(final byte[] key);

    void getbit(final byte[] key, final long offset);

    void getSet(final byte[] key, final byte[] value);

    /**
     * In Redis both offsets are inclusive and negative ones count from the end, so on the value
     * hello the range 0 to -2 yields hell.
     */
    void getrange(final byte[] key, final long startOffset,
                  final long endOffset);

    void hdel(final byte[] key, final byte[]... fields);

    void hexists(final byte[] key, final byte[] field);

    void hget(final byte[] key, final byte[] field);

    void hgetAll(final byte[] key);

    void hincrBy(final byte[] key, final byte[] field, final long value);

    void hkeys(final byte[] key);

    void hlen(final byte[] key);

    void hmget(final byte[] key, final byte[]... fields);

    void hmset(final byte[] key, final Map<byte[], byte[]> hash);

    void hset(final byte[] key, final byte[] field, final byte[] value);

    void hsetnx(final byte[] key, final byte[] field, final byte[] value);

    void hvals(final byte[] key);

    void incr(final byte[] key);

    void incrBy(final byte[] key, final long integer);

    void lindex(final byte[] key, final long index);

    /**
     * The position chooses before or after the first element equal to pivot, and the pivot is
     * matched by value, not by index.
     */
    void linsert(final byte[] key, final BinaryClient.LIST_POSITION where, final byte[] pivot,
                 final byte[] value);

    void llen(final byte[] key);

    void lpop(final byte[] key);

    void lpush(final byte[] key, final byte[]... strings);

    void lpushx(final byte[] key, final byte[]... string);

    /**
     * Start and stop are inclusive indexes and -1 is the last element, so lrange(k, 0, -1) reads
     * the whole list.
     */
    void lrange(final byte[] key, final long start, final long stop);

    /**
     * Redis reads the sign of count: 2 removes the first two matches from the head, -2 the last
     * two from the tail, and 0 every match.
     */
    void lrem(final byte[] key, final long count, final byte[] value);

    void lset(final byte[] key, final long index, final byte[] value);

    void ltrim(final byte[] key, final long start, final long stop);

    void move(final byte[] key, final int dbIndex);

    void persist(final byte[] key);

    void rpop(final byte[] key);

    void rpush(final byte[] key, final byte[]... strings);

    void rpushx(final byte[] key, final byte[]... string);

    void sadd(final byte[] key, final byte[]... members);

    void scard(final byte[] key);

    void set(final byte[] key, final byte[] value);

    /**
     * The bit value is a byte[] here, where the String interface takes a boolean.
     */
    void setbit(final byte[] key, final long offset, final byte[] value);

    void setrange(final byte[] key, final long offset, final byte[] value);

    /**
     * Seconds come before the value, and the expiry and the value are set together.
     */
    void setex(final byte[] key, final int seconds, final byte[] value);

    void setnx(final byte[] key, final byte[] value);

    void setrange(final String key, final long offset, final String value);

    void smembers(final byte[] key);

    void sismember(final byte[] key, final byte[] member);

    void sort(final byte[] key);

    void sort(final byte[] key, final SortingParams sortingParameters);

    void spop(final byte[] key);

    void spop(final byte[] key, final long count);

    void srandmember(final byte[] key);

    void srem(final byte[] key, final byte[]... members);

    /**
     * A positive count returns up to that many distinct members, and a negative count returns
     * exactly its absolute value with members possibly repeated.
     */
    void srandmember(final byte[] key, final int count);

    void strlen(final byte[] key);

    void substr(final byte[] key, final int start, final int end);

    void ttl(final byte[] key);

    void type(final byte[] key);

    void zadd(final byte[] key, final double score, final byte[] member);

    void zadd(final byte[] key, final Map<String, Double> scoreMembers);

    void zcard(final byte[] key);

    void zcount(final byte[] key, final double min, final double max);

    void zincrby(final byte[] key, final double score, final byte[] member);

    void zrange(final byte[] key, final long start, final long stop);

    void zrangeByScore(final byte[] key, final double min, final double max);

    /**
     * The byte[] bounds take Redis range text, so an exclusive limit such as (5 can be given,
     * which the double overload cannot express.
     */
    void zrangeByScore(final byte[] key, final byte[] min, final byte[] max);

    /**
     * Offset and count page through the matches in score order: offset 10 with count 5 returns the
     * 11th to 15th.
     */
    void zrangeByScore(final byte[] key, final double min, final double max,
                       final int offset, final int count);

    void zrangeByScore(final byte[] key, final byte[] min, final byte[] max,
                       final int offset, final int count);

    void zrangeByScoreWithScores(final byte[] key, final double min, final double max);

    void zrangeByScoreWithScores(final byte[] key, final byte[] min, final byte[] max);

    void zrangeByScoreWithScores(final byte[] key, final double min, final double max,
                                 final int offset, final int count);

    void zrangeByScoreWithScores(final byte[] key, final byte[] min, final byte[] max,
                                 final int offset, final int count);

    /**
     * Max comes before min, and in Redis passing them in ascending order yields an empty result
     * rather than an error.
     */
    void zrevrangeByScore(final byte[] key, final double max, final double min);

    void zrevrangeByScore(final byte[] key, final byte[] max, final byte[] min);

    void zrevrangeByScore(final byte[] key, final double max, final double min,
                          final int offset, final int count);

    void zrevrangeByScore(final byte[] key, final byte[] max, final byte[] min,
                          final int offset, final int count);

    void zrevrangeByScoreWithScores(final byte[] key, final double max, final double min);

    void zrevrangeByScoreWithScores(final byte[] key, final byte[] max, final byte[] min);

    void zrevrangeByScoreWithScores(final byte[] key, final double max, final double min,
                                    final int offset, final int count);

    void zrevrangeByScoreWithScores(final byte[] key, final byte[] max, final byte[] min,
                                    final int offset, final int count);

    void zrangeWithScores(final byte[] key, final long start, final long stop);

    void zrank(final byte[] key, final byte[] member);

    void zrem(final byte[] key, final byte[]... members);

    /**
     * Ranks are zero-based and inclusive, with negatives counting from the high end, so 0 to -1
     * removes every member.
     */
    void zremrangeByRank(final byte[] key, final long start, final long stop);

    void zremrangeByScore(final byte[] key, final double start, final double stop);

    void zremrangeByScore(final byte[] key, final byte[] start, final byte[] stop);

    void zrevrange(final byte[] key, final long start, final long stop);

    void zrevrangeWithScores(final byte[] key, final long start, final long stop);

    void zrevrank(final byte[] key, final byte[] member);

    void zscore(final byte[] key, final byte[] member);

    /**
     * Lexical bounds use Redis syntax: [a includes a, (a excludes it, and - or + stand for the
     * open ends.
     */
    void zlexcount(final byte[] key, final byte[] min, final byte[] max);

    void zrangeByLex(final byte[] key, final byte[] min, final byte[] max);

    void zrangeByLex(final byte[] key, final byte[] min, final byte[] max,
                     final int offset, final int count);

    /**
     * As with the score variants, the maximum comes first.
     */
    void zrevrangeByLex(final byte[] key, final byte[] max, final byte[] min);

    void zrevrangeByLex(final byte[] key, final byte[] max, final byte[] min,
                        final int offset, final int count);

    void zremrangeByLex(final byte[] key, final byte[] min, final byte[] max);

    void bitcount(final byte[] key);

    /**
     * Start and end are inclusive byte offsets, not bit offsets, so 0 to 0 counts the set bits of
     * the first byte.
     */
    void bitcount(final byte[] key, long start, long end);

    /**
     * Adds elements to a HyperLogLog, and pfcount returns its approximate count of distinct
     * elements.
     */
    void pfadd(final byte[] key, final byte[]... elements);

    void pfcount(final byte[] key);

    /**
     * Longitude precedes latitude, matching the Redis argument order.
     */
    void geoadd(final byte[] key, final double longitude, final double latitude,
                final byte[] member);

    void geoadd(byte[] key, Map<byte[], GeoCoordinate> memberCoordinateMap);

    /**
     * Without a unit Redis reports the distance in meters.
     */
    void geodist(final byte[] key, final byte[] member1, final byte[] member2);

    void geodist(final byte[] key, final byte[] member1, final byte[] member2, final GeoUnit unit);

    void geohash(byte[] key, byte[]... members);

    void geopos(byte[] key, byte[]... members);

    void georadius(final byte[] key, final double longitude, final double latitude,
                   final double radius, final GeoUnit unit);

    void georadiusWithExtParam(final byte[] key, final double longitude, final double latitude, final double radius,
                               final GeoUnit unit);

    void georadiusReadonly(final byte[] key, final double longitude, final double latitude,
                           final double radius, final GeoUnit unit);

    void georadiusReadonlyWithExtParam(final byte[] key, final double longitude, final double latitude, final double radius,
                                       final GeoUnit unit);

    void georadiusByMember(final byte[] key, final byte[] member, final double radius,
                           final GeoUnit unit);

    void georadiusByMemberWithExtParam(final byte[] key, final byte[] member, final double radius,
                                       final GeoUnit unit);

    void georadiusByMemberReadonly(final byte[] key, final byte[] member, final double radius,
                                   final GeoUnit unit);

    void georadiusByMemberReadonlyWithExtParam(final byte[] key, final byte[] member, final double radius,
                                               final GeoUnit unit);

    /**
     * Each argument is one token of the subcommand list, such as GET, SET or INCRBY with its type
     * and offset.
     */
    void bitfield(final byte[] key, final byte[]... arguments);


    /**
     * Asks for the length of the value stored in one hash field.
     */
    void hstrlen(final byte[] key, final byte[] field);
}
