/*
 * Connects to each given Redis host:port in turn and empties its selected database with FLUSHDB.
 */
package com.talrinor.hzqa.redis;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;

public class Flush {

    private static final Logger logger = LoggerFactory.getLogger(Flush.class);

    /**
     * 输入：服务器的ip+":"+port group
     */
    public void flushRedisByIP(String... jedisips) {
        for (String jedisIp : jedisips) {
            // Splits at the first colon; an entry without one makes substring throw, which skips
            // the remaining entries.
            String ip = jedisIp.substring(0, jedisIp.indexOf(":"));
            int port = Integer.parseInt(jedisIp.substring(jedisIp.indexOf(":") + 1, jedisIp.length()));
            try (Jedis jedis = new Jedis(ip, port)) {
                jedis.flushDB();
                logger.info(jedisIp + " 清空完成");
            }
        }
    }

}
