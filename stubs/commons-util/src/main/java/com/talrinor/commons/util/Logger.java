// Stands in for the maker's own commons logging library (com.talrinor.commons.util), which can't be
// had: only the members 002 calls, handing on to slf4j. The *f methods take String.format patterns.
package com.talrinor.commons.util;

public class Logger {

	private final org.slf4j.Logger logger;

	Logger(org.slf4j.Logger logger) {
		this.logger = logger;
	}

	public boolean isInfoEnabled() {
		return logger.isInfoEnabled();
	}

	public boolean isDebugEnabled() {
		return logger.isDebugEnabled();
	}

	public void infof(String format, Object... args) {
		if (logger.isInfoEnabled()) {
			logger.info(String.format(format, args));
		}
	}

	public void debugf(String format, Object... args) {
		if (logger.isDebugEnabled()) {
			logger.debug(String.format(format, args));
		}
	}

	public void error(String message, Throwable t) {
		logger.error(message, t);
	}
}
