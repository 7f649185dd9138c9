/*
 * Names the four bitwise operations: AND, OR, XOR and NOT.
 */
package com.talrinor.r2m.client.jedis;

public enum BitOP {
  AND, OR, XOR, NOT;
}
