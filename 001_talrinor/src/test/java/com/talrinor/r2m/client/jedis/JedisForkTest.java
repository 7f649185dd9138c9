package com.talrinor.r2m.client.jedis;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNotSame;
import static org.testng.Assert.assertSame;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.fail;

import com.talrinor.r2m.client.jedis.exceptions.JedisSocketTimeoutException;
import com.talrinor.r2m.client.util.JedisClusterCRC16;
import com.talrinor.r2m.client.util.SafeEncoder;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.exceptions.JedisDataException;

/**
 * The fork's rules against the local Redis Cluster 127.0.0.1:7000-7005 (keys prefixed t001fork).
 */
public class JedisForkTest {
	/**
	 * Only the part in braces is hashed, so the key's slot is fixed by "a".
	 */
	private static final String KEY = "t001fork:{a}";

	private JedisSlotBasedConnectionHandler handler;

	@BeforeClass
	public void open() {
		handler = new JedisSlotBasedConnectionHandler(
				new HashSet<HostAndPort>(Collections.singleton(new HostAndPort("127.0.0.1", 7000))),
				new JedisPoolConfig(), 2000, null);
	}

	@AfterClass(alwaysRun = true)
	public void close() {
		handler.close();
	}

	@Test
	public void poolLendsForkJedisTakesItBackAndDropsBrokenOnes() {
		JedisPool pool = handler.getSlaveConnectionPoolFromSlot(JedisClusterCRC16.getSlot(KEY));
		assertEquals(pool.getRole(), "slave");
		Jedis first = handler.getSlaveConnectionFromSlot(JedisClusterCRC16.getSlot(KEY));
		assertEquals(pool.getNumActive(), 1);
		// A connection lent from a slave pool is already in READONLY mode.
		assertTrue(first.getReadonlyStat());
		first.close();
		assertEquals(pool.getNumActive(), 0);
		// taken back as it is: the READONLY flag stays with the connection
		Jedis again = pool.getResource();
		assertSame(again, first);
		assertTrue(again.getReadonlyStat());
		// A broken client is destroyed on close instead of being returned, so the next getResource
		// creates a fresh connection that is not READONLY.
		again.getClient().broken();
		again.close();
		Jedis fresh = pool.getResource();
		assertNotSame(fresh, again);
		assertFalse(again.isConnected());
		assertFalse(fresh.getReadonlyStat());
		fresh.close();
	}

	@Test
	public void soTimeoutIsLentAndRolledBackAndTimeoutsAreNamed() throws Exception {
		JedisPool pool = handler.getConnectionPoolFromSlot(JedisClusterCRC16.getSlot(KEY));
		Jedis jedis = pool.getResource();
		jedis.getClient().updateSoTimeout(100);
		// The override applies to the live socket at once.
		assertEquals(jedis.getClient().getSocket().getSoTimeout(), 100);
		try {
			// WAIT for more replicas than there are blocks this client only, for 500 ms
			jedis.waitReplicas(5, 500);
			fail();
		} catch (JedisSocketTimeoutException expected) {
		}
		jedis.close();
		jedis = pool.getResource();
		jedis.getClient().updateSoTimeout(100);
		jedis.getClient().rollbackTimeout();
		// Rollback restores the 2000 ms timeout the handler was built with.
		assertEquals(jedis.getClient().getSocket().getSoTimeout(), 2000);
		jedis.close();
	}

	@Test
	public void lazySlotRenewalRunsAtMostOncePerInterval() {
		HostAndPort slave = new HostAndPort("127.0.0.1", handler.getSlaveNodes().values().iterator().next().getPort());
		handler.cache.removeSlaveNodeIfExist(slave);
		// The first lazy renewal runs and rediscovers the removed slave, giving 3 again; a second
		// call within the 60000 ms interval is skipped, returns false and leaves 2.
		assertTrue(handler.renewSlotCacheLazy(60000));
		assertEquals(handler.getSlaveNodes().size(), 3);
		handler.cache.removeSlaveNodeIfExist(slave);
		assertFalse(handler.renewSlotCacheLazy(60000));
		assertEquals(handler.getSlaveNodes().size(), 2);
		// renewSlotCacheIfNeed still renews right after the skipped lazy call and brings back the
		// third slave.
		assertTrue(handler.renewSlotCacheIfNeed());
		assertEquals(handler.getSlaveNodes().size(), 3);
	}

	@Test
	public void fullRediscoveryClosesTheOldPools() {
		JedisClusterInfoCache cache = new JedisClusterInfoCache(new JedisPoolConfig(), 2000, 2000, null);
		try (Jedis seed = new Jedis("127.0.0.1", 7000, 2000, 2000)) {
			// The second discovery replaces the pools, so the pool taken from the first must be
			// closed while the new pool for slot 0 is open.
			cache.discoverClusterNodesAndSlots(seed, false);
			JedisPool before = cache.getSlotPool(0);
			cache.discoverClusterNodesAndSlots(seed, false);
			assertTrue(before.isClosed());
			assertFalse(cache.getSlotPool(0).isClosed());
		} finally {
			// No handler owns this cache, so the test closes all its pools itself.
			for (JedisPool pool : cache.getAllNodes().values()) {
				pool.close();
			}
		}
	}

	@Test
	public void failedReadonlyGivesTheConnectionBack() {
		JedisSlotBasedConnectionHandler own = new JedisSlotBasedConnectionHandler(
				new HashSet<HostAndPort>(Collections.singleton(new HostAndPort("127.0.0.1", 7000))),
				new JedisPoolConfig(), 2000, null);
		try {
			// slot 0 on the plain node 6394, which refuses READONLY, with a replica listed
			own.cache.discoverClusterSlots(Collections.<Object>singletonList(Arrays.<Object>asList(0L, 0L,
					Arrays.<Object>asList(SafeEncoder.encode("127.0.0.1"), 6394L),
					Arrays.<Object>asList(SafeEncoder.encode("127.0.0.1"), 6393L))), false);
			try {
				// The rejection must surface as JedisDataException; afterwards the master pool for
				// slot 0 must show no active connection.
				own.getAnotherSlaveOrMasterFromSlot(0, 1);
				fail();
			} catch (JedisDataException expected) {
			}
			assertEquals(own.getConnectionPoolFromSlot(0).getNumActive(), 0);
		} finally {
			// Closed in finally so the hand-built handler's pools are released even when an
			// assertion fails.
			own.close();
		}
	}
}
