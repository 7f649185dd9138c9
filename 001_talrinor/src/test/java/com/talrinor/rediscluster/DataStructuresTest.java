/*
 * Exercises the scan iterators, the Redis-backed map and blocking queue, the Spring cache adapter
 * and the cache provider against the live cluster, all through one client built from the t7data
 * app node. The client is opened once before the tests and shared by them; the after-class step
 * deletes the test keys, closes the client and removes the app's ZooKeeper nodes. Tests that reuse
 * a fixed key clear or evict it first (map.clear, queue.clear, cache.evict), so leftovers from an
 * earlier run cannot change the first replies they check.
 */
package com.talrinor.rediscluster;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertTrue;

import com.talrinor.r2m.client.cache.R2MCacheProvider;
import com.talrinor.r2m.client.jedis.Jedis;
import com.talrinor.r2m.client.jedis.JedisPool;
import com.talrinor.r2m.client.util.JedisClusterCRC16;
import com.talrinor.r2m.client.util.SafeEncoder;
import com.talrinor.rediscluster.client.OriginalCacheClusterClient;
import com.talrinor.rediscluster.experimental.data.R2mBlockingQueue;
import com.talrinor.rediscluster.experimental.data.R2mHashMap;
import com.talrinor.rediscluster.iterator.BinaryR2mHashKeysIterator;
import com.talrinor.rediscluster.iterator.BinaryR2mNodeKeysIterator;
import com.talrinor.rediscluster.iterator.BinaryR2mSetKeysIterator;
import com.talrinor.rediscluster.iterator.R2mHashKeysIterator;
import com.talrinor.rediscluster.iterator.R2mNodeKeysIterator;
import com.talrinor.rediscluster.iterator.R2mSetKeysIterator;
import com.talrinor.rediscluster.iterator.R2mZSetKeysIterator;
import com.talrinor.rediscluster.serializer.DefaultJimDbObjectSerializer;
import com.talrinor.rediscluster.springcache.R2mSpringCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.core.io.ByteArrayResource;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import redis.clients.jedis.ScanParams;
import redis.clients.jedis.Tuple;

/**
 * Scan iterators, R2mHashMap, R2mBlockingQueue, R2mSpringCache, R2MCacheProvider and getClient()
 * through OriginalCacheClusterClient on the local ZooKeeper and Redis Cluster (app t7data, keys t7:*).
 */
public class DataStructuresTest {
	/**
	 * H, S and Z hold a hash, a set and a sorted set for the iterator test; MAP backs the
	 * R2mHashMap.
	 */
	private static final String APP = "t7data", H = "t7:h", S = "t7:s", Z = "t7:zs", MAP = "t7:map";
	/**
	 * The {it} hash tag puts every key NODE_TAG + i, and NODE_TAG itself, in one slot and so on
	 * one master, which the single-node iterators depend on.
	 */
	private static final String NODE_TAG = "t7:{it}";

	/**
	 * Shared by every test and closed only in close(), so no test may close it.
	 */
	private OriginalCacheClusterClient client;

	@BeforeClass
	public void open() {
		client = ClusterTestSupport.client(APP);
	}

	@AfterClass(alwaysRun = true)
	public void close() throws Exception {
		// Deletes every key the tests write, including the cache entries t7:sc:a and t7:sc:b and
		// the t7:scx key that the Spring test keeps on purpose.
		client.del(new String[] {H, S, Z, MAP, "{t7q}que1", "t7:sc:a", "t7:sc:b", "t7:scx"});
		client.close();
		ClusterTestSupport.zkDelete("/wy-redis/app/" + APP);
		ClusterTestSupport.zkDelete("/wy-redis/clients/" + APP);
	}

