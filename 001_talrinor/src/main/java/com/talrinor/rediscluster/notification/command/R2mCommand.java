package com.talrinor.rediscluster.notification.command;

/**
 * A command read from ZooKeeper or the config center, e.g. {"type":"ReloadRwConfig"}.
 */
public class R2mCommand {
	private String type;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
