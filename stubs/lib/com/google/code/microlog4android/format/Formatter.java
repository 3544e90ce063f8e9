/*
 * Stand-in for microlog4android's Formatter interface, written for this project from its
 * implementer com.renrato.android.log.SimpleFormatter: turns one log event into a line of text.
 */
package com.google.code.microlog4android.format;

import com.google.code.microlog4android.Level;

public interface Formatter {

	String format(String clientID, String name, long time, Level level, Object message, Throwable t);

	String[] getPropertyNames();

	void setProperty(String name, String value);
}
