/*
 * Formats microlog4android entries as the level initial, wall-clock time in GMT+08:00, an optional
 * client id, the thread name, then the delimiter and message, with any throwable's stack trace
 * after a line break.
 */
package com.renrato.android.log;

import com.google.code.microlog4android.Level;
import com.google.code.microlog4android.format.Formatter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class SimpleFormatter implements Formatter {

    public static final String DEFAULT_DELIMITER = "-";
    private String delimiter = DEFAULT_DELIMITER;

    public String getDelimiter() {
        return delimiter;
    }

    public void setDelimeter(String delimiter) {
        this.delimiter = delimiter;
    }

    /**
     * Shared pattern holder; format clones it on every call because SimpleDateFormat keeps mutable
     * state and is not thread-safe.
     */
    private static final SimpleDateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.CHINA);

    static{
        FORMAT.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
    }

    /**
     * 格式化输出
     * @param clientID Client id, appended if not null
     * @param name Not used
     * @param time Not used
     * @param level Message's level
     * @param message Message to trace
     * @param t Assigned throwable. If null, message only is formatted.
     */
    @Override
    public String format(String clientID, String name, long time, Level level, Object message, Throwable t) {
        SimpleDateFormat format = (SimpleDateFormat) FORMAT.clone();
        StringBuilder buffer = new StringBuilder(126);
        if (level != null) {
            // Only the first letter of the level name is written, e.g. WARN gives W.
            buffer.append(level.name().charAt(0));
            buffer.append(' ');
        }
        // Stamps the current time, not the time argument.
        buffer.append(format.format(new Date()));
        buffer.append(' ');
        if (clientID != null) {
            buffer.append(clientID);
            buffer.append(' ');
        }
        buffer.append('[').append(Thread.currentThread().getName()).append(']').append(' ');
        if (message != null) {
            // The delimiter appears only when there is a message to follow it.
            buffer.append(delimiter).append(' ');
            buffer.append(message);
        }
        if (t != null) {
            buffer.append('\n');
            buffer.append("Caused by: ").append(android.util.Log.getStackTraceString(t));
        }
        return buffer.toString();
    }

    @Override
    public String[] getPropertyNames() {
        // No configurable properties are exposed, so null is returned.
        return null;
    }

    @Override
    public void setProperty(String property, String value) {
        // Not used
    }
}
