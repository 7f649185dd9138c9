/*
 * Tests one OriginalCacheClusterClient, shared by every test method, against the exact replies of
 * each Redis command family. key() records every name it hands out, and close deletes them all
 * before destroying the client and its ZooKeeper nodes. Keys that a single command must find in
 * one slot share a hash tag such as {b}, {q}, {h} or {sc}. Untagged keys in multiKeyAcrossSlots
 * check the client's own splitting. The last two tests cover writes that wait for replicas, and
 * temporary read/write configs laid over the same connections.
 */
package com.talrinor.rediscluster.client;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.fail;

import com.google.protobuf.StringValue;
import com.talrinor.r2m.client.jedis.BinaryClient;
import com.talrinor.r2m.client.jedis.JedisPoolConfig;
import com.talrinor.r2m.client.jedis.SortingParams;
import com.talrinor.r2m.client.jedis.exceptions.JedisSyncFailedException;
import com.talrinor.r2m.client.jedis.params.GeoRadiusParam;
import com.talrinor.r2m.client.util.SafeEncoder;
import com.talrinor.rediscluster.ClusterTestSupport;
import com.talrinor.rediscluster.config.v2.ReadWriteConfig;
import com.talrinor.rediscluster.exeption.R2mRateLimitException;
import com.talrinor.rediscluster.experimental.JedisConnectionHandler;
import com.talrinor.rediscluster.serializer.Serializer;
import com.talrinor.rediscluster.util.RWPolicy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import redis.clients.jedis.BitOP;
import redis.clients.jedis.GeoUnit;
import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisPubSub;
import redis.clients.jedis.ScanParams;
import redis.clients.jedis.Tuple;

/**
 * Each command family of the cluster client built from ZkProvider (app t6fam, keys t6:*), on the
 * local Redis Cluster with replicas.
 */
public class CommandFamiliesTest {
	private static final String APP = "t6fam";

	/**
	 * Created once in open and destroyed in close; every test uses it.
	 */
	private OriginalCacheClusterClient c;
	/**
	 * Every key to delete after the class: all names from key(), plus the getBrlKey names added in
	 * lists.
	 */
	private final Set<String> keys = new HashSet<String>();

	/**
	 * Adds the t6: prefix and records the result; for example, key("str") gives "t6:str".
	 */
	private String key(String name) {
		keys.add("t6:" + name);
		return "t6:" + name;
	}

	@BeforeClass
	public void open() {
		c = ClusterTestSupport.client(APP);
	}

	@AfterClass(alwaysRun = true)
	public void close() throws Exception {
		// Keys are deleted before destroy, because del needs the live client.
		for (String k : keys) {
			c.del(k);
		}
		c.destroy();
		ClusterTestSupport.zkDelete("/wy-redis/app/" + APP);
		ClusterTestSupport.zkDelete("/wy-redis/clients/" + APP);
	}