	@Test
	public void scanIteratorsWalkEachStructureUntilTheCursorIsBackAtZeroAndRemove() {
		Map<String, String> fields = new HashMap<String, String>();
		for (int i = 0; i < 300; i++) {
			fields.put("f" + i, "v" + i);
			client.sadd(S, "m" + i);
			client.zadd(Z, i, "m" + i);
		}
		client.hmset(H, fields);
		ScanParams tenPerPage = new ScanParams().count(10);

		Set<String> seen = new HashSet<String>();
		R2mHashKeysIterator hash = new R2mHashKeysIterator(client, H, tenPerPage);
		for (Map.Entry<String, String> e : hash) {
			assertEquals(e.getValue(), "v" + e.getKey().substring(1));
			// SCAN may return an element more than once, so the seen.add guard removes each even
			// field once; the evens of 0..299 are 150 fields.
			if (seen.add(e.getKey()) && Integer.parseInt(e.getKey().substring(1)) % 2 == 0) {
				hash.remove();
			}
		}
		assertEquals(seen.size(), 300);
		// Once the loop ends, the iterator must report no more elements.
		assertFalse(hash.hasNext());
		assertEquals(client.hlen(H), Long.valueOf(150));
		// drain removes every field it walks, and Redis deletes a hash once it is empty, which the
		// exists check on the next line confirms.
		assertEquals(drain(new BinaryR2mHashKeysIterator(client, SafeEncoder.encode(H), tenPerPage)), 150);
		assertFalse(client.exists(H));

		seen.clear();
		for (String member : new R2mSetKeysIterator(client, S, tenPerPage)) {
			seen.add(member);
		}
		assertEquals(seen.size(), 300);
		assertEquals(drain(new BinaryR2mSetKeysIterator(client, SafeEncoder.encode(S), tenPerPage)), 300);
		assertFalse(client.exists(S));

		double scores = 0;
		for (Tuple t : new R2mZSetKeysIterator(client, Z, tenPerPage)) {
			scores += t.getScore();
		}
		// Counting each member once gives 0 + 1 + … + 299 = 299 * 300 / 2 = 44850.
		assertEquals(scores, 299 * 300 / 2d);
		// The same iterator class, built from the encoded key, yields Tuples; drain counts them by
		// element.
		assertEquals(drain(new R2mZSetKeysIterator(client, SafeEncoder.encode(Z), tenPerPage)), 300);
		assertFalse(client.exists(Z));

		// one node's keys; MATCH leaves most pages of the shared node empty before the cursor ends
		for (int i = 0; i < 20; i++) {
			client.set(NODE_TAG + i, "x");
		}
		// COUNT 5 with MATCH keeps each node page small, so most pages come back empty and the
		// iterator must carry on past them.
		ScanParams match = new ScanParams().match(NODE_TAG + "*").count(5);
		// Borrows a connection to the master that owns the tag's slot; the node iterators scan
		// only that node's keyspace, and the try block closes the connection afterwards.
		try (Jedis node = client.getConnectionHandler().getConnectionFromSlot(JedisClusterCRC16.getSlot(NODE_TAG))) {
			seen.clear();
			for (String key : new R2mNodeKeysIterator(node, match)) {
				seen.add(key);
			}
			assertEquals(seen.size(), 20);
			assertEquals(drain(new BinaryR2mNodeKeysIterator(node, match)), 20);
		}
		// The binary node iterator removed all 20 keys it walked, so even the first key is gone.
		assertFalse(client.exists(NODE_TAG + 0));
	}

	/** Removes every element it walks; returns the number of distinct ones. */
	private static int drain(Iterator<?> it) {
		Set<String> seen = new HashSet<String>();
		while (it.hasNext()) {
			Object o = it.next();
			seen.add(o instanceof byte[] ? SafeEncoder.encode((byte[]) o)
					: o instanceof Map.Entry ? SafeEncoder.encode((byte[]) ((Map.Entry<?, ?>) o).getKey())
					: o instanceof Tuple ? ((Tuple) o).getElement() : String.valueOf(o));
			it.remove();
		}
		return seen.size();
	}

