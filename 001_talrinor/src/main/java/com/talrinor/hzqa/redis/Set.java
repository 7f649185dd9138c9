/*
 * Writes count values under keys "0" to count-1, each a random run of consecutive lowercase
 * letters.
 */
package com.talrinor.hzqa.redis;

import java.util.Random;

import redis.clients.jedis.Jedis;

public class Set {

    /**
     * 设置随机字符串值
     *
     * @param count
     * @param jedis
     */
    public void setRandomStringValue(int count, Jedis jedis) {
        String s = "abcdefghijklmnopqrstuvwxyz";
        Random r = new Random();
        for (int i = 0; i < count; i++) {
            int start = Math.abs(r.nextInt() % 26);
            // step is 0 to 25 - start, so a value can be empty; start 20 gives 0 to 5 letters.
            int step = Math.abs(r.nextInt() % (26 - start));
            String value = s.substring(start, start + step);
            jedis.set(String.valueOf(i), value);
        }
    }

}
