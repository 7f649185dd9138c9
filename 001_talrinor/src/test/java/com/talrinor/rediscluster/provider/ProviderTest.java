/*
 * These are integration tests for node providers. They cover a composite that tries its providers
 * in order and passes the nodes it finds to its recorders, a ZooKeeper provider given an encrypted
 * password, and the two start-up policies when no provider yields nodes. They also cover
 * concurrent first writes of local cache files and a ZooKeeper provider falling back to its cache
 * file. Before the tests, user.home is switched to a fresh directory under target, and afterwards
 * the saved value is restored. Tests that create ZooKeeper nodes delete them in finally blocks.
 */
package com.talrinor.rediscluster.provider;

import static com.talrinor.rediscluster.ClusterTestSupport.SEED;
import static com.talrinor.rediscluster.ClusterTestSupport.ZK;
import static com.talrinor.rediscluster.ClusterTestSupport.zkDelete;
import static com.talrinor.rediscluster.ClusterTestSupport.zkWrite;
import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertThrows;
import static org.testng.Assert.assertTrue;

import com.talrinor.rediscluster.cc.ApiTopo;
import com.talrinor.rediscluster.client.OriginalCacheClusterClient;
import com.talrinor.rediscluster.client.R2mClusterClient;
import com.talrinor.rediscluster.exeption.DefaultNotifyServiceExceptionProcess;
import com.talrinor.rediscluster.exeption.NoDependenceStartUpExceptionProcessor;
import com.talrinor.rediscluster.exeption.NoNodesException;
import com.talrinor.rediscluster.monitor.PerformanceMonitor;
import com.talrinor.rediscluster.notification.LocalService;
import com.talrinor.rediscluster.notification.service.ZkNotifyService;
import com.talrinor.rediscluster.serializer.ZkStringSerializer;
import com.talrinor.rediscluster.util.EncryptUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.I0Itec.zkclient.ZkClient;
import org.apache.zookeeper.ZooDefs;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;
import redis.clients.jedis.HostAndPort;

/**
 * Providers, the composite, password encryption and the start-up exception policies. user.home
 * points at a temp dir, so the node and cache files land there.
 */
public class ProviderTest {

	/**
	 * A single seed address, held as a set so the provider results can be compared with equals
	 * regardless of order.
	 */
	private static final Set<HostAndPort> NODES = Collections.singleton(HostAndPort.from(SEED));
	private String home;
	private File tmp;

	@BeforeClass
	public void tempHome() throws Exception {
		// The original home is kept so restoreHome can put it back; alwaysRun makes that happen
		// even when a test fails.
		home = System.getProperty("user.home");
		tmp = Files.createTempDirectory(Paths.get("target"), "t8home").toFile();
		System.setProperty("user.home", tmp.getPath());
	}

	@AfterClass(alwaysRun = true)
	public void restoreHome() {
		System.setProperty("user.home", home);
	}

