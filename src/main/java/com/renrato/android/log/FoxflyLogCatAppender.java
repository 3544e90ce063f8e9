/*
 * Writes microlog4android messages to logcat, using the client ID as the tag.
 */
package com.renrato.android.log;

import com.google.code.microlog4android.Level;
import com.google.code.microlog4android.appender.LogCatAppender;

/**
 * 
 * 将日志信息输出到Android控制台
 * 
 * 
 */

public class FoxflyLogCatAppender extends LogCatAppender {
	@Override
	public void doLog(String clientID, String name, long time, Level level,
			Object message, Throwable t) {
		// A null message is passed on to logcat as a null text.
		String msg = null;
		if (message != null) {
			msg = message.toString();
		}

		// Output stops when logging is off or no formatter is set.
		if (logOpen == false || formatter == null) {
			return;
		}
		// DEBUG and TRACE go to debug, and FATAL and ERROR go to error.
		switch (level) {
		case DEBUG:
		case TRACE:
			android.util.Log.d(clientID, msg, t);
			break;
		case INFO:
			android.util.Log.i(clientID, msg, t);
			break;
		case WARN:
			android.util.Log.w(clientID, msg, t);
			break;
		case FATAL:
		case ERROR:
			android.util.Log.e(clientID, msg, t);
			break;
		default:
			break;
		}
	}
}
