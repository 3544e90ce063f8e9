/*
 * Stand-in for microlog4android's LogCatAppender, written for this project from its callers
 * (com.renrato.android.log.Log, FoxflyLogCatAppender): writes to android.util.Log with the
 * client id as tag. Logcat needs nothing opened, so this appender is open from construction;
 * close() stops it and open() starts it again. The text is the formatter's line when one is set
 * (it carries the throwable), else the message with the throwable.
 */
package com.google.code.microlog4android.appender;

import com.google.code.microlog4android.Level;

public class LogCatAppender extends AbstractAppender {

	public LogCatAppender() {
		logOpen = true;
	}

	@Override
	public void doLog(String clientID, String name, long time, Level level,
			Object message, Throwable t) {
		if (!logOpen || level == null) {
			return;
		}
		String tag = clientID != null ? clientID : name;
		String text;
		Throwable tr;
		if (formatter != null) {
			text = formatter.format(clientID, name, time, level, message, t);
			tr = null;
		} else {
			text = String.valueOf(message);
			tr = t;
		}
		switch (level) {
		case TRACE:
			android.util.Log.v(tag, text, tr);
			break;
		case DEBUG:
			android.util.Log.d(tag, text, tr);
			break;
		case INFO:
			android.util.Log.i(tag, text, tr);
			break;
		case WARN:
			android.util.Log.w(tag, text, tr);
			break;
		case ERROR:
		case FATAL:
			android.util.Log.e(tag, text, tr);
			break;
		}
	}
}
