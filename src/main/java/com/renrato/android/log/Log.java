package com.renrato.android.log;

import android.text.TextUtils;

import com.google.code.microlog4android.Level;
import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;
import com.google.code.microlog4android.appender.AbstractAppender;
import com.google.code.microlog4android.appender.LogCatAppender;
import com.google.code.microlog4android.format.Formatter;
import com.renrato.android.application.MingxinpianApp;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 日志工具方法.
 * 
 * 
 */
public enum Log {
	/**
	 * The single enum constant is the singleton. It is built before the static fields below are
	 * set, so the constructor must not touch logger, loggers or level.
	 */
	INSTANCE;

	public static final String PERF_TAG = "perf";

	/**
	 * Maps tag to logger. The root logger is added under its own name in the static block, so
	 * setLevel, attach and detach reach it too.
	 */
	private static final HashMap<String, Logger> loggers = new HashMap<String, Logger>(10);

	// log的主要功能，先直接使用@see com.google.code.microlog4android.Logger
	// 由于app级别的调度逻辑，需要自己写log管理逻辑，这样做的好处是，自己对log有全局最大的控制权限
	// App的相关的log全部走logger类
	private static final Logger logger = LoggerFactory
			.getLogger(MingxinpianApp.LOG_TAG);
	

	// App级别的log等级
	private static Level level = Level.DEBUG;

	static {
		// 统一将根logger的标识设为应用的LOG_TAG
		INSTANCE.setClientID(MingxinpianApp.LOG_TAG);
		// 这里就是个hack
		loggers.put(logger.getName(), logger);
	}

	/**
	 * True while logCatAppender is on every registered logger. getLogger copies it onto loggers
	 * created later.
	 */
	private boolean logCatAttached;

	private LogCatAppender logCatAppender = new LogCatAppender();

	private final Formatter formatter = new SimpleFormatter();

	private Map<String, AbstractAppender> fileAppenderMap;

	/**
	 * Uses only instance fields, because static fields are still unset while INSTANCE is built.
	 */
	Log() {
		logCatAppender.setFormatter(formatter);
		fileAppenderMap = new HashMap<String, AbstractAppender>(3);
	}

	/**
	 * 设置当前的日志过滤tag
	 */
	public synchronized void setClientID(String clientID) {

		// 修改内部logger
		logger.setClientID(clientID);
	}

	/**
	 * 设置log级别filter.
	 * 
	 * @param level
	 *            null not allow
	 * @throws IllegalArgumentException
	 */
	public synchronized void setLevel(Level level)
			throws IllegalArgumentException {
		// Stored in the static field so loggers created later by getLogger start at this level.
		if (level == null) {
			throw new IllegalArgumentException("level must not be null!");
		}
		Log.level = level;
		// 批量设置
		for (Logger logger : loggers.values()) {
			logger.setLevel(level);
		}
	}

	public static Log getInstance() {
		return INSTANCE;
	}

	public static Logger getLogger() {
		return logger;
	}

	/**
	 * 获取相应的日志tag,不建议直接使用，Log类场景内部的方法
	 * 
	 * @see Log#logger
	 * @param tag
	 * @return
	 */
	public static Logger getLogger(String tag) {
		Logger logger;
		// A null or empty tag yields the root logger.
		if (TextUtils.isEmpty(tag)) {
			logger = getLogger();
		} else {
			synchronized (INSTANCE) {
				if (!loggers.containsKey(tag)) {
					// A new logger gets the tag as clientID, the current level, the logcat
					// appender if it is attached, and every file appender, so it matches the
					// loggers already registered.
					Logger log = LoggerFactory.getLogger(tag);
					log.setClientID(tag);
					log.setLevel(level);

					// 生成的新的log，需要更新内部的appender
					if (INSTANCE.logCatAttached) {
						log.addAppender(INSTANCE.logCatAppender);
					}
					for (AbstractAppender appender : INSTANCE.fileAppenderMap
							.values()) {
						log.addAppender(appender);
					}

					loggers.put(tag, log);
				}

				// 结果应该是不会为null的
				logger = loggers.get(tag);
			}
			// Falls back to the root logger instead of returning null.
			if (logger == null) {
				Log.logger.info("不知道什么原因，导致logger是null,为了保证日志的输出，返回root logger");
				logger = getLogger();
			}
		}
		return logger;
	}

	/**
	 * 追加Log输出
	 */
	public synchronized Log attachLogcat() {
		android.util.Log.d(MingxinpianApp.LOG_TAG, "going to attach logger logcat appender!");
		// Repeated calls are no-ops, so the appender is never added to a logger twice.
		if (!logCatAttached) {
			for (Logger logger : loggers.values()) {
				logger.addAppender(logCatAppender);
			}

			logCatAttached = true;

		}
		return this;
	}

