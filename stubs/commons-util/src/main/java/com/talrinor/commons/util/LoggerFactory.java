// Stands in for the maker's own commons logging library (com.talrinor.commons.util), which can't be
// had: only the members 002 calls, handing on to slf4j.
package com.talrinor.commons.util;

public class LoggerFactory {

	public static Logger getLogger(Class<?> clazz) {
		return new Logger(org.slf4j.LoggerFactory.getLogger(clazz));
	}
}
