package com.renrato.android.log;

import android.os.Environment;

import com.google.code.microlog4android.Level;
import com.google.code.microlog4android.appender.AbstractAppender;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

/**
 * 
 * 将日志信息输出到文件
 * 
 * A relative file name is taken from the root of external storage, as "huiker/.mingxingpian.log".
 * Lines are written only between open() and close(); Log pauses and resumes the appender with
 * them as the storage comes and goes.
 */
public class FoxflyFileAppender extends AbstractAppender {

	private String fileName;

	private boolean append;

	private PrintWriter writer;

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setAppend(boolean append) {
		this.append = append;
	}

	/**
	 * Opens the file, making its folder when missing. Opening an open appender does nothing.
	 */
	@Override
	public synchronized void open() throws IOException {
		if (writer != null) {
			return;
		}
		File file = getFile();
		File parent = file.getParentFile();
		if (parent != null && !parent.exists() && !parent.mkdirs()) {
			throw new IOException("unable to create folder " + parent);
		}
		writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file, append), "UTF-8"));
		super.open();
	}

	@Override
	public synchronized void close() throws IOException {
		super.close();
		if (writer != null) {
			writer.close();
			writer = null;
		}
	}

	/**
	 * Writes one formatted line. Nothing is written while closed or without a formatter.
	 */
	@Override
	public synchronized void doLog(String clientID, String name, long time, Level level,
			Object message, Throwable t) {
		if (logOpen == false || formatter == null || writer == null) {
			return;
		}
		writer.println(formatter.format(clientID, name, time, level, message, t));
		writer.flush();
	}

	private File getFile() {
		File file = new File(fileName);
		if (!file.isAbsolute()) {
			file = new File(Environment.getExternalStorageDirectory(), fileName);
		}
		return file;
	}
}
