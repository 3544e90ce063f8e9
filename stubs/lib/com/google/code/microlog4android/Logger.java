/*
 * Stand-in for microlog4android's Logger, written for this project from its callers
 * (com.renrato.android.log.Log): a named logger with a client id, a level and a list of
 * appenders. A message below the logger's level is dropped; any other message goes to the
 * doLog of every appender with the client id, the logger's name, the current time, the level,
 * the message and the throwable. Each appender decides itself whether it is open.
 */
package com.google.code.microlog4android;

import com.google.code.microlog4android.appender.AbstractAppender;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Logger {

	private final String name;

	private String clientID;

	private Level level = Level.DEBUG;

	private final List<AbstractAppender> appenders = new CopyOnWriteArrayList<AbstractAppender>();

	Logger(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setClientID(String clientID) {
		this.clientID = clientID;
	}

	public void setLevel(Level level) {
		this.level = level;
	}

	public void addAppender(AbstractAppender appender) {
		if (appender != null && !appenders.contains(appender)) {
			appenders.add(appender);
		}
	}

	public void removeAppender(AbstractAppender appender) {
		appenders.remove(appender);
	}

	private boolean isEnabled(Level messageLevel) {
		// Level is ordered from FATAL to TRACE, so a message passes when it is at least as severe.
		return level != null && messageLevel.ordinal() <= level.ordinal();
	}

	private void log(Level messageLevel, Object message, Throwable t) {
		if (!isEnabled(messageLevel)) {
			return;
		}
		long time = System.currentTimeMillis();
		for (AbstractAppender appender : appenders) {
			appender.doLog(clientID, name, time, messageLevel, message, t);
		}
	}

	public boolean isTraceEnabled() {
		return isEnabled(Level.TRACE);
	}

	public boolean isDebugEnabled() {
		return isEnabled(Level.DEBUG);
	}

	public boolean isInfoEnabled() {
		return isEnabled(Level.INFO);
	}

	public void trace(Object message) {
		log(Level.TRACE, message, null);
	}

	public void trace(Object message, Throwable t) {
		log(Level.TRACE, message, t);
	}

	public void trace(String message) {
		log(Level.TRACE, message, null);
	}

	public void trace(String message, Throwable t) {
		log(Level.TRACE, message, t);
	}

	public void debug(Object message) {
		log(Level.DEBUG, message, null);
	}

	public void debug(Object message, Throwable t) {
		log(Level.DEBUG, message, t);
	}

	public void debug(String message) {
		log(Level.DEBUG, message, null);
	}

	public void debug(String message, Throwable t) {
		log(Level.DEBUG, message, t);
	}

	public void info(Object message) {
		log(Level.INFO, message, null);
	}

	public void info(Object message, Throwable t) {
		log(Level.INFO, message, t);
	}

	public void info(String message) {
		log(Level.INFO, message, null);
	}

	public void info(String message, Throwable t) {
		log(Level.INFO, message, t);
	}

	public void warn(Object message) {
		log(Level.WARN, message, null);
	}

	public void warn(Object message, Throwable t) {
		log(Level.WARN, message, t);
	}

	public void warn(String message) {
		log(Level.WARN, message, null);
	}

	public void warn(String message, Throwable t) {
		log(Level.WARN, message, t);
	}

	public void error(Object message) {
		log(Level.ERROR, message, null);
	}

	public void error(Object message, Throwable t) {
		log(Level.ERROR, message, t);
	}

	public void error(String message) {
		log(Level.ERROR, message, null);
	}

	public void error(String message, Throwable t) {
		log(Level.ERROR, message, t);
	}

	public void fatal(Object message) {
		log(Level.FATAL, message, null);
	}

	public void fatal(Object message, Throwable t) {
		log(Level.FATAL, message, t);
	}
}
