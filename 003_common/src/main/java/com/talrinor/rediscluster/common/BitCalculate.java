/*
 * Static helpers over strings of '0' and '1' characters whose rightmost character is bit 0,
 * converting them to and from hex and into partition slots. int2Bits(n + 1) sets bit n, addBits
 * ORs such strings together, and bits2Hex packs the result as hex; hex2Bits unpacks hex again, and
 * hex2Slots turns each set bit into a Slot. No state is shared between calls.
 */
package com.talrinor.rediscluster.common;

import com.talrinor.rediscluster.common.meta.Slot;

import java.util.ArrayList;
import java.util.List;

public class BitCalculate {

    /**
     * 生成长度为number、最高位为1其余位为0的二进制串
     * 
     * @param number
     * @return
     */
    public static String int2Bits(int number) {
        // number serves only as the initial capacity; e.g. 3 gives "100", and 0 gives an empty
        // string.
        StringBuffer bits = new StringBuffer(number);
        boolean isFirst = true;
        for (int i = 0; i < number; i++) {
            if (isFirst) {
                bits.append("1");
                isFirst = false;
            } else {
                bits.append("0");
            }
        }
        return bits.toString();
    }

    /**
     * 按低位对齐，对两个二进制串逐位做或运算，结果长度取较长者
     * 
     * @param bit1
     * @param bit2
     * @return
     */
    public static String addBits(String bit1, String bit2) {
        char[] bits1 = bit1.toCharArray();
        char[] bits2 = bit2.toCharArray();
        int len = bits1.length > bits2.length ? bits1.length : bits2.length;
        for (int i = 1; i <= len; i++) {
            if (bits1.length > bits2.length) {
                if (i > bits2.length) {
                    break;
                } else {
                    // ORing the characters works because '0' is 0x30 and '1' is 0x31, so e.g.
                    // addBits("100", "10") returns "110"; equal lengths take the else branch and
                    // return bits2.
                    bits1[bits1.length - i] = (char) (bits1[bits1.length - i] | bits2[bits2.length - i]);
                }
            } else {
                if (i > bits1.length) {
                    break;
                } else {
                    bits2[bits2.length - i] = (char) (bits2[bits2.length - i] | bits1[bits1.length - i]);
                }
            }
        }
        return bits1.length > bits2.length ? new String(bits1) : new String(bits2);
    }

    /**
     * 将bit每4位转换成16进制，多余的补到最高位上
     * 
     * @param bits
     * @return
     */
    public static String bits2Hex(String bits) {
        int bitLen = bits.length();
        int len = (bitLen / 4) + ((bitLen % 4) == 0 ? 0 : 1);
        StringBuffer hex = new StringBuffer(len);
        int start, end;
        for (int i = 0; i < len; i++) {
            // Groups of four are cut from the right, so only the leftmost may be short:
            // "101100101" splits into "1", "0110", "0101" and gives "165".
            start = bitLen - (i + 1) * 4;
            end = bitLen - i * 4;
            start = (start < 0 ? 0 : start);
            hex.insert(0, Integer.toHexString(Integer.parseInt(bits.substring(start, end), 2)));
        }
        return hex.toString();
    }

    /**
     * 将16进制串转换成二进制串，除最高位外每位补足4个bit
     * 
     * @param hex
     * @return
     */
    public static String hex2Bits(String hex) {
        int hexLen = hex.length();
        StringBuffer bits = new StringBuffer(hexLen * 4);
        for (int i = 0; i < hexLen; i++) {
            String bit = Integer.toBinaryString(Integer.parseInt(hex.substring((hexLen - i - 1), (hexLen - i)), 16));
            // Only the leftmost digit is left unpadded, so "1a" becomes "11010", while an inner
            // digit 2 becomes "0010".
            if (i == hexLen - 1) {
                bits.insert(0, bit);
            } else {
                switch (bit.length()) {
                    case 1:
                        bit = "000" + bit;
                        break;
                    case 2:
                        bit = "00" + bit;
                        break;
                    case 3:
                        bit = "0" + bit;
                        break;
                }
                bits.insert(0, bit);
            }

        }
        return bits.toString();
    }

    /**
     * 16进制分区转换成对应分区列表
     * 
     * @param nodeName
     * @param hex
     * @return
     */
    public static List<Slot> hex2Slots(String nodeName, String hex) {
        List<Slot> slots = new ArrayList<Slot>();
        String bit = hex2Bits(hex);
        char[] bitArray = bit.toCharArray();
        // The slot number is the distance from the rightmost bit, and slots come out in ascending
        // order: hex "5" gives bits "101" and slots 0 and 2.
        for (int i = bitArray.length - 1; i >= 0; i--) {
            if (bitArray[i] == '1') {
                Slot slot = new Slot(bitArray.length - i - 1, nodeName);
                slots.add(slot);
            }
        }
        return slots;
    }

    /**
     * 把整数转换成2位32进制
     * 
     * @param value
     * @return
     */
    public static String dec2Duo(int value) {
        char[] maps =
            new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f', 'g',
                    'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v' };
        // Digits are value / 32 and value % 32, so only 0 to 1023 fit: 37 gives "15" and 1023
        // gives "vv"; other values throw ArrayIndexOutOfBoundsException.
        return maps[value / maps.length] + "" + maps[value % maps.length];
    }

}
