package com.talrinor.rediscluster.common.util;

import static org.testng.Assert.assertEquals;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.I0Itec.zkclient.IZkDataListener;
import org.I0Itec.zkclient.serialize.BytesPushThroughSerializer;
import org.testng.annotations.Test;

public class WyzkClientTest {

	@Test
	public void subscriberSeesDataChangesAndDeletion() throws Exception {
		String path = "/wyzk-test/node-" + System.nanoTime();
		WyzkClient client = new WyzkClient("127.0.0.1:2181", 30000, 10000, new BytesPushThroughSerializer(), 1000L);
		final BlockingQueue<String> seen = new LinkedBlockingQueue<String>();
		try {
			client.createPersistent(path, true);
			client.subscribeDataChanges(path, new IZkDataListener() {
				public void handleDataChange(String dataPath, Object data) {
					seen.add(dataPath + "=" + new String((byte[]) data));
				}

				public void handleDataDeleted(String dataPath) {
					seen.add(dataPath + " deleted");
				}
			});
			client.writeData(path, "{\"v\":1}".getBytes());
			assertEquals(seen.poll(10, TimeUnit.SECONDS), path + "={\"v\":1}");
			client.delete(path);
			String next = seen.poll(10, TimeUnit.SECONDS);
			while (next != null && !next.endsWith("deleted")) {
				next = seen.poll(10, TimeUnit.SECONDS);
			}
			assertEquals(next, path + " deleted");
		} finally {
			client.deleteRecursive("/wyzk-test");
			client.close();
		}
	}
}