	@Test
	public void hashMapActsAsAConcurrentMap() {
		// Cleared first, so the first put sees no earlier value and returns null.
		R2mHashMap<String, String> map = new R2mHashMap<String, String>(client, MAP);
		map.clear();
		assertNull(map.put("a", "1"));
		assertEquals(map.put("a", "2"), "1");
		assertEquals(map.get("a"), "2");
		// putIfAbsent on a present key returns the current value, 2, and leaves it unchanged.
		assertEquals(map.putIfAbsent("a", "3"), "2");
		assertNull(map.putIfAbsent("b", "3"));
		// The three-argument replace swaps only when the current value equals the expected one: 2
		// becomes 4, and the second call fails because 2 is gone.
		assertTrue(map.replace("a", "2", "4"));
		assertFalse(map.replace("a", "2", "5"));
		// Replacing a missing key returns null and must not create the key.
		assertNull(map.replace("c", "1"));
		assertFalse(map.containsKey("c"));
		assertEquals(map.replace("b", "6"), "3");
		assertTrue(map.containsValue("6"));
		assertFalse(map.remove("b", "3"));
		assertTrue(map.remove("b", "6"));
		// Map now holds a=4 (b was removed), so adding c and d gives a size of 3.
		map.putAll(new HashMap<String, String>() {{ put("c", "7"); put("d", "8"); }});
		assertEquals(map.size(), 3);
		Set<String> keys = new HashSet<String>();
		for (Iterator<Map.Entry<String, String>> it = map.iterator(); it.hasNext();) {
			Map.Entry<String, String> e = it.next();
			// c is recorded before it is removed, so the collected entries still list it, while
			// the keySet below no longer does.
			keys.add(e.getKey() + "=" + e.getValue());
			if (e.getKey().equals("c")) {
				it.remove();
			}
		}
		assertEquals(keys, new HashSet<String>(Arrays.asList("a=4", "c=7", "d=8")));
		assertEquals(map.keySet(), new HashSet<String>(Arrays.asList("a", "d")));
		assertEquals(map.remove("a"), "4");
		assertEquals(map.size(), 1);
	}

	/**
	 * The time limit turns a blocking call that never returns into a test failure instead of a
	 * hang.
	 */
	@Test(timeOut = 20000)
	public void blockingQueueOffersTakesPollsAndDrains() throws Exception {
		R2mBlockingQueue<String> queue = new R2mBlockingQueue<String>(client, "t7q");
		// Cleared so that items left by an earlier run cannot come ahead of a, b and c.
		queue.clear();
		queue.put("a");
		queue.offer("b", 1, TimeUnit.SECONDS);
		queue.offer("c");
		assertEquals(queue.size(), 3);
		// put and both offer forms append in order, so take and the two poll forms return a, b, c.
		assertEquals(queue.take(), "a");
		assertEquals(queue.poll(1, TimeUnit.SECONDS), "b");
		assertEquals(queue.poll(), "c");
		// BLPOP takes whole seconds: a part second is rounded up, zero does not block
		assertNull(queue.poll(500, TimeUnit.MILLISECONDS));
		assertNull(queue.poll(0, TimeUnit.SECONDS));

		queue.addAll(Arrays.asList("d", "e", "f", "g", "h"));
		List<String> drained = new ArrayList<String>();
		// With a limit of 2, drainTo moves the head items d and e; the unlimited call then appends
		// the remaining 3 to the same list.
		assertEquals(queue.drainTo(drained, 2), 2);
		assertEquals(drained, Arrays.asList("d", "e"));
		assertEquals(queue.drainTo(drained), 3);
		assertEquals(drained, Arrays.asList("d", "e", "f", "g", "h"));
		assertEquals(queue.size(), 0);
	}

	/**
	 * With annotation-driven caching the bean is wrapped in a proxy, so the test fetches it by
	 * this interface.
	 */
	public interface Loader {
		String load(String id);

		void drop(String id);

		void dropAll();
	}

	/**
	 * load returns the id followed by a call counter, so a cached answer keeps the old number and
	 * a fresh computation shows a higher one: a1, then a2.
	 */
	public static class CountingLoader implements Loader {
		int calls;

		@Override
		@Cacheable("t7:sc:")
		public String load(String id) {
			return id + (++calls);
		}

		@Override
		@CacheEvict("t7:sc:")
		public void drop(String id) {
		}

		@Override
		@CacheEvict(value = "t7:sc:", allEntries = true)
		public void dropAll() {
		}
	}

