/*
 * Checks the client's pipelining and transaction forms on the live cluster:
 * PipelinedCacheClusterClient, which gives replies in send order; ConcurrentPipeline, which sends
 * commands in per-node groups and gives results in add order; redirection on synchronous writes;
 * replica reads; and the transaction, pipeline and per-node helpers. One client built from the
 * t7pipe app node is shared by the tests, and cleanup deletes their keys, closes it and removes
 * the app's ZooKeeper nodes. KEYS sit on three different masters, so results have to be put back
 * in order across nodes, while TAG_A and TAG_B share a hash tag and go to one connection.
 */
package com.talrinor.rediscluster;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.fail;

import com.talrinor.r2m.client.jedis.Jedis;
import com.talrinor.r2m.client.jedis.JedisClusterConnectionHandler;
import com.talrinor.r2m.client.jedis.JedisClusterInfoCache;
import com.talrinor.r2m.client.jedis.JedisPool;
import com.talrinor.r2m.client.jedis.Transaction;
import com.talrinor.r2m.client.util.JedisClusterCRC16;
import com.talrinor.r2m.client.util.SafeEncoder;
import com.talrinor.rediscluster.client.ConcurrentPipeline;
import com.talrinor.rediscluster.client.OriginalCacheClusterClient;
import com.talrinor.rediscluster.client.PipelinedCacheClusterClient;
import com.talrinor.rediscluster.exeption.ClusterGroupException;
import com.talrinor.rediscluster.exeption.PipelineOpException;
import com.talrinor.rediscluster.experimental.NodesHelper;
import com.talrinor.rediscluster.experimental.PipelineHelper;
import com.talrinor.rediscluster.experimental.TransactionHelper;
import com.talrinor.rediscluster.util.RWPolicy;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Response;
import redis.clients.jedis.Tuple;
import redis.clients.jedis.exceptions.JedisDataException;

/**
 * Pipelines, transactions and node helpers of part 001 through OriginalCacheClusterClient on the
 * local ZooKeeper and Redis Cluster (apps t7pipe / t7slave, keys t7:*).
 */
public class PipelinesTest {
	private static final String APP = "t7pipe", SLAVE_APP = "t7slave";
	/** On masters 7001, 7002 and 7000. */
	private static final String[] KEYS = {"t7:a", "t7:b", "t7:d"};
	/**
	 * The {p} tag puts TAG_A and TAG_B in the same slot, so a failure on one leaves the other's
	 * reply on the same connection.
	 */
	private static final String Z = "t7:z", TAG_A = "t7:{p}a", TAG_B = "t7:{p}b";

	private OriginalCacheClusterClient client;

	@BeforeClass
	public void open() {
		client = ClusterTestSupport.client(APP);
	}

	@AfterClass(alwaysRun = true)
	public void close() throws Exception {
		client.del(KEYS);
		client.del(new String[] {Z, TAG_A, TAG_B, "t7:tx"});
		client.close();
		ClusterTestSupport.zkDelete("/wy-redis/app/" + APP);
		ClusterTestSupport.zkDelete("/wy-redis/clients/" + APP);
	}

	@Test
	public void pipelinedGivesRepliesInSendOrderAcrossNodes() {
		// Sends three SETs and then three GETs to three masters; syncAndReturnAll gives the
		// replies in send order: three OKs, then the values.
		PipelinedCacheClusterClient p = client.pipelined();
		for (String key : KEYS) {
			p.set(key, key + "v");
		}
		for (String key : KEYS) {
			p.get(key);
		}
		assertEquals(p.syncAndReturnAll(), Arrays.asList("OK", "OK", "OK", "t7:av", "t7:bv", "t7:dv"));
	}

