/*
 * Tests the rules the client applies around each command: same-slot checks for multi-key commands,
 * following MOVED redirections up to a limit and ASK redirections once, write drop rates, read
 * policies from rw_config, data-center policies, and the error raised after the client is
 * destroyed. Each test uses its own app name, writes that app's ZooKeeper nodes before building
 * the client, and in finally destroys the client and deletes those nodes. Where reads went is
 * found through CLIENT LIST on a node, by matching connections named after the app whose last
 * command was GET.
 */
package com.talrinor.rediscluster.client;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.fail;

import com.talrinor.r2m.client.jedis.Jedis;
import com.talrinor.r2m.client.jedis.JedisPoolConfig;
import com.talrinor.r2m.client.jedis.JedisSlotBasedConnectionHandler;
import com.talrinor.r2m.client.jedis.exceptions.JedisClusterMaxRedirectionsException;
import com.talrinor.r2m.client.util.JedisClusterCRC16;
import com.talrinor.r2m.client.util.SafeEncoder;
import com.talrinor.rediscluster.ClusterTestSupport;
import com.talrinor.rediscluster.config.v2.ReadWriteConfig;
import com.talrinor.rediscluster.exeption.DCReadSlaveOnlyException;
import com.talrinor.rediscluster.exeption.R2mNullClientException;
import com.talrinor.rediscluster.exeption.R2mRateLimitException;
import com.talrinor.rediscluster.provider.ZkProvider;
import com.talrinor.rediscluster.serializer.ZkStringSerializer;
import com.talrinor.rediscluster.util.RWTag;

import java.util.Collections;
import java.util.HashSet;

import org.I0Itec.zkclient.ZkClient;
import org.testng.annotations.Test;

import redis.clients.jedis.BitOP;
import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.exceptions.JedisClusterException;

/**
 * The rules under the commands: slot checks, redirections, drop rates, read policies from
 * /wy-redis/rw_config, the no-client error (apps t6*, keys t6:*).
 */
public class ClientRulesTest {

	/** A client of app {app} whose /wy-redis/rw_config/{app} holds rwJson. */
	private static OriginalCacheClusterClient client(String app, String rwJson) {
		// The policy node is written first, so the client finds it when it is built.
		ClusterTestSupport.zkWrite("/wy-redis/rw_config/" + app, rwJson);
		return ClusterTestSupport.client(app);
	}

	private static void drop(CacheClusterClient c, String app) throws Exception {
		// The client is destroyed before its nodes are deleted.
		c.destroy();
		for (String path : new String[] { "app", "rw_config", "clients" }) {
			ClusterTestSupport.zkDelete("/wy-redis/" + path + "/" + app);
		}
	}

	/** Connections of this app on the node at port whose last command was GET. */
	private static int gets(int port, String app) {
		// A plain Jedis connection outside the library lists the node's clients. The spaces around
		// cmd=get match only GET itself, not GETSET or GETRANGE, and pooled connections stay open,
		// so each one that last ran GET still shows up.
		int n = 0;
		try (redis.clients.jedis.Jedis node = new redis.clients.jedis.Jedis("127.0.0.1", port)) {
			for (String line : node.clientList().split("\n")) {
				if (line.contains(" name=" + app + "_") && line.contains(" cmd=get ")) {
					n++;
				}
			}
		}
		return n;
	}

	private static int port(com.talrinor.r2m.client.jedis.JedisPool pool) {
		return pool.getPort();
	}

	@Test
	public void multiKeyCommandsRefuseKeysOfDifferentSlots() throws Exception {
		OriginalCacheClusterClient c = ClusterTestSupport.client("t6slot");
		try {
			try {
				// t6:a and t6:b hash to different slots, so the client refuses the command with a
				// different-slots error.
				c.rpoplpush("t6:a", "t6:b");
				fail();
			} catch (JedisClusterException expected) {
				assertTrue(expected.getMessage().contains("different slots"));
			}
			try {
				c.bitop(BitOP.AND, SafeEncoder.encode("t6:a"), SafeEncoder.encode("t6:b"));
				fail();
			} catch (JedisClusterException expected) {
				assertTrue(expected.getMessage().contains("different slots"));
			}
			// only the first keyCount params are keys
			assertEquals(c.eval("return ARGV[1]", 1, "t6:a", "t6:b"), "t6:b");
		} finally {
			drop(c, "t6slot");
		}
	}

	/** Sends the first try (and, when {@code lost}, every try) to a master that does not own the slot. */
	private static class WrongNodeHandler extends JedisSlotBasedConnectionHandler {
		/**
		 * tries counts every connection request; lost also sends redirected tries to the wrong
		 * node; wrong is a master that does not own the slot.
		 */
		int tries;
		boolean lost;
		HostAndPort wrong;

