package com.talrinor.hzqa;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertTrue;

import com.talrinor.hzqa.r2m.AppClusterClient;
import com.talrinor.hzqa.r2m.KeyCounter;
import com.talrinor.hzqa.r2m.R2mEnv;
import com.talrinor.hzqa.redis.Flush;
import com.talrinor.hzqa.redis.KeyTemplate;
import com.talrinor.hzqa.redis.Set;
import com.talrinor.hzqa.redis.ValueTemplate;
import com.talrinor.rediscluster.ClusterTestSupport;
import com.talrinor.rediscluster.client.OriginalCacheClusterClient;
import com.talrinor.rediscluster.experimental.codegen.CodeGen4Comment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import redis.clients.jedis.Jedis;

/**
 * The QA programs of 001 (KeyCounter over AppClusterClient, Flush, Set, the templates, CodeGen4Comment).
 * Cluster keys t4kc:* and qqs:t4kc, app testMem through -Dr2m.zk.GN; plain keys only on the scratch 6394.
 */
public class QaProgramsTest {
	private static final String ALPHABET = "abcdefghijklmnopqrstuvwxyz";
	private static final int KEYS = 30;

	private OriginalCacheClusterClient client;

	@BeforeClass
	public void open() {
		// Set before any test runs, so the programs that look up app testMem through this property
		// reach the test ZooKeeper.
		System.setProperty("r2m.zk.GN", ClusterTestSupport.ZK);
		client = ClusterTestSupport.client("t4kc");
		for (int i = 1; i <= KEYS; i++) {
			client.set("t4kc:" + i, "v");
		}
		client.set("qqs:t4kc", "v");
	}

	@AfterClass(alwaysRun = true)
	public void close() throws Exception {
		for (int i = 1; i <= KEYS; i++) {
			client.del("t4kc:" + i);
		}
		client.del("qqs:t4kc");
		client.close();
		// Drops the ZooKeeper entries created for app t4kc, so the next run starts without them.
		ClusterTestSupport.zkDelete("/wy-redis/app/t4kc");
		ClusterTestSupport.zkDelete("/wy-redis/clients/t4kc");
		System.clearProperty("r2m.zk.GN");
	}

	@Test
	public void keyCounterScansEveryMasterWithAndWithoutCount() {
		java.util.Set<String> expected = new HashSet<String>();
		for (int i = 1; i <= KEYS; i++) {
			expected.add("t4kc:" + i);
		}
		// each call closes the client it is given
		assertEquals(new HashSet<String>(KeyCounter.returnKeyMatch(AppClusterClient.getAppCli("testMem", R2mEnv.GN), "t4kc:*", 3)), expected);
		// The overload without a count must find the same 30 keys, so both scan paths are compared
		// against one expected set.
		assertEquals(new HashSet<String>(KeyCounter.returnKeyMatch(AppClusterClient.getAppCli("testMem", R2mEnv.GN), "t4kc:*")), expected);
	}

