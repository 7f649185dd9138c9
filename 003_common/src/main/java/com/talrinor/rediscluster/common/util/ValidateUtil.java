/*
 * Checks string input: isIntNumber accepts only text that Integer.valueOf parses, so an
 * out-of-range value like 2147483648 gives false.
 */
package com.talrinor.rediscluster.common.util;

public class ValidateUtil {

	/**
	 * true only when Integer.valueOf(value) succeeds.
	 */
	public static boolean isIntNumber(String value) {
		if (value == null) {
			return false;
		}
		try {
			Integer.valueOf(value);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public static boolean isNull(String value) {
		return value == null || value.isEmpty();
	}
}
