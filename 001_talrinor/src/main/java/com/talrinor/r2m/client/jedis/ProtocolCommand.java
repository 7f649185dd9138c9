/*
 * Contract for commands that expose their raw byte form through getRaw.
 */
package com.talrinor.r2m.client.jedis;

public interface ProtocolCommand {
  byte[] getRaw();
}