	@Test
	public void keyCounterTestRunsOnTheLocalZooKeeper() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Standard output is captured because test() only prints; the finally block restores it
		// even if test() throws.
		System.setOut(new PrintStream(printed, true));
		try {
			new KeyCounter().test();
		} finally {
			System.setOut(out);
		}
		// qqs:t4kc was written in open, so finding it in the printed text shows that test() read
		// from the cluster holding the seeded keys.
		assertTrue(new String(printed.toByteArray(), StandardCharsets.UTF_8).contains("qqs:t4kc"));
	}

	@Test
	public void setWritesCountKeysOfAlphabetRuns() {
		try (Jedis jedis = new Jedis("127.0.0.1", 6394)) {
			// Writes keys "0" to "19"; contains checks that each value is a contiguous run of the
			// alphabet, and each key is deleted after it is checked.
			new Set().setRandomStringValue(20, jedis);
			for (int i = 0; i < 20; i++) {
				String value = jedis.get(String.valueOf(i));
				assertTrue(ALPHABET.contains(value), value);
				jedis.del(String.valueOf(i));
			}
		}
	}

	@Test
	public void flushEmptiesEachListedNode() {
		try (Jedis jedis = new Jedis("127.0.0.1", 6394)) {
			jedis.set("t4flush", "v");
			// The node is given as host:port; afterwards the key written just before it must be
			// gone.
			new Flush().flushRedisByIP("127.0.0.1:6394");
			assertNull(jedis.get("t4flush"));
		}
	}

	@Test
	public void templatesMakeSequenceAndRandomKeysAndValues() {
		KeyTemplate keys = new KeyTemplate();
		// sequenceKey counts from 1 across calls on one template: the first call gives 1, and the
		// padded form then gives 2 as six digits.
		assertEquals(keys.sequenceKey(), 1L);
		assertEquals(keys.sequenceKey(6), "000002");
		for (int i = 0; i < 200; i++) {
			int k = keys.randomKey(5, 8);
			// Lower bound inclusive, upper exclusive: each of the 200 draws of randomKey(5, 8)
			// must be 5, 6 or 7.
			assertTrue(k >= 5 && k < 8);
			String s = keys.randomStrKey();
			assertFalse(s.isEmpty());
			assertTrue(ALPHABET.contains(s), s);
			// 27 is more than the 26 letters, yet the requested length must still be met exactly.
			assertEquals(keys.randomStrKey(27).length(), 27);
		}
		ValueTemplate values = new ValueTemplate();
		for (int length : new int[] {1, 26, 27, 1000}) {
			String v = values.randomStrValue(length);
			assertEquals(v.length(), length);
			// Tripling the alphabet lets a run that wraps from z back to a still match; only the
			// first 52 characters are checked, e.g. all 26 for length 26 but 52 of 1000.
			assertTrue((ALPHABET + ALPHABET + ALPHABET).contains(v.substring(0, Math.min(length, 52))));
		}
		values.testlocal();
	}

	@Test
	public void codeGenCopiesJedisJavadocOntoCacheCommandsInAWorkingCopy() throws Exception {
		// The generator runs on copies in a temporary directory, so the project's own sources are
		// never changed.
		Path dir = Files.createTempDirectory("t4codegen");
		String jedis = "src/main/java/com/talrinor/r2m/client/jedis/Jedis.java";
		String commands = "src/main/java/com/talrinor/rediscluster/client/CacheCommands.java";
		for (String file : new String[] {jedis, commands}) {
			Files.createDirectories(dir.resolve(file).getParent());
			// The copies keep the same relative layout under dir, so the child JVM finds them
			// where it would in the project.
			Files.copy(Paths.get(file), dir.resolve(file));
		}
		// its paths are relative to the working directory, so it runs in a JVM started there
		Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", System.getProperty("java.class.path"), CodeGen4Comment.class.getName())
				.directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("out.txt").toFile()).start();
		// Waits at most 60 s; false means the child is still running, and the test fails.
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		// On a non-zero exit the message is the child's combined output, because stderr was
		// redirected into out.txt.
		assertEquals(p.exitValue(), 0, new String(Files.readAllBytes(dir.resolve("out.txt")), StandardCharsets.UTF_8));
		String generated = new String(Files.readAllBytes(dir.resolve(commands.replace("CacheCommands.java", "CacheCommands2.java"))),
				StandardCharsets.UTF_8);
		// With (?s) the pattern spans line breaks; it requires the copied doc comment to end right
		// before the set declaration.
		assertTrue(generated.matches("(?s).*SET key value NX\\|XX EX\\|PX time, the words passed as given\\.\\s*\\*/\\s*"
				+ "String set\\(String key, String value, String nxxx, String expx, long time\\);.*"), generated);
		// Checks that the generator wrote only inside its working directory and not into the
		// project checkout.
		assertFalse(new File("src/main/java/com/talrinor/rediscluster/client/CacheCommands2.java").exists());
		deleteTree(dir.toFile());
	}

	/**
	 * Depth-first: children are deleted before their directory, because File.delete fails on a
	 * directory that is not empty.
	 */
	private static void deleteTree(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				deleteTree(c);
			}
		}
		f.delete();
	}
}