	@Test
	public void pipelinedGathersErrorsAndKeepsPositions() {
		// INCR on the non-integer value x gets an error reply from Redis.
		client.set(TAG_A, "x");
		PipelinedCacheClusterClient p = client.pipelined(100);
		p.incr(TAG_A);
		p.get(TAG_A);
		try {
			p.syncAndReturnAll();
			fail();
		} catch (ClusterGroupException e) {
			// The group exception carries the single failure, and the executed results keep their
			// positions: the error at index 0 and the GET's x at index 1.
			assertEquals(e.getExceptions().size(), 1, e.getExceptions().toString());
			assertTrue(e.getExecutedResult().get(0) instanceof JedisDataException);
			assertEquals(e.getExecutedResult().get(1), "x");
		}
		p = client.pipelined();
		p.incr(TAG_A);
		Response<String> value = p.get(TAG_A);
		try {
			p.sync();
			fail();
		} catch (ClusterGroupException e) {
			// The plain sync form also throws, with the data error as its cause, but still fills
			// in the other Responses, as the GET value below shows.
			assertTrue(e.getCause() instanceof JedisDataException);
		}
		assertEquals(value.get(), "x");
		// the connections went back to their pools in a clean state
		p = client.pipelined();
		p.get(TAG_A);
		assertEquals(p.syncAndReturnAll(), Arrays.asList("x"));
	}

	@Test
	public void concurrentPipelineGivesResultsInAddOrder() {
		List<Object> result;
		try (ConcurrentPipeline p = client.getPipeline()) {
			for (String key : KEYS) {
				// For each key, SET gives OK and APPEND gives the new length: "t7:aw" has 5
				// characters, plus "!" makes 6.
				p.set(key, key + "w");
				p.append(key, "!");
				p.get(key);
			}
			result = p.execute();
		}
		assertEquals(result, Arrays.<Object>asList("OK", 6L, "t7:aw!", "OK", 6L, "t7:bw!", "OK", 6L, "t7:dw!"));
	}

	@Test
	public void concurrentPipelineSortedSetFormsSendWithscoresAndLimit() {
		// a, b and c with scores 1, 2 and 3 make every expected result below a single member that
		// can be worked out by hand.
		client.del(Z);
		client.zadd(Z, 1, "a");
		client.zadd(Z, 2, "b");
		client.zadd(Z, 3, "c");
		List<Object> r;
		try (ConcurrentPipeline p = client.getPipeline()) {
			p.zrangeWithScores(Z, 0, 0);
			p.zrevrangeWithScores(SafeEncoder.encode(Z), 0, 0);
			p.zrangeByScore(Z, 1, 3, 1, 1);
			p.zrevrangeByScoreWithScores(Z, 3, 1, 1, 1);
			// LIMIT 1 1 over scores 1..3 skips a and gives b, in both directions; by lex, offset 2
			// skips a and b and leaves only c.
			p.zrangeByLex(Z, "-", "+", 2, 5);
			r = p.execute();
		}
		// Results come back as Sets and are copied to lists to compare their order; the WITHSCORES
		// forms give Tuples with scores.
		assertEquals(new ArrayList<Object>((java.util.Set<?>) r.get(0)), Arrays.asList(new Tuple("a", 1d)));
		assertEquals(new ArrayList<Object>((java.util.Set<?>) r.get(1)), Arrays.asList(new Tuple("c", 3d)));
		assertEquals(new ArrayList<Object>((java.util.Set<?>) r.get(2)), Arrays.asList("b"));
		assertEquals(new ArrayList<Object>((java.util.Set<?>) r.get(3)), Arrays.asList(new Tuple("b", 2d)));
		assertEquals(new ArrayList<Object>((java.util.Set<?>) r.get(4)), Arrays.asList("c"));
	}

	@Test
	public void concurrentPipelineZaddSendsEachScoreBeforeItsMember() {
		client.del(Z);
		try (ConcurrentPipeline p = client.getPipeline()) {
			p.zadd(SafeEncoder.encode(Z), Collections.singletonMap("m", 2.5));
			// One new member gives a reply of 1; the zscore of 2.5 below shows that score and
			// member were not swapped.
			assertEquals(p.execute(), Arrays.asList(1L));
		}
		assertEquals(client.zscore(Z, "m"), 2.5);
	}

