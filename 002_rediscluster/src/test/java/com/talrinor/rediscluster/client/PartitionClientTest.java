package com.talrinor.rediscluster.client;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertTrue;

import com.talrinor.rediscluster.common.hashing.CityHash;
import com.talrinor.rediscluster.common.hashing.MurmurHash;
import com.talrinor.rediscluster.common.util.DigitalUtil;

import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;

import javax.management.ObjectName;

import org.testng.annotations.Test;

import redis.clients.jedis.Jedis;

/** Partition mode (mversion 2), migration, and the ZooKeeper listeners of both modes. */
public class PartitionClientTest extends ZkRedisBase {

	private static int partition(String key) {
		return (int) (CityHash.INSTANCE.caculateHashing(key.getBytes(StandardCharsets.UTF_8)) % 1024);
	}

	/** id + partition (2 base-32 digits) + slot (1 digit) + key */
	private static String stored(String id, String key) {
		int slot = (int) (MurmurHash.INSTANCE.caculateHashing(key.getBytes(StandardCharsets.UTF_8)) % 16);
		return id + DigitalUtil.formatDigto32Str(partition(key)) + DigitalUtil.formatDigto32Str2(slot) + key;
	}

	@Test
	public void keysGoToTheirPartitionsNodeAndMoveWhenMigrating() throws Exception {
		write(DN + "t002a", node(6390, true, ""));
		write(DN + "t002b", node(6392, true, ""));
		write(APP + "t002p", app("t002p:", 1, 2));
		write(APP + "t002p/1", null);
		write(APP + "t002p/1/t002a", LOW);
		write(APP + "t002p/1/t002b", ALL.substring(0, 128) + LOW.substring(0, 128));
		OriginalCacheClusterClient c = new OriginalCacheClusterClient("t002p", ZK, 10000, 2000);
		for (int i = 0; i < 16; i++) {
			c.set("k" + i, "v" + i);
			Jedis owner = partition("k" + i) < 512 ? r0 : r2;
			assertEquals(owner.get(stored("t002p:", "k" + i)), "v" + i);
		}
		c.destroy();

		// Version 2 puts every partition on t002b and is migrating all of them.
		write(APP + "t002p/2", "{\"ismigrate\":true,\"migrating\":\"" + ALL + "\"}");
		write(APP + "t002p/2/t002b", ALL);
		write(APP + "t002p", app("t002p:", 2, 2));
		final int onR0 = r0.clientList().split("\n").length;
		c = new OriginalCacheClusterClient("t002p", ZK, 10000, 2000);
		try {
			for (int i = 0; i < 16; i++) {
				String key = stored("t002p:", "k" + i);
				assertEquals(c.get("k" + i), "v" + i);
				assertFalse(r0.exists(key));
				assertEquals(r2.get(key), "v" + i);
				assertTrue(r2.ttl(key) > 1700, "the moved key keeps its TTL: " + r2.pttl(key) + " ms");
			}
			// When the migration ends, the node version 2 dropped is closed.
			write(APP + "t002p/2", "{\"ismigrate\":false}");
			await(() -> r0.clientList().split("\n").length == onR0);
		} finally {
			c.destroy();
		}
	}

	@Test
	public void zooKeeperChangesAreApplied() throws Exception {
		write(DN + "t002x", node(6390, true, ""));
		write(DN + "t002y", node(6392, true, ""));
		write(APP + "t002v", app("t002v:", 1, 2));
		write(APP + "t002v/1", null);
		write(APP + "t002v/1/t002x", ALL);
		final OriginalCacheClusterClient c = new OriginalCacheClusterClient("t002v", ZK, 10000, 2000, new WyredisConfig(1, 3));
		try {
			c.set("v", "1");
			assertEquals(r0.get(stored("t002v:", "v")), "1");
			// A raised version in the app node is applied: new writes go to version 2's node,
			// whose reads go round-robin over the 3 pools of its new readParallel.
			write(APP + "t002v/2", null);
			write(APP + "t002v/2/t002y", ALL);
			write(APP + "t002v", app("t002v:", 2, 2).replace("\"readParallel\":2", "\"readParallel\":3"));
			await(() -> "OK".equals(c.set("v", "2")) && "2".equals(r2.get(stored("t002v:", "v"))));
			for (int i = 0; i < 6; i++) {
				assertEquals(c.type("v", false), "string");
			}
			assertEquals(r2.clientList().split("cmd=type").length - 1, 3);
			// A data node whose master becomes unavailable loses its pools.
			write(DN + "t002y", node(6392, false, ""));
			await(() -> fails(() -> c.get("v")));
			write(DN + "t002y", node(6392, true, ""));
			await(() -> "2".equals(c.get("v")));
			// Deleting the app node closes the client's pools.
			zk.deleteRecursive(APP + "t002v");
			await(() -> fails(() -> c.get("v")));
		} finally {
			c.destroy();
		}
	}

