/*
 * These tests exercise the client in consistent-hash mode against two data nodes, r0 on 6390 and
 * r2 on 6392. Each test builds an OriginalCacheClusterClient from the ZooKeeper nodes written by
 * the base class. Results are checked both through the client and directly on the Redis masters.
 * The tests cover where keys land on the ring and their TTL, round-robin slave reads, handler
 * callbacks, construction through a Spring bean factory, and recovery after the server kills the
 * client's connections.
 */
package com.talrinor.rediscluster.client;

import static java.util.Arrays.asList;
import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;

import com.talrinor.rediscluster.IHandler;
import com.talrinor.rediscluster.exeption.WyredisException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import redis.clients.jedis.Jedis;
import redis.clients.util.Hashing;

/** Consistent-hash mode (mversion 1) over the data nodes t002a (6390) and t002b (6392). */
public class ConsistentHashClientTest extends ZkRedisBase {

	@BeforeClass
	public void nodes() {
		// Both masters are available and have no slaves.
		write(DN + "t002a", node(6390, true, ""));
		write(DN + "t002b", node(6392, true, ""));
		// The app has key prefix "t002c:", version 1 and mversion 1, which selects consistent
		// hashing.
		write(APP + "t002c", app("t002c:", 1, 1));
		// Empty child nodes name the data nodes the app uses.
		write(APP + "t002c/t002a", null);
		write(APP + "t002c/t002b", null);
	}

	private OriginalCacheClusterClient client() {
		return new OriginalCacheClusterClient("t002c", ZK, 10000, 2000);
	}

	@Test
	public void commandsLandOnTheNodeTheRingChooses() throws Exception {
		OriginalCacheClusterClient c = client();
		assertEquals(c.set("s", "v"), "OK");
		// lpush adds x and then y at the head, so lrange later returns y, x.
		assertEquals(c.lpush("l", "x", "y"), Long.valueOf(2));
		assertEquals(c.hset("h", "f", "v"), Long.valueOf(1));
		assertEquals(c.sadd("z", "m"), Long.valueOf(1));
		c.set("gone", "v");
		assertEquals(c.get("s"), "v");
		assertEquals(c.get("s", false), "v"); // no slaves: the read pool uses the master
		assertEquals(c.lrange("l", 0, -1), asList("y", "x"));
		assertEquals(c.hgetAll("h"), Collections.singletonMap("f", "v"));
		assertEquals(c.smembers("z"), Collections.singleton("m"));
		assertEquals(c.del("gone"), Long.valueOf(1));
		assertFalse(c.exists("gone"));

		// Rebuilds the expected ring: 50 points per node, matching virtualNodeCount, hashed with
		// MurmurHash over "name-SHARD-i-NODE-".
		TreeMap<Long, Jedis> ring = new TreeMap<Long, Jedis>();
		for (int i = 0; i < 50; i++) {
			ring.put(Hashing.MURMUR_HASH.hash("t002a-SHARD-" + i + "-NODE-"), r0);
			ring.put(Hashing.MURMUR_HASH.hash("t002b-SHARD-" + i + "-NODE-"), r2);
		}
		for (String[] keyType : new String[][] { { "s", "string" }, { "l", "list" }, { "h", "hash" }, { "z", "set" } }) {
			// The key is hashed without its prefix. A null ceiling means the hash lies past the
			// last point, so the ring wraps to its first entry.
			Map.Entry<Long, Jedis> point = ring.ceilingEntry(Hashing.MURMUR_HASH.hash(keyType[0]));
			Jedis owner = point == null ? ring.firstEntry().getValue() : point.getValue();
			assertEquals(owner.type("t002c:" + keyType[0]), keyType[1]);
			// The node that does not own the key must not hold it.
			assertFalse((owner == r0 ? r2 : r0).exists("t002c:" + keyType[0]));
			if (keyType[0].equals("s")) {
				long ttl = owner.ttl("t002c:s");
				// The 1700..1800 range allows up to 100 s between the set and this check.
				assertTrue(ttl > 1700 && ttl <= 1800, "set stores with a TTL of 1800 s: " + ttl);
			}
		}
		c.destroy();
		// Any call after destroy must throw.
		expectThrows(RuntimeException.class, () -> c.get("s"));
	}

