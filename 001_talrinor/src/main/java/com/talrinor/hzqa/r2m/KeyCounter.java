/*
 * Collects the keys matching a glob pattern across a cluster by running a SCAN cursor loop on each
 * master pool and merging the batches into one list. Both returnKeyMatch overloads do the same
 * work, and one of them also passes a COUNT hint. Each overload closes the given client before
 * returning. The TestNG test scans one application and prints the keys.
 */
package com.talrinor.hzqa.r2m;

import com.talrinor.r2m.client.jedis.Jedis;
import com.talrinor.r2m.client.jedis.JedisPool;
import redis.clients.jedis.ScanParams;
import redis.clients.jedis.ScanResult;
import com.talrinor.rediscluster.client.OriginalCacheClusterClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.testng.annotations.Test;

//统计key总个数 并将key 打印
public class KeyCounter {

	public static List<String> returnKeyMatch(
			OriginalCacheClusterClient originalCacheClusterClient, String keyMatch,int count) {

		Map<String, JedisPool> rs = originalCacheClusterClient.getClient()
				.getClusterMasterNodes();
		List<String> allvalue = new ArrayList<String>();
		ScanParams sp = new ScanParams();
		sp.match(keyMatch);
        // COUNT only hints how much the server examines per call; it does not limit the keys
        // returned.
        sp.count(count);

		for (JedisPool jedisPool : rs.values()) {
			if (jedisPool.getRole().equals("master")) {
				try (Jedis jedis = jedisPool.getResource()) {
					String cursor = null;
					// SCAN starts at cursor "0" and ends when the server returns "0" again; a
					// batch may be empty, and a key can repeat across batches.
					ScanResult<String> scanrs = jedis.scan("0", sp);
					cursor = scanrs.getCursor();
					List<String> singlevalue = scanrs.getResult();
					allvalue.addAll(singlevalue);
					while (!cursor.equals("0")) {
						scanrs = jedis.scan(cursor, sp);
						cursor = scanrs.getCursor();
						singlevalue = scanrs.getResult();
						allvalue.addAll(singlevalue);
					}
				} catch (Exception e) {
					// A failure on one node is printed and the loop moves on, so the list can miss
					// that node's keys.
					e.printStackTrace();
				}

			}
		}
		try {
			originalCacheClusterClient.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		System.out.println("匹配的 key 总数为 " + allvalue.size());
				return allvalue;

	}
	/**
	 * Same SCAN loop as above, without a COUNT hint.
	 */
	public static List<String> returnKeyMatch(
			OriginalCacheClusterClient originalCacheClusterClient, String keyMatch) {

		Map<String, JedisPool> rs = originalCacheClusterClient.getClient()
				.getClusterMasterNodes();
		List<String> allvalue = new ArrayList<String>();
		ScanParams sp = new ScanParams();
		sp.match(keyMatch);

		for (JedisPool jedisPool : rs.values()) {
			if (jedisPool.getRole().equals("master")) {
				try (Jedis jedis = jedisPool.getResource()) {
					ScanResult<String> scanrs = jedis.scan("0", sp);
					String cursor = scanrs.getCursor();
					List<String> singlevalue = scanrs.getResult();
					allvalue.addAll(singlevalue);
					while (!cursor.equals("0")) {
						scanrs = jedis.scan(cursor, sp);
						cursor = scanrs.getCursor();
						singlevalue = scanrs.getResult();
						allvalue.addAll(singlevalue);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}
		try {
			originalCacheClusterClient.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		System.out.println("匹配的 key 总数为 " + allvalue.size());
				return allvalue;

	}
	@Test
	public void test() {
		// Scans app testMem in GN for keys starting with qqs.
		List<String> keys = KeyCounter.returnKeyMatch(AppClusterClient.getAppCli("testMem", R2mEnv.GN), "qqs*");
        Iterator i = keys.iterator();
        while (i.hasNext()) {
            System.out.println(i.next());
        }
	}
}