	@Test
	public void stringsKeysAndBits() {
		String k = key("str");
		assertEquals(c.set(k, "10"), "OK");
		// NX fails because the key already exists, so the reply is null.
		assertNull(c.set(k, "x", "NX", "EX", 100));
		assertEquals(c.set(k, "10", "XX", "PX", 100000L), "OK");
		assertTrue(c.ttl(k) > 90 && c.pttl(k) > 90000);
		// The value goes 10, then incr 11, incrBy 4 gives 15, decr 14, decrBy 4 gives 10, and
		// incrByFloat gives 10.5.
		assertEquals(c.incr(k), Long.valueOf(11));
		assertEquals(c.incrBy(k, 4), Long.valueOf(15));
		assertEquals(c.decr(k), Long.valueOf(14));
		assertEquals(c.decrBy(k, 4), Long.valueOf(10));
		assertEquals(c.incrByFloat(k, 0.5), 10.5);
		// Appending "0" to "10.5" gives "10.50", length 5. setrange then overwrites the first
		// byte, giving "X0.50", and the length stays 5.
		assertEquals(c.append(k, "0"), Long.valueOf(5));
		assertEquals(c.setrange(k, 0, "X"), Long.valueOf(5));
		assertEquals(c.getrange(k, 0, 1), "X0");
		assertEquals(c.type(k), "string");
		// Persist drops the TTL, so ttl reports -1.
		assertEquals(c.persist(k), Long.valueOf(1));
		assertEquals(c.ttl(k), Long.valueOf(-1));
		assertEquals(c.expire(k, 100), Long.valueOf(1));
		assertEquals(c.pexpire(k, 100000L), Long.valueOf(1));
		long now = System.currentTimeMillis();
		// expireAt takes seconds and pexpireAt takes milliseconds, both counted from the same now.
		assertEquals(c.expireAt(k, now / 1000 + 100), Long.valueOf(1));
		assertEquals(c.pexpireAt(k, now + 100000), Long.valueOf(1));
		byte[] dump = c.dump(k);
		assertEquals(c.del(k), Long.valueOf(1));
		// A TTL of 0 restores the key without expiry. The first restore works because the key was
		// just deleted; the second needs REPLACE because the key now exists.
		assertEquals(c.restore(k, 0, dump), "OK");
		assertEquals(c.restore(k, 0, dump, "REPLACE"), "OK");
		assertEquals(c.get(k), "X0.50");
		assertEquals(c.unlink(k), Long.valueOf(1));
		assertFalse(c.exists(k));

		String b1 = key("{b}1"), b2 = key("{b}2"), dest = key("{b}d");
		// setbit returns the bit's old value, which is false for a new key.
		assertFalse(c.setbit(b1, 1, true));
		assertTrue(c.getbit(b1, 1));
		c.setbit(b2, 2, true);
		assertEquals(c.bitcount(b1), Long.valueOf(1));
		assertEquals(c.bitpos(b1, true), Long.valueOf(1));
		// b1 has bit 1 and b2 has bit 2, so the OR is one byte long. Counting bits from the high
		// end, that byte is 01100000, which is 96, and the u8 read at offset 0 returns it.
		assertEquals(c.bitop(BitOP.OR, dest, b1, b2), Long.valueOf(1));
		assertEquals(c.bitfield(dest, "GET", "u8", "0"), Arrays.asList(96L));
	}

	@Test
	public void hashes() {
		String k = key("hash");
		assertEquals(c.hset(k, "a", "1"), Long.valueOf(1));
		Map<String, String> more = new HashMap<String, String>();
		more.put("b", "2");
		more.put("c", "3");
		assertEquals(c.hmset(k, more), "OK");
		// Returns 0 because field a already exists and hsetnx leaves it unchanged.
		assertEquals(c.hsetnx(k, "a", "9"), Long.valueOf(0));
		assertEquals(c.hget(k, "a"), "1");
		assertEquals(c.hmget(k, "a", "c", "z"), Arrays.asList("1", "3", null));
		// Field a goes from 1 to 3 and field b from 2 to 2.5, so b's string "2.5" has length 3.
		assertEquals(c.hincrBy(k, "a", 2), Long.valueOf(3));
		assertEquals(c.hincrByFloat(k, "b", 0.5), 2.5);
		assertTrue(c.hexists(k, "c"));
		assertEquals(c.hstrlen(k, "b"), Long.valueOf(3));
		assertEquals(c.hdel(k, "c"), Long.valueOf(1));
		assertEquals(c.hlen(k), Long.valueOf(2));
		assertEquals(c.hkeys(k), new HashSet<String>(Arrays.asList("a", "b")));
		// hvals has no fixed order, so it is compared as a set.
		assertEquals(new HashSet<String>(c.hvals(k)), new HashSet<String>(Arrays.asList("3", "2.5")));
		assertEquals(c.hgetAll(k).get("b"), "2.5");
		// The pattern "a" matches only field a, whose value is now 3.
		assertEquals(c.hscan(k, "0", new ScanParams().match("a")).getResult().get(0).getValue(), "3");
	}

