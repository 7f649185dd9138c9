/*
 * Holds three int constants, each a distinct single bit, so they can be ORed together and tested
 * with bitwise AND.
 */
package com.talrinor.rediscluster.util;

public class RWTag {
	public static int R = 0x1;
	public static int W = 0x2;
	public static int T = 0x200;
}