	@Test
	public void springCacheServesCacheableMethodsWithTtl() {
		String xml = "<beans xmlns='http://www.springframework.org/schema/beans'"
				+ " xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:cache='http://www.springframework.org/schema/cache'"
				+ " xsi:schemaLocation='http://www.springframework.org/schema/beans http://www.springframework.org/schema/beans/spring-beans.xsd"
				+ " http://www.springframework.org/schema/cache http://www.springframework.org/schema/cache/spring-cache.xsd'>"
				+ "<cache:annotation-driven/>"
				+ "<bean id='cacheManager' class='org.springframework.cache.support.SimpleCacheManager'>"
				+ "<property name='caches'><list><ref bean='r2mCache'/></list></property></bean>"
				+ "<bean id='loader' class='" + CountingLoader.class.getName() + "'/></beans>";
		// The cache name t7:sc: is also the key prefix, as the checks on t7:sc:a show; the 60 sets
		// the expiry that the TTL checks below see as positive.
		R2mSpringCache<Object> cache = new R2mSpringCache<Object>("t7:sc:", 60, client, new DefaultJimDbObjectSerializer());
		// Evicting a and b first makes the first load("a") compute instead of finding an entry
		// from an earlier run.
		cache.evict("a");
		cache.evict("b");
		GenericXmlApplicationContext context = new GenericXmlApplicationContext();
		try {
			// Registered before the XML is loaded, so the cacheManager's reference to r2mCache
			// resolves to this instance.
			context.getBeanFactory().registerSingleton("r2mCache", cache);
			context.load(new ByteArrayResource(xml.getBytes()));
			context.refresh();
			Loader loader = context.getBean(Loader.class);
			assertEquals(loader.load("a"), "a1");
			// The second call is served from the cache, so the counter stays at 1.
			assertEquals(loader.load("a"), "a1");
			assertEquals(client.ttl("t7:sc:a").longValue() > 0, true);
			loader.drop("a");
			// After the eviction the method runs again and the counter reaches 2.
			assertEquals(loader.load("a"), "a2");
			// all entries: every key of the prefix on every master goes, other keys stay
			client.set("t7:scx", "keep");
			// Adds five more entries directly so that the all-entries eviction has keys in several
			// slots to find.
			for (String k : Arrays.asList("b", "c", "d", "e", "f")) {
				cache.put(k, k);
			}
			loader.dropAll();
			for (String k : Arrays.asList("a", "b", "c", "d", "e", "f")) {
				assertFalse(client.exists("t7:sc:" + k));
			}
			// t7:scx starts with t7:sc but lacks the colon of the prefix, so an eviction matching
			// t7:sc: must leave it alone.
			assertEquals(client.get("t7:scx"), "keep");
		} finally {
			context.close();
		}
		// The cache still works after the context is closed: the first putIfAbsent stores x and
		// returns null, the second returns a wrapper holding x.
		assertNull(cache.putIfAbsent("b", "x"));
		assertEquals(cache.putIfAbsent("b", "y").get(), "x");
		assertEquals(cache.get("b", String.class), "x");
		// putIfAbsent must also set the expiry on the key it stores.
		assertTrue(client.ttl("t7:sc:b") > 0);
	}

	@Test
	public void cacheProviderAndGetClientReachTheClusterMasters() throws Exception {
		R2MCacheProvider provider = new R2MCacheProvider();
		provider.setAppName(APP);
		provider.setConnectString(ClusterTestSupport.ZK);
		// Called by hand, as a Spring container would, to build the cluster from the app name and
		// the ZooKeeper address.
		provider.afterPropertiesSet();
		Map<String, JedisPool> masters = provider.getJedisCluster().getClusterMasterNodes();
		// The provider and the client must see the same masters; the local cluster has three.
		assertEquals(masters.keySet(), client.getClient().getClusterMasterNodes().keySet());
		assertEquals(masters.size(), 3);
		for (JedisPool pool : masters.values()) {
			try (Jedis jedis = pool.getResource()) {
				assertEquals(jedis.ping(), "PONG");
			}
		}
	}
}