	@Test
	public void concurrentPipelineAfterAFailureSendsOnlyLaterCommands() {
		client.set(KEYS[0], "x");
		client.set(KEYS[1], "y");
		try (ConcurrentPipeline p = client.getPipeline()) {
			// the groups are waited on in no fixed order, so some rounds fail the first group
			// while the busy second one is still reading
			for (int round = 0; round < 20; round++) {
				// The INCR on x fails every round, while the 10000 GETs on the other master keep
				// that group's replies busy.
				p.incr(KEYS[0]);
				for (int i = 0; i < 10000; i++) {
					p.get(KEYS[1]);
				}
				try {
					p.execute();
					fail();
				} catch (PipelineOpException expected) {
				}
				p.get(KEYS[0]);
				p.get(KEYS[1]);
				// After the failure, the next execute must send only the two new GETs and return
				// just their replies.
				assertEquals(p.execute(), Arrays.asList("x", "y"));
			}
		}
	}

	@Test
	public void syncWriteFollowsARedirectionToTheSlotOwner() throws Exception {
		// The handler's slot cache is private, so it is read by reflection in order to plant a
		// wrong route.
		Field field = JedisClusterConnectionHandler.class.getDeclaredField("cache");
		field.setAccessible(true);
		JedisClusterInfoCache cache = (JedisClusterInfoCache) field.get(client.getConnectionHandler());
		for (int i = 0; i < 5; i++) {
			// a stale route to another master, which answers MOVED
			cache.assignSlotsToMasterNode(Collections.singletonList(JedisClusterCRC16.getSlot(KEYS[0])),
					HostAndPort.from("127.0.0.1:7002"));
			// Each of the five rounds starts from the wrong route and must still succeed; the
			// final value is the last round's s4.
			assertTrue(client.syncSet(KEYS[0], "s" + i, 1, 2000));
		}
		assertEquals(client.get(KEYS[0]), "s4");
	}

	@Test
	public void concurrentPipelineErrorDropsTheConnectionWithUnreadReplies() {
		client.set(TAG_A, "x");
		// The value stale makes it visible if the unread GET reply left by the failed pipeline is
		// handed to the next one.
		client.set(TAG_B, "stale");
		try (ConcurrentPipeline p = client.getPipeline()) {
			p.incr(TAG_A);
			p.get(TAG_B);
			p.execute();
			fail();
		} catch (PipelineOpException e) {
			assertTrue(e.getCause() instanceof JedisDataException, String.valueOf(e.getCause()));
		}
		try (ConcurrentPipeline p = client.getPipeline()) {
			p.get(TAG_A);
			// A new pipeline must read x from a fresh connection, not the stale reply.
			assertEquals(p.execute(), Arrays.asList("x"));
		}
	}

	@Test
	public void slaveReadSendsReadCommandsToReplicas() throws Exception {
		// The SLAVE_READ policy is written before the client is built, and the next assertion
		// shows the client took it up.
		ClusterTestSupport.zkWrite("/wy-redis/rw_config/" + SLAVE_APP,
				"{\"version\":1,\"readWritePolicy\":\"SLAVE_READ\",\"monitorEnable\":false}");
		OriginalCacheClusterClient slaveClient = ClusterTestSupport.client(SLAVE_APP);
		try {
			assertEquals(slaveClient.getReadWriteConfig().getReadWritePolicy(), RWPolicy.SLAVE_READ);
			// Deleted so that the INCR below starts from nothing and returns 1.
			slaveClient.del(TAG_B);
			assertTrue(slaveClient.syncSet(TAG_A, "r", 1, 2000));
			int slot = JedisClusterCRC16.getSlot(TAG_A);
			JedisClusterConnectionHandler handler = slaveClient.getConnectionHandler();
			JedisPool master = handler.getConnectionPoolFromSlot(slot);
			JedisPool replica = handler.getSlaveConnectionPoolFromSlot(slot);
			try (ConcurrentPipeline p = slaveClient.getPipeline(2000, slaveClient.getReadWriteConfig())) {
				p.get(TAG_A);
				// A connection is borrowed when a command is added: the GET takes one from the
				// replica pool, and the master pool stays untouched until the INCR.
				assertEquals(replica.getNumActive(), 1);
				assertEquals(master.getNumActive(), 0);
				p.incr(TAG_B);
				assertEquals(master.getNumActive(), 1);
				// Reading r from the replica relies on the syncSet write having reached it.
				assertEquals(p.execute(), Arrays.asList("r", 1L));
			}
			// the client's other pipeline forms keep reading from masters
			try (ConcurrentPipeline p = slaveClient.getPipeline()) {
				p.get(TAG_A);
				assertEquals(replica.getNumActive(), 0);
				assertEquals(master.getNumActive(), 1);
				assertEquals(p.execute(), Arrays.asList("r"));
			}
		} finally {
			slaveClient.del(TAG_B);
			slaveClient.close();
			ClusterTestSupport.zkDelete("/wy-redis/rw_config/" + SLAVE_APP);
			ClusterTestSupport.zkDelete("/wy-redis/app/" + SLAVE_APP);
			ClusterTestSupport.zkDelete("/wy-redis/clients/" + SLAVE_APP);
		}
	}