		WrongNodeHandler(int slot) {
			super(new HashSet<HostAndPort>(Collections.singleton(HostAndPort.from(ClusterTestSupport.SEED))),
					new JedisPoolConfig(), 2000, null);
			// Any master whose address does not end in ":" plus the owner's port will do; the loop
			// keeps the last one it meets.
			int owner = port(getConnectionPoolFromSlot(slot));
			for (String node : getMasterNodes().keySet()) {
				if (!node.endsWith(":" + owner)) {
					wrong = HostAndPort.from(node);
				}
			}
		}

		@Override
		public Jedis getConnectionFromSlot(int slot) {
			// A slot lookup always lands on the wrong master, so the first try gets a MOVED reply.
			tries++;
			return super.getConnectionFromNode(wrong);
		}

		@Override
		public Jedis getConnectionFromNode(HostAndPort node) {
			tries++;
			// The redirect target from MOVED is followed unless lost is set.
			return super.getConnectionFromNode(lost ? wrong : node);
		}
	}

	@Test
	public void movedIsFollowedUpToMaxRedirectionsAndAskOnce() throws Exception {
		String k = "t6:moved";
		ReadWriteConfig three = new ReadWriteConfig();
		three.setMaxRedirections(3);
		WrongNodeHandler handler = new WrongNodeHandler(JedisClusterCRC16.getSlot(k));
		SimpleCustomClient c = new SimpleCustomClient(handler, three);
		try {
			assertEquals(c.set(k, "m"), "OK");
			// The first try gets MOVED and the second reaches the owner, which makes 2 tries.
			assertEquals(handler.tries, 2);
			handler.lost = true;
			handler.tries = 0;
			try {
				c.get(k);
				fail();
			} catch (JedisClusterMaxRedirectionsException expected) {
				// With every try on the wrong node, the client gives up after the three
				// redirections allowed by the config.
				assertEquals(handler.tries, 3);
			}
			handler.lost = false;
			// Routing works again, and deleting the key returns 1, which also shows that the first
			// set stored it.
			assertEquals(c.del(k), Long.valueOf(1));
		} finally {
			c.close();
		}

		// ASK: the slot of t6:{ask} migrates for a moment; a missing key is served by the importing node
		String a = "t6:{ask}";
		int slot = JedisClusterCRC16.getSlot(a);
		OriginalCacheClusterClient zc = ClusterTestSupport.client("t6ask");
		WrongNodeHandler nodes = new WrongNodeHandler(slot);
		try (redis.clients.jedis.Jedis src = new redis.clients.jedis.Jedis("127.0.0.1", port(nodes.getConnectionPoolFromSlot(slot)));
				redis.clients.jedis.Jedis dst = new redis.clients.jedis.Jedis(nodes.wrong)) {
			// The destination is marked importing before the source is marked migrating, so the
			// source sends ASK only to a node that is ready to accept the slot.
			dst.clusterSetSlotImporting(slot, myId(src));
			src.clusterSetSlotMigrating(slot, myId(dst));
			try {
				// The key is not on the source, so the source answers ASK and the client retries
				// once on the importing node.
				assertEquals(zc.set(a, "x"), "OK");
				assertEquals(zc.get(a), "x");
				// The importing node serves the slot only after ASKING, since it does not own it
				// yet.
				dst.asking();
				assertEquals(dst.get(a), "x");
				assertEquals(zc.del(a), Long.valueOf(1));
			} finally {
				// Both nodes are set stable again even when an assertion fails, so the cluster is
				// left as it was.
				src.clusterSetSlotStable(slot);
				dst.clusterSetSlotStable(slot);
			}
		} finally {
			nodes.close();
			drop(zc, "t6ask");
		}
	}

	private static String myId(redis.clients.jedis.Jedis node) {
		// The CLUSTER NODES line flagged myself describes the node answering; its first field is
		// the node ID.
		for (String line : node.clusterNodes().split("\n")) {
			if (line.contains("myself")) {
				return line.split(" ")[0];
			}
		}
		throw new IllegalStateException();
	}

	@Test
	public void dropRatesAndTheNoClientError() throws Exception {
		// A write drop rate of 100 drops every write.
		OriginalCacheClusterClient c = client("t6drop", "{\"writeDropRate\":100,\"monitorEnable\":false}");
		try {
			try {
				c.set("t6:drop", "1");
				fail();
			} catch (R2mRateLimitException expected) {
				assertEquals(expected.getTag(), RWTag.W);
			}
			// Reads are not dropped; the value is null because the write never happened.
			assertNull(c.get("t6:drop"));
		} finally {
			drop(c, "t6drop");
		}
		try {
			// Once destroyed, the client refuses commands with the no-client error.
			c.get("t6:drop");
			fail();
		} catch (R2mNullClientException expected) {
		}
	}

