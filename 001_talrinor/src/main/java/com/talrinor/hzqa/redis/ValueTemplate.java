/*
 * Builds lowercase values of a requested length by repeating the alphabet enough times and cutting
 * a window at a random offset, so long values are highly repetitive.
 */
package com.talrinor.hzqa.redis;

import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.testng.annotations.Test;

public class ValueTemplate {

    private AtomicInteger seq = new AtomicInteger();
    private Random random = new Random();
    private static final Logger logger = LoggerFactory.getLogger(ValueTemplate.class);

    private static final String STRTEMP = "abcdefghijklmnopqrstuvwxyz";

    /**
     * 随机字符串Value，所有的字符都是小写字母 length长度字符串
     * value为大量重复的字符串
     */
    public String randomStrValue(int length) {
        String letters = "abcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyz";
        if (length > STRTEMP.length()) {
            // For length 1000, 1000/26 is 38 in integer division, so letters grows from 52 to 1040
            // characters, enough for a start of at most 25 plus 1000.
            int loops = (int) Math.ceil(length / STRTEMP.length());
            for (int i = 0; i < loops; i++) {
                letters = letters + STRTEMP;
            }
        }
        int start = Math.abs(random.nextInt()) % STRTEMP.length();
        return letters.substring(start, start + length);
    }


    /**
     * 测试Value产生
     */
    @Test
    public void testlocal() {
        // Generates 100000 values of 1000 characters and discards them.
        for(int i =0; i <100000;i++){
        	String s = randomStrValue(1000);
            
        	s.length();
        }
    }

}
