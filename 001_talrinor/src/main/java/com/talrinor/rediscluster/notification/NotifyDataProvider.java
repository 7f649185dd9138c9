/*
 * Supplies read-write and node configuration JSON for a named group.
 */
package com.talrinor.rediscluster.notification;

public interface NotifyDataProvider {
	String getRwConfigJson(String groupName);

	String getNodeConfigJson(String groupName);
}
