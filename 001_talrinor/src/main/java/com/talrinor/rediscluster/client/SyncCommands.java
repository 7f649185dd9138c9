/*
 * Declares blocking methods named after Redis commands, grouped by data type: strings and keys,
 * hashes, lists, sets, sorted sets and geo members. Every command comes as a pair of overloads,
 * one taking byte[] keys and values and one taking String, with byte[] or String results matching
 * the key type where an element is returned. Every method takes an int num and a long timeout.
 * Variadic methods put these two before the trailing varargs, since Java allows a varargs
 * parameter only in last position. The interface holds no state and imposes no call order; both
 * rest with implementations.
 */
package com.talrinor.rediscluster.client;

import com.talrinor.r2m.client.jedis.BinaryClient;
import redis.clients.jedis.GeoCoordinate;

import java.util.Map;

/**
 * SyncCommands 同步xx命令接口定义
 */
public interface SyncCommands {
	
	//------------------------------ start 每个类型对应的同步命令接口 ------------------------------//
	
	//Sync String
	
	    Boolean syncSet(byte[] key, byte[] value, int num, long timeout);
	
	    /**
	     * Each String signature mirrors the byte[] one before it with the same parameter order, so
	     * a caller can keep one key type throughout.
	     */
	    Boolean syncSet(String key, String value, int num, long timeout);
	
	    /**
	     * The offset is a long while num stays an int, so the two cannot be swapped without a
	     * compile error.
	     */
	    Long syncSetRange(final byte[] key, final byte[] value, final long offset, int num, long timeout);
	
	    Long syncSetRange(final String key, final String value, final long offset, int num, long timeout);
	
	    Long syncDel(final byte[] key, final int num, final long timeout);
	
	    Long syncDel(final String key, final int num, final long timeout);
	
	    Long syncUnlink(final byte[] key, final int num, final long timeout);
	
	    Long syncUnlink(final String key, final int num, final long timeout);
	
	    /**
	     * Relative expiry takes int seconds here but long milliseconds in syncPExpire, so a span
	     * above Integer.MAX_VALUE seconds (about 68 years) fits only the millisecond form.
	     */
	    Boolean syncExpire(final byte[] key, final int seconds, final int num, final long timeout);
	
	    Boolean syncExpire(final String key, final int seconds, final int num, final long timeout);
	
	    Boolean syncPExpire(final byte[] key, final long milliseconds, final int num, final long timeout);
	
	    Boolean syncPExpire(final String key, final long milliseconds, final int num, final long timeout);
	
	    Boolean syncExpireAt(final byte[] key, final long unixTime, final int num, final long timeout);
	
	    Boolean syncExpireAt(final String key, final long unixTime, final int num, final long timeout);
	
	    Boolean syncPExpireAt(final byte[] key, final long millisecondsTimestamp, final int num, final long timeout);
	
	    Boolean syncPExpireAt(final String key, final long millisecondsTimestamp, final int num, final long timeout);
	
	    byte[] syncGetSet(final byte[] key, final byte[] value, final int num, final long timeout);
	
	    String syncGetSet(final String key, final String value, final int num, final long timeout);
	
	    Boolean syncSetNX(final byte[] key, final byte[] value, final int num, final long timeout);
	
	    Boolean syncSetNX(final String key, final String value, final int num, final long timeout);
	
	    /**
	     * The expiry sits between key and value here, unlike syncSet where only the value follows
	     * the key; seconds is an int, while syncPSetEx takes a long.
	     */
	    Boolean syncSetEx(final byte[] key, final int seconds, final byte[] value, final int num, final long timeout);
	
	    Boolean syncSetEx(final String key, final int seconds, final String value, final int num, final long timeout);
	
	    Boolean syncPSetEx(final byte[] key, final long milliseconds, final byte[] value, final int num, final long timeout);
	
	    Boolean syncPSetEx(final String key, final long milliseconds, final String value, final int num, final long timeout);
	
	    Long syncDecr(final byte[] key, final int num, final long timeout);
	
	    Long syncDecr(final String key, final int num, final long timeout);
	
	    Long syncDecrBy(final byte[] key, final long decrement, final int num, final long timeout);
	
	    Long syncDecrBy(final String key, final long decrement, final int num, final long timeout);
	
	    Long syncIncr(final byte[] key, final int num, final long timeout);
	
	    Long syncIncr(final String key, final int num, final long timeout);
	
	    Long syncIncrBy(final byte[] key, final long increment, final int num, final long timeout);
	
	    Long syncIncrBy(final String key, final long increment, final int num, final long timeout);
	
	    /**
	     * Overloaded with the long form above on the increment type alone. An int argument such as
	     * 5 resolves to the long overload and returns Long, because long is the more specific
	     * widening target; reaching this Double-returning form needs a double such as 5.0.
	     */
	    Double syncIncrBy(final byte[] key, final double increment, final int num, final long timeout);
	
	    Double syncIncrBy(final String key, final double increment, final int num, final long timeout);
	
	    Long syncAppend(final byte[] key, final byte[] value, final int num, final long timeout);
	
	    Long syncAppend(final String key, final String value, final int num, final long timeout);
	
	//Sync Hash
	
	    Boolean syncHSet(final byte[] key, final byte[] field, final byte[] value, final int num, final long timeout);
	
	    Boolean syncHSet(final String key, final String field, final String value, final int num, final long timeout);
	
	    Boolean syncHSetNX(final byte[] key, final byte[] field, final byte[] value, final int num, final long timeout);
	
	    Boolean syncHSetNX(final String key, final String field, final String value, final int num, final long timeout);
	