	@Test
	public void aVersionWithAnIncompleteRouteTableIsRefusedAndLeavesNoPoolOpen() throws Exception {
		write(DN + "t002q1", node(6390, true, ""));
		write(DN + "t002q2", node(6392, true, ""));
		write(APP + "t002q", app("t002q:", 1, 2));
		write(APP + "t002q/1", null);
		write(APP + "t002q/1/t002q1", ALL);
		final int pools = pools();
		final OriginalCacheClusterClient c = new OriginalCacheClusterClient("t002q", ZK, 10000, 2000);
		try {
			// Version 2's routes cover only partitions 0..511.
			write(APP + "t002q/2", null);
			write(APP + "t002q/2/t002q2", LOW);
			write(APP + "t002q", app("t002q:", 2, 2));
			// Events arrive in order: once t002q1's pools are gone, the version has been handled.
			write(DN + "t002q1", node(6390, false, ""));
			await(() -> fails(() -> c.get("q")));
			assertEquals(pools(), pools, "the pools of the refused version's node are closed");
		} finally {
			c.destroy();
		}
	}

	/** The commons-pool pools open in this JVM (each registers itself with JMX until closed). */
	private static int pools() throws Exception {
		return ManagementFactory.getPlatformMBeanServer()
				.queryNames(new ObjectName("org.apache.commons.pool2:type=GenericObjectPool,*"), null).size();
	}

	@Test
	public void consistentHashNodeChangesRebuildTheRingButAnUnchangedNodeKeepsItsPool() throws Exception {
		write(DN + "t002x1", node(6390, true, ""));
		write(DN + "t002y1", node(6392, true, ""));
		write(APP + "t002w", app("t002w:", 1, 1));
		write(APP + "t002w/t002x1", null);
		write(APP + "t002w/t002y1", null);
		final OriginalCacheClusterClient c = new OriginalCacheClusterClient("t002w", ZK, 10000, 2000);
		try {
			String onY = null;
			for (int i = 0; onY == null; i++) {
				c.set("w" + i, "1");
				onY = r2.exists("t002w:w" + i) ? "w" + i : null;
			}
			final String keyOnY = onY;
			assertEquals(c.substr(keyOnY, 0, 0), "1"); // marks the connection to t002y1
			String marked = r2.clientList().replaceAll("(?s).*(id=\\d+ )[^\n]* cmd=substr.*", "$1");
			assertTrue(marked.matches("id=\\d+ "), marked);
			// An identical rewrite of t002y1 keeps its pool; events arrive in order, so once
			// t002x1's removal shows, the rewrite has been handled.
			write(DN + "t002y1", node(6392, true, ""));
			write(DN + "t002x1", node(6390, false, ""));
			await(() -> {
				for (int i = 0; i < 8; i++) {
					c.set("w" + i, "2");
					if (!"2".equals(r2.get("t002w:w" + i))) {
						return false;
					}
				}
				return true;
			});
			assertTrue(r2.clientList().contains(marked), "the unchanged node's connection was kept");
			// A node that comes back rejoins the ring.
			write(DN + "t002x1", node(6390, true, ""));
			await(() -> {
				for (int i = 0; i < 8; i++) {
					c.set("w" + i, "3");
				}
				return r0.keys("t002w:*").size() > 0;
			});
			zk.delete(APP + "t002w/t002y1");
			await(() -> {
				c.set(keyOnY, "4");
				return "4".equals(r0.get("t002w:" + keyOnY));
			});
		} finally {
			c.destroy();
		}
	}

	private static boolean fails(Runnable call) {
		try {
			call.run();
			return false;
		} catch (RuntimeException e) { // WyredisException; a NullPointerException once closed
			return true;
		}
	}
}