	/**
	 * 卸载Log输出
	 */
	public synchronized Log detachLogcat() {
		// Removes the appender only if it was attached, keeping the flag and the loggers in step.
		if (logCatAttached) {
			for (Logger logger : loggers.values()) {
				logger.removeAppender(logCatAppender);
			}

			logCatAttached = false;

		}
		return this;
	}

	/**
	 * 追加日志文件名设置
	 * 
	 * @param filename
	 * @return
	 */
	public synchronized Log attachFile(String filename) {
		android.util.Log.d(MingxinpianApp.LOG_TAG, "going to attach logger file appender: " + filename);

		// One appender per file name; a repeated name is ignored. The file is appended to, not
		// truncated, and shares the common formatter.
		if (!fileAppenderMap.containsKey(filename)) {
			FoxflyFileAppender fileAppender = new FoxflyFileAppender();

			fileAppender.setFileName(filename);
			fileAppender.setAppend(true);
			fileAppender.setFormatter(formatter);

			for (Logger logger : loggers.values()) {
				logger.addAppender(fileAppender);
			}
			fileAppenderMap.put(filename, fileAppender);

		}

		return this;
	}

	/**
	 * 卸载日志appender.
	 * 
	 * @param filename
	 * @return
	 */
	public synchronized Log detachFile(String filename) {
		// An unknown name does nothing. The appender is removed from every logger before it leaves
		// the map.
		if (fileAppenderMap.containsKey(filename)) {
			AbstractAppender appender = fileAppenderMap.get(filename);
			if (appender != null) {
				for (Logger logger : loggers.values()) {
					logger.removeAppender(appender);
				}
				fileAppenderMap.remove(filename);
				try {
					appender.close();
				} catch (IOException e) {
					android.util.Log.e(MingxinpianApp.LOG_TAG, "unable to close file append for:" + filename);
				}

			}
		}
		return this;
	}

	/**
	 * 暂停appender
	 */
	public synchronized void pause() {
		android.util.Log.d(MingxinpianApp.LOG_TAG, "logger is going to pause file appender.");
		// Pausing closes the files but keeps the appenders on the loggers and in the map, so
		// resume() can reopen them. One failure is logged to logcat directly and the loop
		// continues.
		for (String logname : fileAppenderMap.keySet()) {
			AbstractAppender appender = fileAppenderMap.get(logname);
			if (appender != null) {
				try {
					appender.close();
				} catch (IOException e) {
					android.util.Log.e(MingxinpianApp.LOG_TAG, "unable to close file append for:" + logname);
				}
			} else {
				android.util.Log.e(MingxinpianApp.LOG_TAG, "unable to find FileAppender for: " + logname);
			}
		}
	}

	/**
	 * 唤醒appender.
	 */
	public synchronized void resume() {
		android.util.Log.d(MingxinpianApp.LOG_TAG, "logger is going to resume file appender.");
		// Reopens every file appender closed by pause(). A failure is logged and the remaining
		// files are still tried.
		for (String logname : fileAppenderMap.keySet()) {
			AbstractAppender appender = fileAppenderMap.get(logname);
			if (appender != null) {
				try {
					appender.open();
				} catch (IOException e) {
					android.util.Log.e(MingxinpianApp.LOG_TAG, "unable to resume file append for:" + logname);
				}
			} else {
				android.util.Log.e(MingxinpianApp.LOG_TAG, "unable to find FileAppender for: " + logname);
			}
		}
	}

	/**
	 * The instance methods log to the root logger; the static v/d/i/w/e methods go through per-tag
	 * loggers.
	 */
	public void debug(Object message, Throwable t) {
		logger.debug(message, t);
	}

	public void debug(Object message) {
		logger.debug(message);
	}

	public void error(Object message, Throwable t) {
		logger.error(message, t);
	}

	public void error(Object message) {
		logger.error(message);
	}

	public void fatal(Object message, Throwable t) {
		logger.fatal(message, t);
	}

	public void fatal(Object message) {
		logger.fatal(message);
	}

	public void info(Object message, Throwable t) {
		logger.info(message, t);
	}

	public void info(Object message) {
		logger.info(message);
	}

	public void warn(Object message, Throwable t) {
		logger.warn(message, t);
	}

	public void warn(Object message) {
		logger.warn(message);
	}

	/**
	 * Goes to the "perf" logger at debug level, so it is filtered out when the level is above
	 * DEBUG.
	 */
	public void perf(Object message) {
		Log.getLogger(PERF_TAG).debug(message);
	}

	/**
	 * Formats before the level check: perf("load %d ms", 42) builds "load 42 ms" even when debug
	 * is off.
	 */
	public void perf(String format, Object... args) {
		Log.getLogger(PERF_TAG).debug(String.format(format, args));
	}

	public boolean isDebugEnabled() {
		return logger.isDebugEnabled();
	}

	public boolean isInfoEnabled() {
		return logger.isInfoEnabled();
	}

	public boolean isTraceEnabled() {
		return logger.isTraceEnabled();
	}

