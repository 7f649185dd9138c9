/*
 * Integration tests that start cluster clients against a live seed node, ZooKeeper and a
 * config-center stub, and check how they start, report, take commands and shut down. Most tests
 * write their ZooKeeper nodes under /wy-redis with zkWrite before building a client, and delete
 * them in finally blocks so later runs start clean. Waiting on background work always goes through
 * await. ZooKeeper registration is checked through clientNodes, which counts the child nodes of an
 * app's clients path.
 */
package com.talrinor.rediscluster.client;

import static com.talrinor.rediscluster.ClusterTestSupport.SEED;
import static com.talrinor.rediscluster.ClusterTestSupport.ZK;
import static com.talrinor.rediscluster.ClusterTestSupport.zkDelete;
import static com.talrinor.rediscluster.ClusterTestSupport.zkWrite;
import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.talrinor.r2m.client.jedis.JedisClusterConnectionHandler;
import com.talrinor.r2m.client.jedis.JedisSlotBasedConnectionHandler;
import com.talrinor.rediscluster.config.v2.NodesConfig;
import com.talrinor.rediscluster.exeption.DefaultNotifyServiceExceptionProcess;
import com.talrinor.rediscluster.monitor.PerformanceMonitor;
import com.talrinor.rediscluster.notification.service.CCNotifyService;
import com.talrinor.rediscluster.notification.service.ZkNotifyService;
import com.talrinor.rediscluster.provider.CCProvider;
import com.talrinor.rediscluster.provider.JedisClusterProvider;
import com.talrinor.rediscluster.provider.ZkProvider;
import com.talrinor.rediscluster.serializer.ZkStringSerializer;
import com.talrinor.rediscluster.util.ClientIdentity;
import com.talrinor.rediscluster.util.RWPolicy;
import com.talrinor.stubs.cc.ConfigCenter;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.I0Itec.zkclient.ZkClient;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;
import redis.clients.jedis.HostAndPort;

/**
 * Clients as Spring beans, the performance monitor, and the ZooKeeper and config-center
 * notifications. user.home points at a temp dir under target/, so the local cache files land there.
 */
public class ClientServicesTest {

	/**
	 * The single seed node. JedisClusterProvider is built from it, and configCenterDrivesClient
	 * compares the config-center provider's node set against it.
	 */
	private static final Set<HostAndPort> NODES = Collections.singleton(HostAndPort.from(SEED));
	/**
	 * The original user.home, kept so restoreHome can put it back after the whole class.
	 */
	private String home;

	@BeforeClass
	public void tempHome() throws Exception {
		home = System.getProperty("user.home");
		// The temp dir is created relative to the working directory, and a new one is made on each
		// run.
		System.setProperty("user.home", Files.createTempDirectory(Paths.get("target"), "t8home").toString());
	}

	@AfterClass(alwaysRun = true)
	public void restoreHome() {
		System.setProperty("user.home", home);
	}