	@Test
	public void compositeTakesFirstProviderWithNodesAndRecordsThem() throws Exception {
		// a node file present but empty fails that provider only
		File empty = new File(tmp, ".r2m/t8empty/" + FileProvider.R2M_TEMP_FILENAME);
		// Both calls must return true, so the file is newly created and zero bytes long; the &&
		// skips createNewFile if mkdirs fails.
		assertTrue(empty.getParentFile().mkdirs() && empty.createNewFile());
		String dir = new File(tmp, "t8tmp").getPath();
		CacheClusterConfigProvider composite = new CacheClusterConfigProvider();
		// The proxy provider, the empty file and the missing file come before the Jedis provider,
		// so the assertions below only pass if the composite falls through the first three to the
		// one provider with nodes.
		composite.setProviders(Arrays.<IProvider>asList(new R2mProxyProvider("t8cccp"), new FileProvider("t8empty"),
				new FileProvider("t8missing"), new JedisClusterProvider("t8cccp", NODES)));
		composite.setRecorders(Arrays.<IRecorder>asList(new FileProvider("t8cccp"), new TmpFileProvider("t8cccp", dir)));
		// The providers run here; the nodes and app name are read only after this call.
		composite.afterPropertiesSet();
		assertEquals(composite.getClusterNodes(), NODES);
		assertEquals(composite.getAppName(), "t8cccp");
		// the recorders' files give the nodes back
		assertEquals(new FileProvider("t8cccp").getClusterNodes(), NODES);
		assertEquals(new TmpFileProvider("t8cccp", dir).getClusterNodes(), NODES);

		// The round trip on a prefixed key shows the composite's nodes are usable by a real
		// client.
		R2mClusterClient client = new R2mClusterClient();
		client.setProvider(composite);
		client.setTpStatReporter(new PerformanceMonitor.DefaultReporter());
		client.afterPropertiesSet();
		try {
			client.set("t8cccp:k", "v");
			assertEquals(client.get("t8cccp:k"), "v");
			client.del("t8cccp:k");
		} finally {
			// Runs in finally so the client's connections are closed even when an assertion fails.
			client.destroy();
		}
	}

	@Test
	public void encryptedPasswordReachesPasswordProtectedCluster() throws Exception {
		// The app node names a Redis on port 7010 that the test expects to require a password.
		zkWrite("/wy-redis/app/t8pass", "127.0.0.1:7010");
		OriginalCacheClusterClient client = new OriginalCacheClusterClient(
				new ZkProvider("t8pass", ZK, EncryptUtil.encrypt("r2mpass")), 2000, 5);
		try {
			client.setTpStatReporter(new PerformanceMonitor.DefaultReporter());
			client.set("t8pass:k", "v");
			assertEquals(client.get("t8pass:k"), "v");
			client.del("t8pass:k");
			client.clearTPStat(PerformanceMonitor.PERFORMANCE_MONITOR_PREFIX);
		} finally {
			client.close();
			zkDelete("/wy-redis/app/t8pass");
			// The client node under /wy-redis/clients is removed as well, so a later run starts
			// without it.
			zkDelete("/wy-redis/clients/t8pass");
		}
	}

	@Test
	public void startWithNoNodes() throws Exception {
		// default policy: no nodes from any provider aborts the start
		CacheClusterConfigProvider strict = new CacheClusterConfigProvider();
		// No app node is written for t8none, so neither provider yields nodes.
		strict.setProviders(Arrays.<IProvider>asList(new R2mProxyProvider("t8none"), new ZkProvider("t8none", ZK)));
		assertThrows(NoNodesException.class, strict::afterPropertiesSet);

		// no-dependence policy: the client starts without connections
		ZkProvider zkProvider = new ZkProvider("t8none", ZK);
		CacheClusterConfigProvider lenient = new CacheClusterConfigProvider();
		lenient.setProviders(Collections.<IProvider>singletonList(zkProvider));
		// With this handler, afterPropertiesSet returns normally and leaves the node set empty.
		lenient.setStartUpExceptionHandler(new NoDependenceStartUpExceptionProcessor());
		lenient.afterPropertiesSet();
		assertTrue(lenient.getClusterNodes().isEmpty());

		// the notify service only logs a client node it may not create
		ZkClient zk = new ZkClient(ZK, 30000, 10000, new ZkStringSerializer());
		// The node is created with a read-only ACL for everyone, so ZooKeeper refuses the notify
		// service's registration of the client.
		zk.createPersistent("/wy-redis/clients/t8none", "", ZooDefs.Ids.READ_ACL_UNSAFE);
		zk.close();
		final AtomicInteger failures = new AtomicInteger();
		R2mClusterClient client = new R2mClusterClient();
		client.setProvider(lenient);
		// Each registration failure is counted and then handed to the default handling, so the
		// usual logging still happens.
		client.setNotifyService(new ZkNotifyService(zkProvider, new DefaultNotifyServiceExceptionProcess() {
			@Override
			public void handleRegisterClientException(Exception e) {
				failures.incrementAndGet();
				super.handleRegisterClientException(e);
			}
		}));
		client.afterPropertiesSet();
		try {
			assertNull(client.getConnectionHandler());
			// Polls up to 100 times at 100 ms, about 10 s, and stops as soon as a failure is seen.
			for (int i = 0; i < 100 && failures.get() == 0; i++) {
				Thread.sleep(100);
			}
			// The count is read when the loop ends and must be exactly one.
			assertEquals(failures.get(), 1);
		} finally {
			client.destroy();
			zkDelete("/wy-redis/clients/t8none");
		}
	}