	@Test
	public void lists() {
		String k = key("list");
		assertEquals(c.rpush(k, "b", "c"), Long.valueOf(2));
		assertEquals(c.lpush(k, "a"), Long.valueOf(3));
		assertEquals(c.rpushx(k, "d"), Long.valueOf(4));
		// lpushx on a missing key creates nothing and returns 0.
		assertEquals(c.lpushx(key("nolist"), "x"), Long.valueOf(0));
		assertEquals(c.linsert(k, BinaryClient.LIST_POSITION.BEFORE, "c", "bc"), Long.valueOf(5));
		assertEquals(c.lrange(k, 0, -1), Arrays.asList("a", "b", "bc", "c", "d"));
		assertEquals(c.lset(k, 0, "A"), "OK");
		assertEquals(c.lindex(k, 0), "A");
		// The list is A b bc c d. lrem removes bc, and ltrim keeps A b c. lpop then takes A and
		// rpop takes c, leaving only b for blpop.
		assertEquals(c.lrem(k, 1, "bc"), Long.valueOf(1));
		assertEquals(c.ltrim(k, 0, 2), "OK");
		assertEquals(c.llen(k), Long.valueOf(3));
		assertEquals(c.lpop(k), "A");
		assertEquals(c.rpop(k), "c");
		// Blocking pops reply with the key and the value.
		assertEquals(c.blpop(1, k), Arrays.asList(k, "b"));
		c.rpush(k, "z");
		assertEquals(c.brpop(1, k), Arrays.asList(k, "z"));

		// (source, destination) needs one slot; (key, source, destination) tags both with {key}
		String src = key("{q}src"), dst = key("{q}dst");
		c.rpush(src, "1", "2");
		assertEquals(c.rpoplpush(src, dst), "2");
		assertEquals(c.brpoplpush(src, dst, 1), "1");
		assertEquals(c.lrange(dst, 0, -1), Arrays.asList("1", "2"));
		String q = key("q2");
		// getBrlKey gives the real key name behind q and a suffix. It is pushed to directly and
		// recorded so close deletes it.
		c.rpush(c.getBrlKey(q, "src"), "3");
		keys.add(c.getBrlKey(q, "src"));
		keys.add(c.getBrlKey(q, "dst"));
		assertEquals(c.rpoplpush(q, "src", "dst"), "3");
		// Moves 3 back from dst to src, so src ends with one element.
		assertEquals(c.brpoplpush(q, "dst", "src", 1), "3");
		assertEquals(c.llen(c.getBrlKey(q, "src")), Long.valueOf(1));
	}

	@Test
	public void setsAndSort() {
		String k = key("set");
		assertEquals(c.sadd(k, "3", "1", "2", "4"), Long.valueOf(4));
		assertEquals(c.srem(k, "4"), Long.valueOf(1));
		assertEquals(c.scard(k), Long.valueOf(3));
		assertTrue(c.sismember(k, "2"));
		assertTrue(c.smembers(k).contains(c.srandmember(k)));
		// A count above the set size returns each of the 3 members once.
		assertEquals(c.srandmember(k, 5).size(), 3);
		assertEquals(c.sort(k), Arrays.asList("1", "2", "3"));
		SortingParams params = new SortingParams();
		// Descending order with limit 0,2 takes 3 then 2 from 1 2 3.
		params.desc().limit(0, 2);
		assertEquals(c.sort(k, params), Arrays.asList("3", "2"));
		assertEquals(c.sscan(k, "0").getResult().size(), 3);
		// spop's member was in the snapshot from smembers, so remove returns true.
		assertTrue(c.smembers(k).remove(c.spop(k)));
		assertEquals(c.scard(k), Long.valueOf(2));
	}

