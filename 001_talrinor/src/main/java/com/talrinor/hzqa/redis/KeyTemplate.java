/*
 * Generates test keys: numbers from one shared counter, optionally zero-padded, random integers in
 * a range, and random runs of letters cut from a doubled alphabet.
 */
package com.talrinor.hzqa.redis;

import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyTemplate {

    private AtomicInteger seq = new AtomicInteger();
    private Random random = new Random();
    private static final Logger logger = LoggerFactory.getLogger(KeyTemplate.class);

    private static final String STRTEMP = "abcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyz";

    /**
     * key 自增长 输出 1 开始
     */
    public long sequenceKey() {
        return seq.incrementAndGet();
    }

    /**
     * key 自增长 length长度输出 如000001 length=6 开始
     */
    public String sequenceKey(int length) {
        // Shares seq with sequenceKey(), so one count continues; length 6 turns 1 into 000001, and
        // longer numbers are not cut.
        return String.format("%0" + length + "d", seq.incrementAndGet());
    }

    /**
     * min（包含）和max（不包含）之间的随机key
     */
    public int randomKey(int min, int max) {
        // nextInt needs max above min; min 10 and max 20 give 10 to 19.
        return min + random.nextInt(max - min);
    }

    /**
     * 随机字符串key，所有的字符都是小写字母 列：afe
     */
    public String randomStrKey() {
        int start = Math.abs(random.nextInt() % 26);
        // Start is 0 to 25 and length is 1 to 26 - start, so start 3 gives 1 to 23 letters.
        int length = Math.abs(random.nextInt() % (26 - start)) + 1;
        return STRTEMP.substring(start, start + length);
    }




    /**
     * 随机字符串key，所有的字符都是小写字母 length长度字符串
     */
    public String randomStrKey(int length) {
        // With start at most 25 and 52 characters, lengths up to 27 fit.
        int start = Math.abs(random.nextInt()) % 26;
        return STRTEMP.substring(start, start + length);
    }

}
