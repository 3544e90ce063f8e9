/*
 * Stand-in for microlog4android's LoggerFactory, written for this project from its callers
 * (com.renrato.android.log.Log): one Logger per name, made on first request.
 */
package com.google.code.microlog4android;

import java.util.HashMap;
import java.util.Map;

public class LoggerFactory {

	private static final Map<String, Logger> loggers = new HashMap<String, Logger>();

	private LoggerFactory() {
	}

	public static synchronized Logger getLogger(String name) {
		Logger logger = loggers.get(name);
		if (logger == null) {
			logger = new Logger(name);
			loggers.put(name, logger);
		}
		return logger;
	}
}
