/*
 * TestNG checks, against the local cluster, of the SetOper and GetOper load threads and of how the
 * client routes keys to masters. open builds one client for app t4setget; close deletes the t4sg_
 * and t4route: keys 1..30 and the app's ZooKeeper nodes, even after failures. SetOper and GetOper
 * share static counters across all their threads. For that reason the first test resets the key
 * counter before each run and compares error counts with values read at its start.
 */
package com.talrinor.qa;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

import com.talrinor.r2m.client.jedis.JedisPool;
import com.talrinor.r2m.client.util.JedisClusterCRC16;
import com.talrinor.rediscluster.ClusterTestSupport;
import com.talrinor.rediscluster.client.OriginalCacheClusterClient;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import redis.clients.jedis.Jedis;

/**
 * SetGetTest's path (SetOper/GetOper threads, each an OriginalCacheClusterClient over ZkProvider) and
 * the client's slot routing on the local cluster; app t4setget, keys t4sg_* and t4route:*.
 */
public class SetGetProgramTest {
	private static final String APP = "t4setget";
	private static final int KEYS = 30;

	private OriginalCacheClusterClient client;

	@BeforeClass
	public void open() {
		client = ClusterTestSupport.client(APP);
	}

	@AfterClass(alwaysRun = true)
	public void close() throws Exception {
		for (int i = 1; i <= KEYS; i++) {
			client.del("t4sg_" + i);
			client.del("t4route:" + i);
		}
		client.close();
		ClusterTestSupport.zkDelete("/wy-redis/app/" + APP);
		ClusterTestSupport.zkDelete("/wy-redis/clients/" + APP);
	}

	private static void runAll(Thread... threads) throws InterruptedException {
		for (Thread t : threads) {
			t.start();
		}
		for (Thread t : threads) {
			t.join();
		}
	}

	@Test
	public void setOperWritesEveryKeyAndGetOperCountsMissingOrWrongOnes() throws Exception {
		int setErrors = SetOper.errorSetInterger.get();
		// Replaced before each run because every SetOper or GetOper thread shares this static
		// counter; KEYS matches the 30 keys close removes.
		SetOper.atomicInteger = new AtomicInteger(KEYS);
		runAll(new SetOper(ClusterTestSupport.ZK, APP, "t4sg", 20), new SetOper(ClusterTestSupport.ZK, APP, "t4sg", 20));
		// The error counts are static and never reset, so only the change since the start of the
		// test is compared.
		assertEquals(SetOper.errorSetInterger.get(), setErrors);
		assertEquals(client.get("t4sg_7"), "abcdefghijklmnopqrst_7");

		int getErrors = GetOper.errGetInteger.get();
		GetOper.atomicInteger = new AtomicInteger(KEYS);
		runAll(new GetOper(ClusterTestSupport.ZK, APP, "t4sg", 20), new GetOper(ClusterTestSupport.ZK, APP, "t4sg", 20));
		assertEquals(GetOper.errGetInteger.get(), getErrors);

		// one key gone, one with a wrong value: both counted
		client.del("t4sg_3");
		client.set("t4sg_5", "wrong");
		GetOper.atomicInteger = new AtomicInteger(KEYS);
		runAll(new GetOper(ClusterTestSupport.ZK, APP, "t4sg", 20));
		assertEquals(GetOper.errGetInteger.get(), getErrors + 2);
	}

	@Test
	public void keysGoToTheMasterOwningTheirSlotAndConnectionsGoBack() throws InterruptedException {
		Map<String, JedisPool> masters = client.getClient().getClusterMasterNodes();
		assertEquals(masters.size(), 3);
		Set<Integer> ports = new HashSet<Integer>();
		for (int i = 1; i <= KEYS; i++) {
			String key = "t4route:" + i;
			assertEquals(client.set(key, "v" + i), "OK");
			// The slot is CRC16 of the key, and ownerOf asks node 7000 which master serves it,
			// independent of the client's own slot cache.
			int slot = JedisClusterCRC16.getSlot(key);
			int owner = ownerOf(slot);
			JedisPool pool = client.getConnectionHandler().getConnectionPoolFromSlot(slot);
			assertEquals(pool.getPort(), owner);
			// the value sits on the owning master itself
			try (Jedis direct = new Jedis("127.0.0.1", owner)) {
				assertEquals(direct.get(key), "v" + i);
			}
			assertEquals(client.get(key), "v" + i);
			// After each set and get, the borrowed connection must be back in the pool.
			assertEquals(awaitIdle(pool), 0);
			ports.add(owner);
		}
		// The 30 keys must land on all three masters, so each master is exercised at least once.
		assertEquals(ports.size(), 3);

		int slot = JedisClusterCRC16.getSlot("t4route:1");
		JedisPool pool = client.getConnectionHandler().getConnectionPoolFromSlot(slot);
		awaitIdle(pool);
		// Borrowing directly raises the pool's active count; closing the connection hands it back,
		// after which at least one idle connection stays pooled.
		com.talrinor.r2m.client.jedis.Jedis borrowed = client.getConnectionHandler().getConnectionFromSlot(slot);
		assertTrue(pool.getNumActive() >= 1);
		borrowed.close();
		assertEquals(awaitIdle(pool), 0);
		assertTrue(pool.getNumIdle() > 0);
	}

	/** The client's monitor may hold a connection for a moment: wait up to 3 s for it to come back. */
	private static int awaitIdle(JedisPool pool) throws InterruptedException {
		// Polls up to 300 times at 10 ms and returns whatever count is left, so callers can assert
		// it is 0.
		for (int i = 0; i < 300 && pool.getNumActive() > 0; i++) {
			Thread.sleep(10);
		}
		return pool.getNumActive();
	}

	/** The master port for a slot, as the cluster itself tells it (CLUSTER SLOTS on 7000). */
	@SuppressWarnings("unchecked")
	private static int ownerOf(int slot) {
		try (Jedis seed = new Jedis("127.0.0.1", 7000)) {
			for (Object range : seed.clusterSlots()) {
				List<Object> r = (List<Object>) range;
				// Each CLUSTER SLOTS entry is [start, end, [masterHost, masterPort, ...],
				// replicas...] with inclusive bounds, so slot 5460 matches a range 0-5460.
				if ((Long) r.get(0) <= slot && slot <= (Long) r.get(1)) {
					return ((Long) ((List<Object>) r.get(2)).get(1)).intValue();
				}
			}
		}
		// Reached only when no returned range covers the slot.
		throw new IllegalStateException("no owner for slot " + slot);
	}
}
