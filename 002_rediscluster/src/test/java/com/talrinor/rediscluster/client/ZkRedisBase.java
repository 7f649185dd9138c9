package com.talrinor.rediscluster.client;

import static org.testng.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.I0Itec.zkclient.ZkClient;
import org.I0Itec.zkclient.serialize.BytesPushThroughSerializer;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;

import redis.clients.jedis.Jedis;

/**
 * Writes the ZooKeeper nodes the tests need (apps and data nodes named t002*, keys prefixed t002)
 * and removes them, and the keys, afterwards.
 */
abstract class ZkRedisBase {
	static final String ZK = "127.0.0.1:2181";
	static final String APP = "/cacheCluster/application_v2/";
	static final String DN = "/cacheCluster/dataNodes/";
	static final String ALL = repeat("f", 256);
	static final String LOW = repeat("0", 128) + repeat("f", 128); // partitions 0..511

	ZkClient zk;
	Jedis r0, r2; // the plain masters 6390 and 6392
	private final List<String> paths = new ArrayList<String>();

	@BeforeClass
	public void open() {
		zk = new ZkClient(ZK, 10000);
		zk.setZkSerializer(new BytesPushThroughSerializer());
		r0 = new Jedis("127.0.0.1", 6390);
		r2 = new Jedis("127.0.0.1", 6392);
	}

	@AfterClass(alwaysRun = true)
	public void close() {
		for (String path : paths) {
			zk.deleteRecursive(path);
		}
		for (Jedis jedis : new Jedis[] { r0, r2 }) {
			Set<String> keys = jedis.keys("t002*");
			if (!keys.isEmpty()) {
				jedis.del(keys.toArray(new String[0]));
			}
			jedis.close();
		}
		zk.close();
	}

	/** Creates the node (and its parents) if missing; null data leaves it empty. */
	void write(String path, String data) {
		if (!zk.exists(path)) {
			zk.createPersistent(path, true);
			paths.add(path);
		}
		if (data != null) {
			zk.writeData(path, data.getBytes(StandardCharsets.UTF_8));
		}
	}

	static String node(int port, boolean available, String slaves) {
		return "{\"master\":{\"host\":\"127.0.0.1\",\"port\":" + port + ",\"available\":" + available
				+ ",\"virtualNodeCount\":50},\"slaves\":[" + slaves + "]}";
	}

	static String app(String id, int version, int mversion) {
		return "{\"id\":\"" + id + "\",\"version\":" + version + ",\"mversion\":" + mversion
				+ ",\"writeParallel\":1,\"readParallel\":2}";
	}

	/** Waits up to 10 s for a ZooKeeper event to take effect; a throw counts as not yet. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			try {
				if (condition.getAsBoolean()) {
					return;
				}
			} catch (RuntimeException e) {
				// not yet
			}
			Thread.sleep(100);
		}
		fail("not applied within 10 s");
	}

	static String repeat(String s, int n) {
		return new String(new char[n]).replace("\0", s);
	}
}
