package com.talrinor.rediscluster;

import com.talrinor.rediscluster.client.OriginalCacheClusterClient;
import com.talrinor.rediscluster.provider.ZkProvider;
import com.talrinor.rediscluster.serializer.ZkStringSerializer;

import org.I0Itec.zkclient.ZkClient;

/**
 * Shared by the tests: the local ZooKeeper and Redis Cluster of scripts/servers.sh.
 */
public class ClusterTestSupport {

	public static final String ZK = "127.0.0.1:2181";

	public static final String SEED = "127.0.0.1:7000";

	/** Writes (creating parents) a plain-text ZooKeeper node, as the providers read them. */
	public static void zkWrite(String path, String text) {
		ZkClient zk = new ZkClient(ZK, 30000, 10000, new ZkStringSerializer());
		try {
			if (!zk.exists(path)) {
				zk.createPersistent(path, true);
			}
			zk.writeData(path, text);
		} finally {
			zk.close();
		}
	}

	public static void zkDelete(String path) {
		ZkClient zk = new ZkClient(ZK, 30000, 10000, new ZkStringSerializer());
		try {
			zk.deleteRecursive(path);
		} finally {
			zk.close();
		}
	}

	/** A client as a library user builds it: app node /wy-redis/app/{app} holding the seed. */
	public static OriginalCacheClusterClient client(String app) {
		zkWrite("/wy-redis/app/" + app, SEED);
		return new OriginalCacheClusterClient(new ZkProvider(app, ZK), 2000, 5);
	}
}