	    /**
	     * byte[] map keys use array identity for equals and hashCode, so two arrays with the same
	     * bytes stay separate entries.
	     */
	    Boolean syncHMSet(final byte[] key, final Map<byte[], byte[]> hash, final int num, final long timeout);
	
	    Boolean syncHMSet(final String key, final Map<String, String> hash, final int num, final long timeout);

	    Long syncHIncrBy(final byte[] key, final byte[] field, final long value, final int num, final long timeout);
	
	    Long syncHIncrBy(final String key, final String field, final long value, final int num, final long timeout);
	
	    /**
	     * The same overload rule as syncIncrBy applies: an integral increment picks the Long form
	     * above, and only a double argument reaches this one.
	     */
	    Double syncHIncrBy(final byte[] key, final byte[] field, final double value, final int num, final long timeout);
	
	    Double syncHIncrBy(final String key, final String field, final double value, final int num, final long timeout);
	
	    /**
	     * Calling with no fields passes an empty array rather than null, because of varargs.
	     */
	    Long syncHDel(final byte[] key, final int num, final long timeout, final byte[]... field);
	
	    Long syncHDel(final String key, final int num, final long timeout, final String... field);
	
	//Sync List
	
	    Long syncRPush(final byte[] key, final int num, final long timeout, final byte[]... args);
	
	    Long syncRPush(final String key, final int num, final long timeout, final String... args);
	
	    Long syncRPushX(final byte[] key, final byte[] arg, final int num, final long timeout);
	
	    Long syncRPushX(final String key, final String arg, final int num, final long timeout);

	    Long syncLPush(final byte[] key, final int num, final long timeout, final byte[]... arg);
	
	    Long syncLPush(final String key, final int num, final long timeout, final String... arg);
	
	    Long syncLPushX(final byte[] key, final byte[] arg, final int num, final long timeout);
	
	    Long syncLPushX(final String key, final String arg, final int num, final long timeout);
	
	    /**
	     * The insert side is given as BinaryClient.LIST_POSITION from the client library, not as a
	     * string.
	     */
	    Long syncLInsert(final byte[] key, final BinaryClient.LIST_POSITION where, final byte[] pivot, final byte[] value, final int num, final long timeout);
	
	    Long syncLInsert(final String key, final BinaryClient.LIST_POSITION where, final String pivot, final String value, final int num, final long timeout);
	
	    Boolean syncLTrim(final byte[] key, final long start, final long end, final int num, final long timeout);
	
	    Boolean syncLTrim(final String key, final long start, final long end, final int num, final long timeout);
	
	    Boolean syncLSet(final byte[] key, final long index, final byte[] value, final int num, final long timeout);
	
	    Boolean syncLSet(final String key, final long index, final String value, final int num, final long timeout);
	
	    Long syncLRem(final byte[] key, final long count, final byte[] value, final int num, final long timeout);
	
	    Long syncLRem(final String key, final long count, final String value, final int num, final long timeout);
	
	    /**
	     * Pops return the element in the key's own type, byte[] or String, instead of a count or
	     * flag.
	     */
	    byte[] syncLPop(final byte[] key, final int num, final long timeout);
	
	    String syncLPop(final String key, final int num, final long timeout);
	
    
	    byte[] syncRPop(final byte[] key, final int num, final long timeout);
	
	    String syncRPop(final String key, final int num, final long timeout);
	
	//Sync Set
	
	    Long syncSAdd(final byte[] key, final int num, final long timeout, final byte[]... member);
	
	    Long syncSAdd(final String key, final int num, final long timeout, final String... member);
	
	    Long syncSRem(final byte[] key, final int num, final long timeout, final byte[]... member);
	
	    Long syncSRem(final String key, final int num, final long timeout, final String... member);

	    byte[] syncSPop(final byte[] key, final int num, final long timeout);
	
	    String syncSPop(final String key, final int num, final long timeout);
	
	//Sync Sorted Set
	
	    Boolean syncZAdd(final byte[] key, final double score, final byte[] member, final int num, final long timeout);
	
	    Boolean syncZAdd(final String key, final double score, final String member, final int num, final long timeout);
	
	    Long syncZRem(final byte[] key, final int num, final long timeout, final byte[]... member);
	
	    Long syncZRem(final String key, final int num, final long timeout, final String... member);
	
	    Double syncZIncrBy(final byte[] key, final double score, final byte[] member, final int num, final long timeout);
	
	    Double syncZIncrBy(final String key, final double score, final String member, final int num, final long timeout);
	
	    /**
	     * The range takes long bounds, while syncZRemRangeByScore takes double bounds; the
	     * distinct names keep the two from resolving as overloads of each other.
	     */
	    Long syncZRemRange(final byte[] key, final long start, final long end, final int num, final long timeout);
	
	    Long syncZRemRange(final String key, final long start, final long end, final int num, final long timeout);
	
	    Long syncZRemRangeByScore(final byte[] key, final double start, final double end, final int num, final long timeout);
	
	    Long syncZRemRangeByScore(final String key, final double start, final double end, final int num, final long timeout);
	
	    /**
	     * Longitude comes before latitude, both as plain doubles, followed by the member.
	     */
	    Long syncGeoadd(byte[] key, double longitude, double latitude, byte[] member, final int num, final long timeout);
	
	    Long syncGeoadd(String key, double longitude, double latitude, String member, final int num, final long timeout);
	
	    /**
	     * The map form carries several members at once, with the same byte[] key identity rule as
	     * syncHMSet.
	     */
	    Long syncGeoadd(byte[] key, Map<byte[], GeoCoordinate> memberCoordinateMap, final int num, final long timeout);
	
	    Long syncGeoadd(String key, Map<String, GeoCoordinate> memberCoordinateMap, final int num, final long timeout);
	
}