	@Test
	public void sortedSets() {
		String k = key("zset");
		assertEquals(c.zadd(k, 1, "a"), Long.valueOf(1));
		Map<String, Double> m = new HashMap<String, Double>();
		m.put("b", 2d);
		m.put("c", 3d);
		assertEquals(c.zadd(k, m), Long.valueOf(2));
		m.put("b", 20d);
		// b and c both exist, so NX adds nothing. XX with CH counts only the change of b from 2 to
		// 20, since c stays 3.
		assertEquals(c.zaddnx(k, m), Long.valueOf(0));
		assertEquals(c.zaddxxch(k, m), Long.valueOf(1));
		assertEquals(c.zaddch(k, java.util.Collections.singletonMap("b", 2d)), Long.valueOf(1));
		// After this the scores are a 2, b 2, c 3, which the rank and count asserts rely on.
		assertEquals(c.zincrby(k, 1, "a"), 2d);
		assertEquals(c.zscore(k, "a"), 2d);
		assertEquals(c.zrank(k, "c"), Long.valueOf(2));
		assertEquals(c.zrevrank(k, "c"), Long.valueOf(0));
		assertEquals(c.zcard(k), Long.valueOf(3));
		assertEquals(c.zcount(k, 2, 3), Long.valueOf(3));
		assertEquals(new ArrayList<String>(c.zrange(k, 0, 0)).size(), 1);
		assertEquals(new ArrayList<String>(c.zrevrange(k, 0, 0)), Arrays.asList("c"));
		Tuple top = c.zrevrangeWithScores(k, 0, 0).iterator().next();
		assertEquals(top.getElement() + top.getScore(), "c3.0");
		assertEquals(c.zrangeWithScores(k, 0, -1).size(), 3);
		// In score order a, b, c, offset 2 with count 1 leaves only c.
		assertEquals(new ArrayList<String>(c.zrangeByScore(k, 2, 3, 2, 1)), Arrays.asList("c"));
		assertEquals(new ArrayList<String>(c.zrevrangeByScore(k, 3, 2, 0, 1)), Arrays.asList("c"));
		// "(2" excludes score 2, so the first result is c at 3.
		assertEquals(c.zrangeByScoreWithScores(k, "(2", "+inf").iterator().next().getScore(), 3d);
		assertEquals(c.zrevrangeByScoreWithScores(k, 3, 3, 0, 5).size(), 1);
		assertEquals(c.zrem(k, "a", "b"), Long.valueOf(2));

		String lex = key("lex");
		Map<String, Double> zero = new HashMap<String, Double>();
		for (String s : new String[] { "a", "b", "c", "d" }) {
			zero.put(s, 0d);
		}
		c.zadd(lex, zero);
		// All four members have score 0, so the order is lexical: from [b up to + covers b, c and
		// d.
		assertEquals(c.zlexcount(lex, "[b", "+"), Long.valueOf(3));
		assertEquals(new ArrayList<String>(c.zrangeByLex(lex, "-", "(c")), Arrays.asList("a", "b"));
		assertEquals(new ArrayList<String>(c.zrangeByLex(lex, "-", "+", 1, 2)), Arrays.asList("b", "c"));
		assertEquals(new ArrayList<String>(c.zrevrangeByLex(lex, "+", "-", 0, 1)), Arrays.asList("d"));
		// The steps remove a, then b by rank, then c and d by score 0, which leaves the set empty
		// before e is added.
		assertEquals(c.zremrangeByLex(lex, "[a", "[a"), Long.valueOf(1));
		assertEquals(c.zremrangeByRank(lex, 0, 0), Long.valueOf(1));
		assertEquals(c.zremrangeByScore(lex, 0, 0), Long.valueOf(2));
		c.zadd(lex, 5, "e");
		assertEquals(c.zscan(lex, "0").getResult().get(0).getElement(), "e");
	}

	@Test
	public void hyperLogLogAndGeo() {
		String h1 = key("{h}1"), h2 = key("{h}2"), hd = key("{h}d");
		assertEquals(c.pfadd(h1, "a", "b"), Long.valueOf(1));
		c.pfadd(h2, "b", "c");
		assertEquals(c.pfmerge(hd, h1, h2), "OK");
		// The merge is the union {a, b, c}, so the count is 3.
		assertEquals(c.pfcount(hd), Long.valueOf(3));

		String g = key("geo");
		assertEquals(c.geoadd(g, 13.361389, 38.115556, "Palermo"), Long.valueOf(1));
		Map<String, redis.clients.jedis.GeoCoordinate> m = new HashMap<String, redis.clients.jedis.GeoCoordinate>();
		m.put("Catania", new redis.clients.jedis.GeoCoordinate(15.087269, 37.502669));
		assertEquals(c.geoadd(g, m), Long.valueOf(1));
		// The distance is rounded to whole kilometres because the exact value depends on Redis's
		// geo precision.
		assertEquals(Math.round(c.geodist(g, "Palermo", "Catania", GeoUnit.KM)), 166L);
		assertEquals(c.geohash(g, "Palermo").get(0), "sqc8b49rny0");
		assertEquals(Math.round(c.geopos(g, "Catania").get(0).getLongitude()), 15L);
		GeoRadiusParam withDist = new GeoRadiusParam();
		withDist.withDist().sortAscending();
		// Sorting by ascending distance puts Catania, the nearer member, first within 200 km of
		// (15, 37).
		assertEquals(c.georadius(g, 15, 37, 200, GeoUnit.KM, withDist).get(0).getMemberByString(), "Catania");
		assertEquals(c.georadiusReadonly(g, 15, 37, 100, GeoUnit.KM).size(), 1);
		assertEquals(c.georadiusByMember(g, "Palermo", 200, GeoUnit.KM).size(), 2);
		// Searching from Palermo itself within 100 km returns Palermo first, at distance 0.
		assertEquals(c.georadiusByMemberReadonly(g, "Palermo", 100, GeoUnit.KM, withDist).get(0).getDistance(), 0d);
	}