	@Test
	public void readsWithFlagFalseGoRoundRobinToTheAvailableSlaves() throws Exception {
		// 6391 replicates 6390; 6392 stands in as a second slave holding another value; the third
		// slave is unavailable and must be dropped.
		write(DN + "t002rw", node(6390, true, "{\"host\":\"127.0.0.1\",\"port\":6391,\"available\":true},"
				+ "{\"host\":\"127.0.0.1\",\"port\":6392,\"available\":true},"
				+ "{\"host\":\"127.0.0.1\",\"port\":1,\"available\":false}"));
		write(APP + "t002r", app("t002r:", 1, 1));
		write(APP + "t002r/t002rw", null);
		r0.set("t002r:k", "master");
		// Waits for 6391 to receive the master's value, so that slave returns "master".
		r0.waitReplicas(1, 2000);
		// Writing directly to 6392 gives that slave a different value, so the reads show which
		// slave answered.
		r2.set("t002r:k", "slave2");
		OriginalCacheClusterClient c = new OriginalCacheClusterClient("t002r", ZK, 10000, 2000, new WyredisConfig(1, 2));
		try {
			HashSet<String> read = new HashSet<String>();
			for (int i = 0; i < 4; i++) {
				assertEquals(c.get("k"), "master");
				read.add(c.get("k", false));
			}
			// Four flag-false reads must reach both available slaves; the unavailable one on port
			// 1 was dropped.
			assertEquals(read, new HashSet<String>(asList("master", "slave2")));
		} finally {
			c.destroy();
		}
	}

	@Test
	public void handlersRunAroundEachKeyedCall() throws Exception {
		List<String> log = new ArrayList<String>();
		IHandler handler = handler(log);
		OriginalCacheClusterClient c = client();
		try {
			// Registering calls init; the expected log shows before and after around each keyed
			// call.
			c.registerHandler(handler);
			c.set("hk", "v");
			c.get("hk");
			// lpop on a string fails with WRONGTYPE, yet after is still logged, with a null
			// response.
			expectThrows(WyredisException.class, () -> c.lpop("hk")); // WRONGTYPE
			// Unregistering calls destory, and the get that follows is not logged.
			c.unregisterHandler(handler);
			c.get("hk");
			assertEquals(log, asList("init", "before hk", "after hk OK", "before hk", "after hk v", "before hk",
					"after hk null", "destory"));
		} finally {
			c.destroy();
		}
	}

	@Test
	public void springBeanIsBuiltAndDestroyed() throws Exception {
		List<String> log = new ArrayList<String>();
		DefaultListableBeanFactory factory = new DefaultListableBeanFactory();
		factory.registerBeanDefinition("cache", BeanDefinitionBuilder
				.genericBeanDefinition(CacheClusterClientIntegrateSpring.class).addPropertyValue("id", "t002c")
				.addPropertyValue("zooKeeperAddress", ZK).addPropertyValue("zooKeeperTimeout", 10000)
				.addPropertyValue("redisTimeOut", 2000).addPropertyValue("config", new WyredisConfig(1, 2))
				.addPropertyValue("handlers", asList(handler(log))).getBeanDefinition());
		// The bean is looked up by the CacheClusterClient type.
		CacheClusterClient c = factory.getBean(CacheClusterClient.class);
		assertEquals(c.setex("sp", 60, "v"), "OK");
		assertEquals(c.get("sp", false), "v");
		// Destroying the singletons destroys the client, which shows up as destory in the log.
		factory.destroySingletons();
		assertEquals(log, asList("init", "before sp", "after sp OK", "before sp", "after sp v", "destory"));
	}

	@Test
	public void aKilledConnectionFailsAMasterCallAndIsRetriedForASlaveRead() throws Exception {
		OriginalCacheClusterClient c = new OriginalCacheClusterClient("t002c", ZK, 10000, 2000, 1);
		try {
			c.set("rk", "v");
			// SUBSTR marks the client's write and read connections; nobody else sends it.
			assertEquals(c.substr("rk", 0, 0), "v");
			assertEquals(c.substr("rk", 0, 0, false), "v");
			for (Jedis server : new Jedis[] { r0, r2 }) {
				for (String line : server.clientList().split("\n")) {
					if (line.contains(" cmd=substr")) {
						// The regex pulls out the addr field. Both servers are searched because
						// the ring may put rk on either one.
						server.clientKill(line.replaceAll(".* addr=(\\S+) .*", "$1"));
					}
				}
			}
			// The write on the killed connection fails instead of being retried.
			expectThrows(WyredisException.class, () -> c.set("rk", "w"));
			// The slave read is retried and succeeds.
			assertEquals(c.get("rk", false), "v");
			// After that failure, a master call succeeds again.
			assertEquals(c.get("rk"), "v");
		} finally {
			c.destroy();
		}
	}

	/**
	 * Records each callback with its request and response, in call order.
	 */
	private static IHandler handler(final List<String> log) {
		return new IHandler() {
			public void init() {
				log.add("init");
			}

			public void before(Object request) {
				log.add("before " + request);
			}

			public void after(Object request, Object response) {
				log.add("after " + request + " " + response);
			}

			public void destory() {
				log.add("destory");
			}
		};
	}
}
