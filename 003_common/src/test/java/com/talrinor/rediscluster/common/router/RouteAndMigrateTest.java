/*
 * Tests the partition router and the key migrater. The migrater test needs plain Redis masters on
 * ports 6390 and 6392, and it deletes its keys afterwards. The router test splits the 1024
 * partitions between two nodes as hex bitmaps. It checks coverage, lookup, reassignment and
 * removal.
 */
package com.talrinor.rediscluster.common.router;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertTrue;

import com.talrinor.rediscluster.common.migrate.WyredisMigrater;
import com.talrinor.rediscluster.common.util.DigitalUtil;

import java.util.ArrayList;
import java.util.List;

import org.testng.annotations.Test;

import redis.clients.jedis.Jedis;

public class RouteAndMigrateTest {

	@Test
	@SuppressWarnings("unchecked")
	public void partitionRouterCoversAllPartitions() throws Exception {
		IRouter<String, String, Integer> router = RouteContainer.getRouteClass(RouteType.getRouteType(2)).newInstance();
		assertEquals(RouteContainer.getRouteClass(RouteType.CONSISTENT_HASH), PartionRouter.class);
		List<Integer> low = new ArrayList<Integer>();
		List<Integer> high = new ArrayList<Integer>();
		for (int i = 0; i < 1024; i++) {
			(i < 512 ? low : high).add(i);
		}
		router.addRouter("n1", DigitalUtil.caculateListToHex(low));
		// Partitions 512..1023 have no node yet, so the table is incomplete.
		assertFalse(router.validateRoute());
		router.addRouter("n2", DigitalUtil.caculateListToHex(high));
		assertTrue(router.validateRoute());
		assertEquals(router.getRoute(7), "n1");
		assertEquals(router.getRoute(1000), "n2");

		// a new bitmap for n1 takes over partition 1000 and gives up 7
		router.addRouter("n1", DigitalUtil.caculateListToHex(java.util.Arrays.asList(1000)));
		assertEquals(router.getRoute(1000), "n1");
		assertNull(router.getRoute(7));
		// An empty bitmap leaves n1 with no partitions, so only n2 stays listed and partition 1000
		// has no route.
		router.addRouter("n1", "");
		assertEquals(router.identifys().size(), 1);
		assertNull(router.getRoute(1000));

		// removing or re-adding a node keeps the partitions another node has taken over
		PartionRouter taken = new PartionRouter();
		List<Integer> all = new ArrayList<Integer>(low);
		all.addAll(high);
		taken.addRouter("n1", DigitalUtil.caculateListToHex(all));
		taken.addRouter("n2", DigitalUtil.caculateListToHex(high));
		taken.deleteRouter("n1");
		// Both nodes claimed partition 600, and after n1's removal it stays with n2.
		assertEquals(taken.getRoute(600), "n2");
		taken.addRouter("n1", DigitalUtil.caculateListToHex(all));
		taken.addRouter("n2", DigitalUtil.caculateListToHex(high));
		// n1's bitmap shrinks to 0..511, which must neither hand 600 back to n1 nor take it from
		// n2.
		taken.addRouter("n1", DigitalUtil.caculateListToHex(low));
		assertEquals(taken.getRoute(600), "n2");
	}

	@Test
	public void migraterMovesKeyWithItsTtl() {
		Jedis from = new Jedis("127.0.0.1", 6390);
		Jedis to = new Jedis("127.0.0.1", 6392);
		String key = "common-migrate-test";
		String longKey = key + "-30d";
		try {
			// A 100 s TTL on the source lets the test see whether the target keeps it.
			from.setex(key, 100, "v1");
			assertTrue(new WyredisMigrater().migrate(from, to, key, 0));
			assertFalse(from.exists(key));
			assertEquals(to.get(key), "v1");
			assertTrue(to.ttl(key) > 90, "ttl " + to.ttl(key));

			// a binary key keeps its TTL too, also one beyond the 24.8 days an int of ms holds
			from.setex(longKey, 30 * 24 * 3600, "v2");
			assertTrue(new WyredisMigrater().migrate(from, to, longKey.getBytes(), 0));
			assertTrue(to.ttl(longKey) > 29 * 24 * 3600, "ttl " + to.ttl(longKey));

			// the target's copy wins; a missing key is not moved
			from.set(key.getBytes(), "old".getBytes());
			// The target already holds v1 from the first move, yet the call still succeeds and
			// removes the source's copy.
			assertTrue(new WyredisMigrater().migrate(from, to, key.getBytes(), 0));
			assertEquals(to.get(key), "v1");
			assertFalse(from.exists(key));
			assertFalse(new WyredisMigrater().migrate(from, to, "common-migrate-missing", 0));
		} finally {
			// Runs even after a failed assertion. longKey is deleted on both servers, since a
			// failed move may leave it on either.
			to.del(key, longKey);
			from.del(longKey);
			from.close();
			to.close();
		}
	}
}
