/*
 * Stand-in for microlog4android's Level, written for this project from its callers
 * (com.renrato.android.log): the log levels, from the most severe to the most detailed.
 */
package com.google.code.microlog4android;

public enum Level {
	FATAL, ERROR, WARN, INFO, DEBUG, TRACE
}
