/*
 * Parses a newline-separated list of host:port entries into a set of Jedis HostAndPort nodes.
 * Blank lines are skipped, and a line without a colon stops parsing with a RuntimeException.
 */
package com.talrinor.rediscluster.config.v1;

import redis.clients.jedis.HostAndPort;

import java.util.HashSet;
import java.util.Set;

public class ZkNodesConfig {
  private String nodeInfoString;

  public ZkNodesConfig(String nodeInfoString) {
    this.nodeInfoString = nodeInfoString;
  }

  public Set<HostAndPort> getClusterNodes() {
    // Only an exactly empty string is rejected here. Whitespace-only input passes this check and
    // yields an empty set, and a null string throws NullPointerException.
    if (nodeInfoString.equals("")) {
      throw new RuntimeException("nodeInfo is empty");
    }

    Set<HostAndPort> jedisClusterNodes = new HashSet<HostAndPort>();
    String[] nodeInfoArray = nodeInfoString.trim().split("\n");
    for (String nodeInfo : nodeInfoArray) {
      nodeInfo = nodeInfo.trim();
      if (nodeInfo.isEmpty()) {
        continue;
      }
      String addr = nodeInfo.trim();
      // Splitting on the last colon keeps any earlier colons in the host, so "::1:7000" gives host
      // "::1" and port 7000.
      int pos = addr.lastIndexOf(":");
      if (-1 == pos) {
        throw new RuntimeException("nodeInfo is incorrect?");
      }

      // A non-numeric port throws NumberFormatException, and duplicate entries collapse into one
      // element of the set.
      int port = Integer.valueOf(addr.substring(pos + 1).trim());
      String ip = addr.substring(0, pos).trim();
      jedisClusterNodes.add(new HostAndPort(ip, port));
    }
    return jedisClusterNodes;
  }
}