	/**
	 * Polls up to 150 times, 100 ms apart, so it waits about 15 seconds. The final assert checks
	 * the condition once more, so a condition that turns true after the last poll still passes.
	 */
	private static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(done.getAsBoolean());
	}

	private static int clientNodes(String app) {
		// Uses a fresh connection with a 30 s session and 10 s connect timeout, closed in finally.
		// An app with no clients node counts as 0 rather than failing.
		ZkClient zk = new ZkClient(ZK, 30000, 10000, new ZkStringSerializer());
		try {
			return zk.exists("/wy-redis/clients/" + app) ? zk.countChildren("/wy-redis/clients/" + app) : 0;
		} finally {
			zk.close();
		}
	}

	@Test
	public void springBeansStartAndStop() throws Exception {
		// The app node must hold the seed before the context loads, since the ZooKeeper-backed
		// bean is built during context startup.
		zkWrite("/wy-redis/app/t8spring", SEED);
		ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext("spring-context.xml");
		R2mClusterClient plain = ctx.getBean("t8Client", R2mClusterClient.class);
		try {
			CacheClusterClientIntegrateSpring zkClient = ctx.getBean("t8ZkClient", CacheClusterClientIntegrateSpring.class);
			plain.set("t8spring:k", "v");
			// Writing through one bean and reading through the other shows that both reach the
			// same cluster.
			assertEquals(zkClient.get("t8spring:k"), "v");
			assertEquals(plain.getReadWriteConfig().getMaxRedirections(), 3);
			assertEquals(plain.getNodesConfig().getPoolConfig().getMaxTotal(), 8);
			plain.del("t8spring:k");
			// the default reporter logs the stats instead of writing them to Redis
			Thread.sleep(300);
			// This is the key the monitor writes to when its reporter stores stats in Redis; see
			// monitorWritesTpStatsList.
			assertFalse(plain.exists(PerformanceMonitor.PERFORMANCE_MONITOR_PREFIX + plain.clientIdentity.getUuid()));
		} finally {
			ctx.close();
			zkDelete("/wy-redis/app/t8spring");
			zkDelete("/wy-redis/clients/t8spring");
		}
		// A null handler after ctx.close shows the bean's shutdown ran.
		assertNull(plain.getConnectionHandler());
	}

	@Test
	public void monitorWritesTpStatsList() throws Exception {
		final R2mClusterClient client = new R2mClusterClient();
		// No reporter is set here, unlike the other tests, so the monitor's stats end up in Redis
		// under key.
		client.setProvider(new JedisClusterProvider("t8mon", NODES));
		client.afterPropertiesSet();
		final String key = PerformanceMonitor.PERFORMANCE_MONITOR_PREFIX + client.clientIdentity.getUuid();
		PerformanceMonitor monitor = client.performanceMonitor;
		try {
			// Waits for the first report cycle to create the list.
			await(() -> client.exists(key));
			List<String> stats = client.lrange(key, 0, -1);
			JsonObject stat = new Gson().fromJson(stats.get(0), JsonObject.class);
			assertTrue(stat.has("count") && stat.has("tp99"), stats.get(0));
			assertTrue(client.ttl(key) > 0);
			// Clearing by prefix removes this client's stats key.
			client.clearTPStat(PerformanceMonitor.PERFORMANCE_MONITOR_PREFIX);
			assertFalse(client.exists(key));
		} finally {
			client.close();
		}
		// closing cancelled the timer task: there is nothing left to cancel
		Field tick = PerformanceMonitor.class.getDeclaredField("tickTock");
		tick.setAccessible(true);
		assertFalse(((TimerTask) tick.get(monitor)).cancel());
	}

	@Test
	public void zkCommandsRunOnLiveClient() throws Exception {
		zkWrite("/wy-redis/app/t8zk", SEED);
		final AtomicInteger renews = new AtomicInteger();
		// Overrides initConnectionHandler to wrap the real handler and count renewSlotCache calls,
		// so the effect of a RefreshSlots command can be seen.
		final R2mClusterClient client = new R2mClusterClient() {
			@Override
			JedisClusterConnectionHandler initConnectionHandler(NodesConfig config, ClientIdentity id, boolean dc) {
				return new JedisSlotBasedConnectionHandler(config, id, dc) {
					@Override
					public void renewSlotCache() {
						renews.incrementAndGet();
						super.renewSlotCache();
					}
				};
			}
		};
		client.setProvider(new ZkProvider("t8zk", ZK));
		client.setTpStatReporter(new PerformanceMonitor.DefaultReporter());
		client.afterPropertiesSet();
		try {
			// Waits for the client's registration before any command is written.
			await(() -> clientNodes("t8zk") == 1);
			// Takes a snapshot of the count, since startup may already have renewed the slot
			// cache.
			final int renewed = renews.get();
			zkWrite("/wy-redis/command/t8zk", "{\"type\":\"RefreshSlots\"}");
			await(() -> renews.get() > renewed);

			// The new config is written first, then the ReloadRwConfig command makes the client
			// read it.
			zkWrite("/wy-redis/rw_config/t8zk", "{\"version\":2,\"readWritePolicy\":\"SLAVE_READ\"}");
			zkWrite("/wy-redis/command/t8zk", "{\"type\":\"ReloadRwConfig\"}");
			await(() -> client.getReadWriteConfig().getVersion() == 2);
			assertEquals(client.getReadWriteConfig().getReadWritePolicy(), RWPolicy.SLAVE_READ);
			zkWrite("/wy-redis/command/t8zk", "{\"type\":\"RecoverRwConfig\"}");
			// Recovering returns to the defaults: version -1 and MASTER_READ.
			await(() -> client.getReadWriteConfig().getVersion() == -1);
			assertEquals(client.getReadWriteConfig().getReadWritePolicy(), RWPolicy.MASTER_READ);

			// The reloaded nodes config names a single node with a 3000 ms timeout. The set and
			// get that follow show the client still serves commands on it.
			zkWrite("/wy-redis/app_config/t8zk",
					"{\"version\":3,\"redisTimeOut\":3000,\"nodes\":[{\"host\":\"127.0.0.1\",\"port\":7001}]}");
			zkWrite("/wy-redis/command/t8zk", "{\"type\":\"ReloadNodes\"}");
			await(() -> client.getNodesConfig().getVersion() == 3);
			client.set("t8zk:k", "v");
			assertEquals(client.get("t8zk:k"), "v");
			zkWrite("/wy-redis/command/t8zk", "{\"type\":\"RecoverNodesConfig\"}");
			await(() -> client.getNodesConfig().getVersion() == -1);
			// After RecoverNodesConfig the timeout is back to 2000.
			assertEquals(client.getNodesConfig().getRedisTimeOut(), 2000);
			client.del("t8zk:k");
		} finally {
			client.close();
			for (String path : new String[] {"app", "command", "rw_config", "app_config"}) {
				zkDelete("/wy-redis/" + path + "/t8zk");
			}
		}
		// the ephemeral client node goes with the session
		assertEquals(clientNodes("t8zk"), 0);
		// Only the empty parent clients node is left; it is removed here.
		zkDelete("/wy-redis/clients/t8zk");
	}

	@Test
	public void closeDuringStartUpWaitsForTheClientNode() throws Exception {
		zkWrite("/wy-redis/app/t8close", SEED);
		ZkProvider provider = new ZkProvider("t8close", ZK);
		final AtomicInteger failures = new AtomicInteger();
		// Counts registration failures, and the closer thread counts IOExceptions from close, so
		// both kinds of failure show up in one number.
		final ZkNotifyService service = new ZkNotifyService(provider, new DefaultNotifyServiceExceptionProcess() {
			@Override
			public void handleRegisterClientException(Exception e) {
				failures.incrementAndGet();
			}
		});
		final Thread closer = new Thread(() -> {
			try {
				service.close();
			} catch (IOException e) {
				failures.incrementAndGet();
			}
		});
		// the service reads the app name as it registers the client node: close it then
		service.init(new R2mClusterClient(), new ClientIdentity("t8close") {
			@Override
			public String getFullName() {
				// The closer is started only on the first call. Waiting up to 1 s for it lets
				// close run while registration is still in progress.
				if (closer.getState() == Thread.State.NEW) {
					closer.start();
					try {
						closer.join(1000);
					} catch (InterruptedException e) {
					}
				}
				return super.getFullName();
			}
		});
		try {
			// The closer must finish with no failures and no client node left behind, even though
			// close ran before the node was registered.
			await(() -> closer.getState() == Thread.State.TERMINATED);
			assertEquals(failures.get(), 0);
			assertEquals(clientNodes("t8close"), 0);
		} finally {
			zkDelete("/wy-redis/app/t8close");
			zkDelete("/wy-redis/clients/t8close");
		}
	}

	@Test
	public void secondInitBeforeTheServiceConnectsIsIgnored() throws Exception {
		ZkNotifyService service = new ZkNotifyService(new ZkProvider("t8twice", ZK));
		ClientIdentity id = new ClientIdentity("t8twice");
		try {
			// the worker waits for the service's lock, so the status is still STAND_BY
			synchronized (service) {
				service.init(new R2mClusterClient(), id);
				service.init(new R2mClusterClient(), id);
			}
			// Exactly one node shows that the second init did nothing.
			await(() -> clientNodes("t8twice") == 1);
		} finally {
			service.close();
			zkDelete("/wy-redis/clients/t8twice");
		}
	}

	@Test
	public void configCenterAnswerWithoutIntervalAndWithAnUnknownCommandStartsTheClient() throws Exception {
		ConfigCenter cc = new ConfigCenter("127.0.0.1:0", SEED, 1, null);
		// An unknown command sits next to a valid ReloadRwConfig; the client must still start and
		// apply the valid one.
		cc.setConfig("NoSuchCommand", "{}");
		cc.setConfig("ReloadRwConfig", "{\"version\":6,\"readWritePolicy\":\"SLAVE_READ\"}");
		CCProvider provider = new CCProvider();
		provider.setAddress(cc.getAddress());
		provider.setAppName("t8cc3");
		provider.afterPropertiesSet();
		R2mClusterClient client = new R2mClusterClient();
		client.setProvider(provider);
		client.setTpStatReporter(new PerformanceMonitor.DefaultReporter());
		try {
			client.afterPropertiesSet();
			// There is no await here, so version 6 must already be applied by the time
			// afterPropertiesSet returns.
			assertEquals(client.getReadWriteConfig().getVersion(), 6);
		} finally {
			client.close();
			cc.stop();
		}
	}

	@Test
	public void registrationMovesOnUntilItReachesALiveAddress() throws Exception {
		ConfigCenter cc = new ConfigCenter("127.0.0.1:0", SEED, 1, 1);
		try {
			// the start address is random: each of them must lead on to the live one
			for (int i = 0; i < 6; i++) {
				CCNotifyService service = new CCNotifyService(cc.getAddress() + ",127.0.0.1:1,127.0.0.1:2", "",
						new ClientIdentity("t8rotate"));
				// Registration takes place during construction. Closing straight away must still
				// leave the dc id from the live stub readable.
				service.close();
				assertEquals(service.getDcId(), Integer.valueOf(1));
			}
		} finally {
			cc.stop();
		}
	}

	@Test
	public void configCenterDrivesClient() throws Exception {
		final ConfigCenter cc = new ConfigCenter("127.0.0.1:0", SEED, 1, 1);
		CCProvider provider = new CCProvider();
		provider.setAddress(cc.getAddress());
		provider.setToken("");
		provider.setAppName("t8cc");
		provider.afterPropertiesSet();
		// Exactly one register call shows that afterPropertiesSet registers once.
		assertEquals(cc.calls("/api/register"), 1);
		assertEquals(provider.getClusterNodes(), NODES);
		assertEquals(provider.getDcId(), Integer.valueOf(1));

		final R2mClusterClient client = new R2mClusterClient();
		client.setProvider(provider);
		client.setTpStatReporter(new PerformanceMonitor.DefaultReporter());
		client.afterPropertiesSet();
		// closing another config-center client leaves this one and later ones running
		CCProvider second = new CCProvider();
		second.setAddress(cc.getAddress());
		second.setAppName("t8cc2");
		second.afterPropertiesSet();
		R2mClusterClient other = new R2mClusterClient();
		other.setProvider(second);
		other.setTpStatReporter(new PerformanceMonitor.DefaultReporter());
		other.afterPropertiesSet();
		// Closing the second config-center client must not stop the first one; the calls below go
		// through client.
		other.close();
		// Created before try so that finally can close it even if the test fails before it starts.
		R2mClusterClient cached = new R2mClusterClient();
		try {
			client.set("t8cc:k", "v");
			// Keepalive calls show the client has started polling the stub before any config is
			// changed.
			await(() -> cc.calls("/api/keepalive") > 0);
			cc.setConfig("ReloadRwConfig", "{\"version\":5,\"readWritePolicy\":\"SLAVE_READ\"}");
			await(() -> client.getReadWriteConfig().getVersion() == 5);
			assertEquals(client.getReadWriteConfig().getReadWritePolicy(), RWPolicy.SLAVE_READ);

			// with the config center down, a new client starts from the cached topology file
			cc.stop();
			CCProvider offline = new CCProvider();
			offline.setAddress(cc.getAddress());
			offline.setAppName("t8cc");
			offline.afterPropertiesSet();
			assertEquals(offline.getDcId(), Integer.valueOf(1));
			cached.setProvider(offline);
			cached.setTpStatReporter(new PerformanceMonitor.DefaultReporter());
			cached.afterPropertiesSet();
			// Reading the value written earlier through client shows the cached topology reaches
			// the same cluster.
			assertEquals(cached.get("t8cc:k"), "v");
			client.del("t8cc:k");
		} finally {
			cached.close();
			client.close();
			// Stopping here covers failures that happen before the stop inside try.
			cc.stop();
		}
	}
}