	@Test
	public void clientsWritingTheirFirstCacheFilesAtOnceAllSucceed() throws Exception {
		final AtomicInteger written = new AtomicInteger();
		try {
			// Each round sets a new user.home, so the four writers race to create the cache folder
			// from scratch.
			for (int round = 0; round < 50; round++) { // the folder race is narrow: new homes, 4 writers each
				System.setProperty("user.home", new File(tmp, "fresh" + round).getPath());
				// The latch holds all threads until countDown, so their config2Local calls start
				// together.
				final CountDownLatch start = new CountDownLatch(1);
				Thread[] threads = new Thread[4];
				for (int i = 0; i < threads.length; i++) {
					// Each thread uses a distinct app name, so each writes its own file in the
					// shared folder.
					final String app = "t8first" + i;
					threads[i] = new Thread(() -> {
						try {
							start.await();
						} catch (InterruptedException e) {
							// An interrupted thread returns without writing, which leaves the
							// count short and fails the test.
							return;
						}
						if (new LocalService().config2Local(app, new LocalService.LocalData(1, new ArrayList<ApiTopo>()))) {
							written.incrementAndGet();
						}
					});
					threads[i].start();
				}
				start.countDown();
				for (Thread t : threads) {
					t.join();
				}
			}
			// 50 rounds of 4 threads give 200; a single failed write in any round leaves the count
			// below that.
			assertEquals(written.get(), 50 * 4);
		} finally {
			// Puts back the class's temp home for the tests that follow.
			System.setProperty("user.home", tmp.getPath());
		}
	}

	@Test
	public void zkDownStartsFromLocalCache() {
		// first start with ZooKeeper unreachable and no cache file: no nodes, no failure
		assertTrue(new ZkProvider("t8zkdown", "127.0.0.1:1", 1000, 1000).getClusterNodes().isEmpty());
		zkWrite("/wy-redis/app/t8zkdown", SEED);
		try {
			// This successful ZooKeeper load leaves behind the cache file that the provider on the
			// unreachable address reads below.
			assertEquals(new ZkProvider("t8zkdown", ZK).getClusterNodes(), NODES);
		} finally {
			zkDelete("/wy-redis/app/t8zkdown");
		}
		// The app node has been deleted and ZooKeeper is unreachable here, so these nodes can only
		// come from the cache file.
		assertEquals(new ZkProvider("t8zkdown", "127.0.0.1:1", 1000, 1000).getClusterNodes(), NODES);
		// a provider that started from the cache file loads from ZooKeeper once it answers
		ZkProvider later = new ZkProvider("t8zkdown", ZK, "t8token", 1000, 1000);
		assertEquals(later.getClusterNodes(), NODES);
		// The token passed to the constructor must not show up in toString.
		assertFalse(later.toString().contains("t8token"));
		zkWrite("/wy-redis/app/t8zkdown", "127.0.0.1:7001");
		try {
			// Once the app node exists again with another address, the same provider returns that
			// address, so it stopped relying on the cache file.
			assertEquals(later.getClusterNodes(), Collections.singleton(HostAndPort.from("127.0.0.1:7001")));
		} finally {
			zkDelete("/wy-redis/app/t8zkdown");
		}
	}
}