	@Test
	public void helpersRunTransactionsPipelinesAndNodeCallbacks() throws Exception {
		final List<String> failures = new ArrayList<String>();
		// handle queues SET then INCR inside the transaction, so exec returns OK and 2; any node
		// error would add its name to failures.
		TransactionHelper<Object> tx = new TransactionHelper<Object>(client.getConnectionHandler()) {
			@Override
			public void handle(Transaction t, byte[] key) {
				t.set(key, SafeEncoder.encode("1"));
				t.incr(key);
			}

			@Override
			public void handleException(String hnp, Exception e) {
				failures.add(hnp);
			}
		};
		assertEquals(tx.exec("t7:tx"), Arrays.<Object>asList("OK", 2L));

		// The helper runs the handler on the pipelined client and returns the replies in send
		// order.
		List<Object> replies = new PipelineHelper(client.pipelined(), new PipelineHelper.PipelineHandler() {
			@Override
			public void handle(PipelinedCacheClusterClient p) {
				p.set(KEYS[0], "h");
				p.get(KEYS[0]);
			}
		}).syncAndReturnAll();
		assertEquals(replies, Arrays.<Object>asList("OK", "h"));

		// setNodes picks which nodes to visit, here all of them, and handle pings each one.
		Map<String, String> pongs = new NodesHelper<String>(client.getConnectionHandler()) {
			@Override
			public Map<String, JedisPool> setNodes(JedisClusterConnectionHandler handler) {
				return handler.getNodes();
			}

			@Override
			public String handle(Jedis jedis) {
				return jedis.ping();
			}

			@Override
			public void handleException(String hnp, Exception e) {
				failures.add(hnp);
			}
		}.run(10);
		// Six replies: one for each node of the three masters and their replicas.
		assertEquals(pongs.size(), 6);
		assertTrue(pongs.values().stream().allMatch("PONG"::equals));
		assertTrue(failures.isEmpty(), failures.toString());
	}

	@Test
	public void transactionFailureGoesToHandleException() {
		final List<Exception> failures = new ArrayList<Exception>();
		TransactionHelper<Object> tx = new TransactionHelper<Object>(client.getConnectionHandler()) {
			@Override
			public void handle(Transaction t, byte[] key) {
				// a key of another slot: the node refuses it and EXEC aborts
				t.set(KEYS[1], "no");
			}

			@Override
			public void handleException(String hnp, Exception e) {
				failures.add(e);
			}
		};
		// The aborted transaction gives an empty list instead of throwing, and its error goes to
		// handleException exactly once.
		assertEquals(tx.exec(KEYS[0]), new ArrayList<Object>());
		assertEquals(failures.size(), 1);
		assertTrue(failures.get(0) instanceof JedisDataException, failures.toString());
	}
}