	@Test
	public void objects() {
		String small = key("objsmall"), big = key("objbig"), own = key("objown"), proto = key("objproto");
		HashMap<String, Integer> value = new HashMap<String, Integer>();
		value.put("n", 1);
		assertEquals(c.setObject(small, value), "OK");
		assertEquals(c.getObject(small), value);
		// The stored bytes begin with a flag byte, which is 0 for this small value.
		assertEquals(c.get(SafeEncoder.encode(small))[0], 0);

		char[] chars = new char[4000];
		Arrays.fill(chars, 'x');
		String large = new String(chars);
		assertEquals(c.setObjectEx(big, 100, large), "OK");
		assertEquals(c.getObject(big), large);
		byte[] raw = c.get(SafeEncoder.encode(big));
		// The 4000-character value is stored with flag 1 and in under 1000 bytes.
		assertTrue(raw[0] == 1 && raw.length < 1000, "stored compressed");

		Serializer<String> reversing = new Serializer<String>() {
			public byte[] serialize(String s) {
				return SafeEncoder.encode(new StringBuilder(s).reverse().toString());
			}

			public String deserialize(byte[] b) {
				return new StringBuilder(SafeEncoder.encode(b)).reverse().toString();
			}
		};
		assertEquals(c.psetObjectEx(own, 100000L, "abc", reversing), "OK");
		// A raw get returns exactly the reversed text, so a custom serializer's bytes are stored
		// with no flag byte.
		assertEquals(c.get(own), "cba");
		assertEquals(c.getObject(own, reversing), "abc");

		// A protobuf message is stored and then read back by its class.
		assertEquals(c.setObject(proto, StringValue.of("pb")), "OK");
		assertEquals(c.getObject(proto, StringValue.class).getValue(), "pb");
	}

	@Test
	public void scripts() {
		String k = key("{sc}1"), k2 = key("{sc}2");
		assertEquals(c.eval("return redis.call('set', KEYS[1], 'e')", k), "OK");
		assertEquals(c.eval("return KEYS[1] .. ARGV[1]", k, "x"), k + "x");
		assertEquals(c.eval("return ARGV[1]", k, Arrays.asList("y")), "y");
		// The numeric form names 2 keys, so #KEYS is 2 and ARGV[1] is "z".
		assertEquals(c.eval("return #KEYS .. ARGV[1]", 2, k, k2, "z"), "2z");
		assertEquals(c.eval("return KEYS[2]", Arrays.asList(k, k2), new ArrayList<String>()), k2);

		String script = "return 't6' .. #KEYS";
		String sha = c.scriptLoad(script);
		// The script was loaded without a key, and the assert expects it on the node that owns an
		// unrelated key.
		assertTrue(c.scriptExists(sha, key("elsewhere")));
		assertEquals(c.evalsha(sha, k), "t61");
		assertEquals(c.evalsha(sha, 2, k, k2), "t62");
		assertEquals(c.evalsha(sha, Arrays.asList(k), Arrays.asList("a")), "t61");
		// Loading with k, then checking and flushing with k, all act on the node that owns k; the
		// flush removes one there.
		String one = c.scriptLoad("return 't6one'", k);
		assertEquals(c.scriptExists(k, sha, one), Arrays.asList(true, true));
		assertEquals(c.scriptFlush(k), "OK");
		assertFalse(c.scriptExists(one, k));
	}

