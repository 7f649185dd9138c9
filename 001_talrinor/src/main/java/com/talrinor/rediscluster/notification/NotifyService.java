/*
 * Lifecycle contract for a notification source: init binds it to a reloadable client and identity,
 * close releases it; Status lists its states.
 */
package com.talrinor.rediscluster.notification;

import com.talrinor.rediscluster.client.ReloadableCacheClient;
import com.talrinor.rediscluster.util.ClientIdentity;

import java.io.Closeable;
import java.io.IOException;

public interface NotifyService extends Closeable {
	public static enum Status {
		STAND_BY, INIT_ING, RE_INIT_ING, CONNECTED, CLOSED,
	}

	public void init(final ReloadableCacheClient client, final ClientIdentity clientIdentity);

	@Override
	void close() throws IOException;
}
