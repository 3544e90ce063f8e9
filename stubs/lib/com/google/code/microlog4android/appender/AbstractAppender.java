/*
 * Stand-in for microlog4android's AbstractAppender, written for this project from its callers
 * (com.renrato.android.log.Log, FoxflyLogCatAppender, FoxflyFileAppender).
 * Contract: logOpen starts false; open() sets it true and close() sets it false (a subclass that
 * holds a file overrides them, calls super and may throw IOException). A Logger calls doLog on
 * every appender it holds, open or not; doLog writes only while logOpen is true. formatter is
 * the one given to setFormatter (null until then).
 */
package com.google.code.microlog4android.appender;

import com.google.code.microlog4android.Level;
import com.google.code.microlog4android.format.Formatter;

import java.io.IOException;

public abstract class AbstractAppender {

	protected boolean logOpen;

	protected Formatter formatter;

	public void open() throws IOException {
		logOpen = true;
	}

	public void close() throws IOException {
		logOpen = false;
	}

	public void setFormatter(Formatter formatter) {
		this.formatter = formatter;
	}

	public abstract void doLog(String clientID, String name, long time, Level level,
			Object message, Throwable t);
}