	@Test
	public void readPoliciesFromRwConfigReadWhereTheySay() throws Exception {
		String k = "t6:policy";
		int slot = JedisClusterCRC16.getSlot(k);
		// policy, reads expected on the master, reads expected on the replica
		Object[][] cases = { { "MASTER_READ", true, false }, { "SLAVE_READ", false, true },
				{ "MIXED_READ", true, true }, { "SLAVE_ONLY", false, true } };
		for (int i = 0; i < cases.length; i++) {
			Object[] p = cases[i];
			// Each policy uses its own app name, so the GET counts of one case cannot show up in
			// another.
			String app = "t6rp" + i;
			OriginalCacheClusterClient c = client(app,
					"{\"readWritePolicy\":\"" + p[0] + "\",\"monitorEnable\":false}");
			try {
				c.set(k, "p");
				// Thirty reads give a policy that mixes master and replica reads enough tries to
				// reach both.
				for (int n = 0; n < 30; n++) {
					assertEquals(c.get(k), "p");
				}
				int master = port(c.getConnectionHandler().getConnectionPoolFromSlot(slot));
				int replica = port(c.getConnectionHandler().getSlaveConnectionPoolFromSlot(slot));
				assertEquals(gets(master, app) > 0, p[1], p[0] + " on master");
				assertEquals(gets(replica, app) > 0, p[2], p[0] + " on replica");
				c.del(k);
			} finally {
				drop(c, app);
			}
		}
	}

	private static String zkRead(String path) {
		ZkClient zk = new ZkClient(ClusterTestSupport.ZK, 30000, 10000, new ZkStringSerializer());
		try {
			// Passing true returns null when the node does not exist.
			return zk.readData(path, true);
		} finally {
			zk.close();
		}
	}

	@Test
	public void dcPoliciesTakeTheDcIdOfThisMachineRoom() throws Exception {
		String k = "t6:dc", app = "t6dc";
		String oldDc = zkRead(ZkProvider.DC_MAPPING);
		// Appends a line mapping the room t6room to dc id 7, keeping any mapping already there,
		// and the next line names t6room as this machine's room.
		ClusterTestSupport.zkWrite(ZkProvider.DC_MAPPING, (oldDc == null ? "" : oldDc + "\n") + "t6room:7");
		System.setProperty(ZkProvider.JDOS_DATACENTER, "t6room");
		ClusterTestSupport.zkWrite("/wy-redis/app/" + app, ClusterTestSupport.SEED);
		R2mClusterClient c = null;
		try {
			for (String policy : new String[] { "DC_SLAVE_FIRST", "DC_SLAVE_ONLY" }) {
				ClusterTestSupport.zkWrite("/wy-redis/rw_config/" + app,
						"{\"readWritePolicy\":\"" + policy + "\",\"monitorEnable\":false}");
				c = new R2mClusterClient();
				c.setProvider(new ZkProvider(app, ClusterTestSupport.ZK));
				c.afterPropertiesSet();
				// The client finds its room from the system property and maps it to 7 through the
				// mapping node.
				assertEquals(c.getReadWriteConfig().getClientDcId(), Integer.valueOf(7));
				c.set(k, "d");
				// no replica here reports a dc id (CONFIG GET data*): FIRST falls back to the master, ONLY refuses
				if (policy.equals("DC_SLAVE_FIRST")) {
					assertEquals(c.get(k), "d");
					assertTrue(gets(port(c.getConnectionHandler().getConnectionPoolFromSlot(JedisClusterCRC16.getSlot(k))), app) > 0);
				} else {
					try {
						c.get(k);
						fail();
					} catch (DCReadSlaveOnlyException expected) {
						assertTrue(expected.getMessage().startsWith("Tried to read from a data center"));
					}
				}
				c.del(k);
				c.destroy();
			}
		} finally {
			if (c != null) {
				c.destroy();
			}
			// The property, the earlier mapping and the app's nodes are all restored, so other
			// tests see the machine room as before.
			System.clearProperty(ZkProvider.JDOS_DATACENTER);
			if (oldDc == null) {
				ClusterTestSupport.zkDelete(ZkProvider.DC_MAPPING);
			} else {
				ClusterTestSupport.zkWrite(ZkProvider.DC_MAPPING, oldDc);
			}
			for (String path : new String[] { "app", "rw_config", "clients" }) {
				ClusterTestSupport.zkDelete("/wy-redis/" + path + "/" + app);
			}
		}
	}
}
