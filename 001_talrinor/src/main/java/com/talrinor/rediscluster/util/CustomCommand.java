/*
 * Turns any command name into a ProtocolCommand; a String is encoded through SafeEncoder, and a
 * byte array is kept as passed.
 */
package com.talrinor.rediscluster.util;

import com.talrinor.r2m.client.jedis.ProtocolCommand;
import com.talrinor.r2m.client.util.SafeEncoder;

public class CustomCommand implements ProtocolCommand {
	private final byte[] cmd;

	public CustomCommand(byte[] raw) {
		cmd = raw;
	}
	
	public CustomCommand(String cmd) {
		this.cmd = SafeEncoder.encode(cmd);
	}

	@Override
	public byte[] getRaw() {
		return cmd;
	}

}
