/*
 * Asks the client's connection handler to renew its slot cache, then logs. The data provider goes
 * unused, and no configuration is read or changed here.
 */
package com.talrinor.rediscluster.notification.command;

import com.talrinor.rediscluster.client.ReloadableCacheClient;
import com.talrinor.rediscluster.notification.CommandHandler;
import com.talrinor.rediscluster.notification.NotifyDataProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RefreshSlotsHandler implements CommandHandler {
	private static Logger log = LoggerFactory.getLogger(RefreshSlotsHandler.class);

	@Override
	public void processChanges(ReloadableCacheClient cacheClient, NotifyDataProvider dataProvider,
			String appName) {
		cacheClient.getConnectionHandler().renewSlotCache();
		log.info("[RefreshSlots {}] renew end", appName);
	}
}