	/**
	 * Send a VERBOSE log message.
	 * 
	 * @param tag
	 *            Used to identify the source of a log message. It usually
	 *            identifies the class or activity where the log call occurs.
	 * @param msg
	 *            The message you would like logged.
	 */
	public static void v(String tag, String msg) {

		// Verbose maps to trace.
		Log.getLogger(tag).trace(msg);

	}

	/**
	 * Send a VERBOSE log message and log the exception.
	 * 
	 * @param tag
	 *            Used to identify the source of a log message. It usually
	 *            identifies the class or activity where the log call occurs.
	 * @param msg
	 *            The message you would like logged.
	 * @param tr
	 *            An exception to log
	 */
	public static void v(String tag, String msg, Throwable tr) {
		Log.getLogger(tag).trace(msg, tr);
	}

	/**
	 * Send a DEBUG log message.
	 * 
	 * @param tag
	 *            Used to identify the source of a log message. It usually
	 *            identifies the class or activity where the log call occurs.
	 * @param msg
	 *            The message you would like logged.
	 */
	public static void d(String tag, String msg) {
		Log.getLogger(tag).debug(msg);

	}

	/**
	 * Send a DEBUG log message and log the exception.
	 * 
	 * @param tag
	 *            Used to identify the source of a log message. It usually
	 *            identifies the class or activity where the log call occurs.
	 * @param msg
	 *            The message you would like logged.
	 * @param tr
	 *            An exception to log
	 */
	public static void d(String tag, String msg, Throwable tr) {

		Log.getLogger(tag).debug(msg, tr);
	}

	/**
	 * Send an INFO log message.
	 * 
	 * @param tag
	 *            Used to identify the source of a log message. It usually
	 *            identifies the class or activity where the log call occurs.
	 * @param msg
	 *            The message you would like logged.
	 */
	public static void i(String tag, String msg) {

		Log.getLogger(tag).info(msg);

	}

	/**
	 * Send an INFO log message and log the exception.
	 * 
	 * @param tag
	 *            Used to identify the source of a log message. It usually
	 *            identifies the class or activity where the log call occurs.
	 * @param msg
	 *            The message you would like logged.
	 * @param tr
	 *            An exception to log
	 */
	public static void i(String tag, String msg, Throwable tr) {

		Log.getLogger(tag).info(msg, tr);
	}

	/**
	 * Send a WARN log message.
	 * 
	 * @param tag
	 *            Used to identify the source of a log message. It usually
	 *            identifies the class or activity where the log call occurs.
	 * @param msg
	 *            The message you would like logged.
	 */
	public static void w(String tag, String msg) {

		Log.getLogger(tag).warn(msg);

	}

	/**
	 * Send a WARN log message and log the exception.
	 * 
	 * @param tag
	 *            Used to identify the source of a log message. It usually
	 *            identifies the class or activity where the log call occurs.
	 * @param msg
	 *            The message you would like logged.
	 * @param tr
	 *            An exception to log
	 */
	public static void w(String tag, String msg, Throwable tr) {

		Log.getLogger(tag).warn(msg, tr);

	}

	/**
	 * 没搞定！请勿使用！！
	 * 
	 * @param tag
	 * @param level
	 * @return
	 */
	public static boolean isLoggable(String tag, int level) {
		// 在本framework里，microlog实现的是log的filter
		// 但是原生的isLoggable表明的是这条log信息应该被打印；
		// 当然也可以依据过滤信息进行控制filter失败
		// FIXME 逻辑需要完善，这里先抑制住代码，随时待命
		throw new IllegalStateException("not impelmented yet!");
	}

	/**
	 * tr must be non-null. The logged message is tr.getMessage(), which may be null.
	 */
	public static void w(String tag, Throwable tr) {
		Log.getLogger(tag).warn(tr.getMessage(), tr);
	}

	/**
	 * Send an ERROR log message.
	 * 
	 * @param tag
	 *            Used to identify the source of a log message. It usually
	 *            identifies the class or activity where the log call occurs.
	 * @param msg
	 *            The message you would like logged.
	 */
	public static void e(String tag, String msg) {
		Log.getLogger(tag).error(msg);
	}

	/**
	 * Send an ERROR log message and log the exception.
	 * 
	 * @param tag
	 *            Used to identify the source of a log message. It usually
	 *            identifies the class or activity where the log call occurs.
	 * @param msg
	 *            The message you would like logged.
	 * @param tr
	 *            An exception to log
	 */
	public static void e(String tag, String msg, Throwable tr) {
		Log.getLogger(tag).error(msg, tr);
	}

	/**
	 * Handy function to get a loggable stack trace from a Throwable
	 * 
	 * @param tr
	 *            An exception to log
	 */
	public static String getStackTraceString(Throwable tr) {
		return android.util.Log.getStackTraceString(tr);
	}

	/**
	 * Returns the live key set, including the root logger's name.
	 */
	public Set<String> getLogTags() {
		return loggers.keySet();
	}
}