	@Test
	public void publishSubscribeAndPing() throws Exception {
		assertEquals(c.ping(), "PONG");
		// The latch needs one message on each subscriber. Each handler unsubscribes after its
		// first message, which ends the blocking subscribe call so its thread can finish.
		final CountDownLatch got = new CountDownLatch(2);
		final JedisPubSub sub = new JedisPubSub() {
			public void onMessage(String channel, String message) {
				got.countDown();
				unsubscribe();
			}
		};
		final JedisPubSub psub = new JedisPubSub() {
			public void onPMessage(String pattern, String channel, String message) {
				got.countDown();
				punsubscribe();
			}
		};
		Thread t1 = new Thread(new Runnable() {
			public void run() {
				c.subscribe(sub, "t6:chan");
			}
		});
		Thread t2 = new Thread(new Runnable() {
			public void run() {
				c.psubscribe(psub, "t6:ch*");
			}
		});
		t1.start();
		t2.start();
		// Publishes every 100 ms, up to 50 times, because the subscriptions may not be active when
		// the first message is sent.
		for (int i = 0; i < 50 && !got.await(100, TimeUnit.MILLISECONDS); i++) {
			c.publish("t6:chan", "hi");
		}
		assertEquals(got.getCount(), 0L);
		t1.join(2000);
		t2.join(2000);
		assertFalse(t1.isAlive() || t2.isAlive() || sub.isSubscribed() || psub.isSubscribed());
	}

	@Test
	public void multiKeyAcrossSlots() {
		// These keys have no hash tag, so the multi-key calls must work even when they land in
		// different slots.
		String a = key("mk1"), b = key("mk2"), d = key("mk3");
		assertEquals(c.mset(a, "1", b, "2", d, "3"), "OK");
		assertEquals(c.mget(a, b, d, key("mk4")), Arrays.asList("1", "2", "3", null));
		assertEquals(c.del(a, b), Long.valueOf(2));
		// Only d exists, so one key is unlinked.
		assertEquals(c.unlink(d, key("mk4")), Long.valueOf(1));
	}

	@Test
	public void syncWritesWaitForReplicas() {
		String k = key("sync");
		// Asks for 1 replica to acknowledge within 1000 ms; true means enough replicas did.
		assertTrue(c.syncSet(k, "v", 1, 1000));
		ReadWriteConfig slaveRead = new ReadWriteConfig();
		slaveRead.setReadWritePolicy(RWPolicy.SLAVE_READ);
		// A temporary SLAVE_READ client sees v, so the value reached a replica.
		assertEquals(c.loadTempConfig(slaveRead).get(k), "v");
		assertTrue(c.syncHSet(key("synch"), "f", "v", 1, 1000));
		try {
			c.syncSet(k, "w", 2, 200);
			fail();
		} catch (JedisSyncFailedException expected) {
			// Asking for 2 replicas fails, with a message giving how many acknowledged.
			assertEquals(expected.getMessage(), "1 OK, but expect 2");
		}
	}

	@Test
	public void simpleClientOnOnePlainRedisAndTempConfig() throws Exception {
		ReadWriteConfig slaveRead = new ReadWriteConfig();
		slaveRead.setReadWritePolicy(RWPolicy.SLAVE_READ);
		// A single plain Redis on port 6394 with SLAVE_READ, so reads must also be served by that
		// one node.
		SimpleCustomClient one = new SimpleCustomClient(new JedisConnectionHandler(new HostAndPort("127.0.0.1", 6394),
				new JedisPoolConfig(), 2000, 2000, "t6simple"), slaveRead);
		try {
			assertEquals(one.set("t6:simple", "1"), "OK");
			assertEquals(one.incr("t6:simple"), Long.valueOf(2));
			assertEquals(one.get("t6:simple"), "2");
			assertEquals(one.ping(), "PONG");
			// the one node is the master of every slot, also for multi-key commands and pipelines
			assertEquals(one.mset("t6:sa", "1", "t6:sb", "2"), "OK");
			assertEquals(one.mget("t6:sa", "t6:sb"), Arrays.asList("1", "2"));
			try (ConcurrentPipeline p = one.getPipeline()) {
				p.get("t6:sb");
				assertEquals(p.execute(), Arrays.<Object>asList("2"));
			}
		} finally {
			one.del(new String[] {"t6:simple", "t6:sa", "t6:sb"});
			one.close();
		}

		// a temporary policy over the same connections; the client's own stays as it was
		ReadWriteConfig noReads = new ReadWriteConfig();
		// A read drop rate of 100 makes every read fail with R2mRateLimitException, while writes
		// still go through.
		noReads.setReadDropRate(100);
		CacheClusterClient tmp = c.loadTempConfig(noReads);
		String k = key("tmp");
		assertEquals(tmp.set(k, "t"), "OK");
		try {
			tmp.get(k);
			fail();
		} catch (R2mRateLimitException expected) {
		}
		// The shared client's own config is unchanged, so it still reads the key.
		assertEquals(c.get(k), "t");
	}
}
