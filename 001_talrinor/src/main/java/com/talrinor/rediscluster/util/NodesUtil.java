/*
 * Writes the given cluster nodes to the info log, one HostAndPort per line, between start and end
 * marker lines.
 */
package com.talrinor.rediscluster.util;

import redis.clients.jedis.HostAndPort;

import java.util.Iterator;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodesUtil {
	private static Logger log = LoggerFactory.getLogger(NodesUtil.class);

	public static void logNodes(Set<HostAndPort> nodes) {
		// A null set throws NullPointerException before any line is logged.
		Iterator<HostAndPort> iterator = nodes.iterator();
		log.info("====Print Cluster nodes start====");
		while (iterator.hasNext()) {
			HostAndPort hnp = iterator.next();
			log.info(hnp.toString());
		}
		log.info("====Print Cluster nodes end====");
	}
}
