/*
 * Applies one kind of configuration change to a reloadable cache client.
 */
package com.talrinor.rediscluster.notification;

import com.talrinor.rediscluster.client.ReloadableCacheClient;

public interface CommandHandler<T> {
	void processChanges(ReloadableCacheClient client, NotifyDataProvider provider, String group);
}
