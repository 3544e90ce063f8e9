/*
 * Gathers device diagnostics into one upload file, gzips it and hands it to the app's service
 * provider together with a one-line phone description. The constructor chooses external storage or
 * the cache directory, then uses a lock file and the static sending flag to decide whether this
 * instance may run. sendCollectedLog checks isAvailable, raises sending and runs
 * doSendCollectedLog on an AsyncTask. That background path appends logcat output and the app's own
 * log file to the upload file, compresses it and uploads it. Its finally block deletes the upload,
 * lock and gzip files and clears sending, so a later packer can proceed.
 */
package com.renrato.android.log;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.renrato.android.application.MingxinpianApp;
import com.renrato.android.util.WidgetUtil;
import com.renrato.error.BaseException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;

/**
 * 打包日志，或者发送日志的类
 *
 */
public class LogPacker {

	private static final Log log = Log.getInstance();
	
	private Context context;
	
	/**
	 * Marker file whose presence at construction means another send may be running; it is deleted
	 * when a send finishes.
	 */
	private File lockFile;
	
	private File logFile;
	
	private File gzipLogFile;
	
	/**
	 * Set only when initialize freshly creates the upload file; it stays false when the lock
	 * already existed, which keeps isAvailable false.
	 */
	private boolean logFileAvailable;
	
	/**
	 * Records that the lock file already existed when this packer was built.
	 */
	private boolean isLocking;
	
	/**
	 * True while a packer of this process sends. Only then does a lock file on disk mean a send is
	 * running; otherwise it was left by a packer that never sent or by a process that died.
	 */
	private static volatile boolean sending;
	
	/**
	 * The constructor decides availability once; a lock file left on disk blocks every packer
	 * built afterwards until the running send ends.
	 */
	public LogPacker(Context context){
		this.context = context;
		this.initialize();
	}
	
	/**
	 * 初始化
	 */
	private void initialize(){
		
		MingxinpianApp application = MingxinpianApp.getInstance();
		boolean sdcardReady = application.isExternalStorageWriteable();
		log.debug("sdcard state is ready or not ? " + sdcardReady);
		
		if( sdcardReady ){
			// All three files share one directory, so listFiles can find them by their common name
			// prefix.
			this.logFile = new File(application.getExternalStorageDirectory(),".laijiaoliu.log.upload");
			this.lockFile = new File(application.getExternalStorageDirectory(),".laijiaoliu.log.upload.lock");
			this.gzipLogFile = new File(application.getExternalStorageDirectory(),".laijiaoliu.log.upload.gz");
		}else{
			this.logFile = new File(application.getCacheDir(),".laijiaoliu.log.upload");
			this.lockFile = new File(application.getCacheDir(),".laijiaoliu.log.upload.lock");
			this.gzipLogFile = new File(application.getCacheDir(),".laijiaoliu.log.upload.gz");
		}
		
		// With no send running in this process, any lock file on disk is stale, so it is removed
		// before the existence check below.
		if( ! sending )
			this.lockFile.delete();
		if( ! this.lockFile.exists() ){
			try {
				this.lockFile.createNewFile();
				this.isLocking = false;
			} catch (IOException e) {
				log.error("can't create log lock file:" + this.lockFile.getAbsolutePath() , e);
				this.isLocking = false;
			}
			
			// 上一次发送的手机日志
			if( this.logFile.exists() )
				this.logFile.delete();
			
			// The upload file was deleted just above, so this creates an empty file that the later
			// appends start from.
			if( ! this.logFile.exists()){
				try {
					this.logFile.createNewFile();
					this.logFileAvailable = true;
				} catch (IOException e) {
					log.error("can't create log file to be upload:" + this.logFile.getAbsolutePath() , e);
					this.logFileAvailable = false;
				}
			}
			
		}else{
			log.warn("可能有上一次的日志发送正在进行，请等待上次的完成，或者强制的发送日志");
			// logFileAvailable is left false here, so isAvailable returns false for this packer.
			this.isLocking = true;
		}
	}

	/**
	 * 是否可用
	 */
	public boolean isAvailable(){
		return this.logFileAvailable && ! this.isLocking() && ! sending;
	}
	
	public boolean isLocking(){
		// Counts as locked only while the upload file still exists; once a send deletes it, a
		// packer built during that send stops reporting a lock.
		return this.isLocking && this.logFile.exists();
	}
	
	/**
	 * 收集崩溃的日志
	 * @return boolean true 表示收集崩溃日志成功， false，表示收集崩溃日志失败
	 */
	protected boolean collectCrashLog(){

		log.debug("ready to collect crash log with shell");
		
		// 收集日志
		ArrayList<String> commands = new ArrayList<String>();

		// logcat -d dumps the current buffer and exits, so reading its output to the end
		// terminates; *:s silences every tag before the later filters re-enable runtime errors,
		// System.err warnings and each app tag at WARN.
		commands.add("logcat");
		commands.add("-v");
		commands.add("time");
		commands.add("-d");
		commands.add("time");
		commands.add("*:s");
		commands.add("AndroidRuntime:E");
		
		// 错误堆栈输出的地方
		commands.add("System.err:W");
		
		// 应用的日志标签，WARN 级别以上的Log
		for( String tag : log.getLogTags() )
			commands.add(tag + ":W");
		
		boolean result = false;
		
		// Null when exec threw, which leaves result false.
		Process process = this.executeCommands(commands);
		
		if( process == null ){
			log.debug("无法执行收集crash的语句，可能是环境有问题");
		}else{
			InputStream logInputStream = process.getInputStream();
			// Reads until the process closes its standard output.
			result = this.appendLogs( logInputStream );
			log.debug("搜集crash 日志后，日志文件大小为:" + this.logFile.length());
		}
		
		return result;
		
	}

	/**
	 * 将日志流，写入到日志文件
	 */
	protected boolean appendLogs(InputStream logStream){
		
		FileOutputStream fos = null;
		try {
			
			// Opened in append mode, so crash output and the app log end up in one file in call
			// order.
			fos = new FileOutputStream(this.logFile, true);
			IOUtils.copy(logStream, fos);
			return true;
			
		} catch (FileNotFoundException e) {
			
			log.error("无法找到日志文件，这种情况不应该发生，日志文件地址:" + this.logFile.getAbsolutePath(), e);
			return false;
			
		}catch(IOException e){
			
			log.error("无法附加日志流的内容到目标日志文件中去:" + this.logFile.getAbsolutePath(), e);
			return false;
			
		}finally{
			
			// Both streams are closed here, so callers hand ownership of logStream to this method.
			IOUtils.closeQuietly(fos);
			IOUtils.closeQuietly(logStream);
			
		}
		
	}
	
	/**
	 * 将应用程序日志收集起来
	 */
	protected boolean collectFileLog(){
		
		log.debug("ready to collect file log with shell");

		boolean result = false;
		
		// Existence is checked before opening, so the FileNotFoundException branch below covers
		// only a file removed in between.
		File sdcardLogFile = MingxinpianApp.getComponentManager().getSdCardLogFile();
		
		if( sdcardLogFile == null )
			log.warn("we can't collect file log, which is not initialized." );
		else if( !sdcardLogFile.exists() )
			log.warn("we can't collect file log, which is not exists :" + sdcardLogFile.getAbsolutePath() );
		else{
			
			InputStream logInputStream = null;
			try {
				
				logInputStream = new FileInputStream(sdcardLogFile);
				
			} catch (FileNotFoundException e) {
				
				log.error("log file is not exists, this should not happen.", e);
				
			}
			
			// 收集日志
			result = this.appendLogs( logInputStream );
			log.debug("搜集file log 日志后，日志文件大小为:" + this.logFile.length());

			
		}

		return result;
	}
	
	/**
	 * 执行命令
	 */
	private Process executeCommands(List<String> commands){
		Process process = null;
		try {
			
			log.debug("ready to run linux commands: " + commands.toString());
			// exec takes the array directly without a shell, so each list entry reaches logcat as
			// one argument.
			process = Runtime.getRuntime().exec(commands.toArray(new String[0]));
			
		} catch (IOException e) {
			
			log.error("Can not run commands : " + commands.toString(), e);
			
		}
		
		return process;
	}
	
	/**
	 * 发送收集的日志
	 */
	public void sendCollectedLog(){
		
		if( ! this.isAvailable() ){
			WidgetUtil.ToastMessage(this.context, "发送日志条件不成熟, 请确定当前的sdcard是可用的 或者 上一次的日志发送还没有完成");
		}else{
			// Raised on the calling thread before the task starts, so a packer constructed
			// meanwhile keeps the lock file and reports itself unavailable.
			sending = true;
			AsyncTask<Void, Void, Boolean> asyncTask = new AsyncTask<Void,Void,Boolean>(){
				@Override
				protected Boolean doInBackground(Void... params) {
					boolean result = doSendCollectedLog();
					return result;
				}
				@Override
				protected void onPostExecute(Boolean result) {
					super.onPostExecute(result);
				}
			};
			asyncTask.execute();
		}
		
	}

	/**
	 * 压缩日志文件
	 */
	protected void compressCollectedLogFile() throws IOException{
		
		FileInputStream fis = null;
		FileOutputStream fos = null;
		GZIPOutputStream out = null;
		try {
			fis = new FileInputStream(this.logFile);
			// Overwrites any earlier archive; each send rebuilds it from the whole upload file.
			fos = new FileOutputStream(gzipLogFile);
			out = new GZIPOutputStream(fos);
			IOUtils.copy(fis, out);
		} finally {
			// The gzip stream is closed first so its trailer is written through fos before fos
			// closes.
			IOUtils.closeQuietly(out);
			IOUtils.closeQuietly(fos);
			IOUtils.closeQuietly(fis);
		}
	}

	private void listFiles(){
		
		// Directory listing is skipped entirely unless debug logging is on.
		if( log.isDebugEnabled() ){
			File[] filenames = logFile.getParentFile().listFiles(new FilenameFilter(){
				@Override
				public boolean accept(File dir, String filename) {
					return filename.startsWith(".laijiaoliu.log");
				}
			});
			if( filenames != null ){
				for( File file : filenames ){
					log.debug(String.format("log file path: %s include filename: %s, size: %d", 
							logFile.getAbsolutePath(), file.getName(), file.length()));
				}
			}
		}
	}
	
	/**
	 * 发送收集的日志
	 */
	protected boolean doSendCollectedLog(){
		
		try{
			
			boolean result = false;
			boolean crashLogCollected = this.collectCrashLog();
			boolean fileLogCollected = this.collectFileLog();
			Log.d("999", "fileLogCollected = "+fileLogCollected);
			// Upload proceeds if either source added data; for example, if logcat cannot run but
			// the app log is appended, the upload still happens.
			if( crashLogCollected || fileLogCollected ){
				
				try{
					
					this.compressCollectedLogFile();
					this.listFiles();
					
					log.debug("ready to send log file to remote server, gziped log file size:" + this.gzipLogFile.length());
					// A BaseException from the upload, or an IO failure while compressing, is
					// caught below and turns into a false result.
					MingxinpianApp.getServiceProvider().collectLog(gzipLogFile, this.collectPhoneInfo());
					
				}catch(BaseException be ){
	 
					log.error("无法通过API 上传日志文件:" + this.logFile.getAbsolutePath(), be);
					return result;
					
				}catch(FileNotFoundException fe){
					
					log.error("准备发送的日志文件不存在， 这个不应该在这里发生!!!", fe);
					return result;
					
				}catch(IOException ioe){
					
					log.error("尝试压缩，并且传输日志文件时，出现IO异常", ioe);
					return result;
					
				}	
			}else{
				return result;
			}
			
		}finally{
		
			// Runs on every exit path, including failures, so the next packer finds no lock and
			// sending is cleared; collected logs are discarded even when the upload failed.
			this.logFile.delete();
			this.lockFile.delete();
			this.gzipLogFile.delete();
			sending = false;
			
			log.debug("删除已经发送的日志文件 以及 锁文件");
			this.listFiles();
		}
		
		// Reached only when compression and the upload call returned without throwing.
		return true;
	}
	
	/**
	 * 收集手机信息
	 */
	private String collectPhoneInfo(){
		
		// Produces brand, model and OS release, e.g. "Carrier:X - Model:Y - Firmware:Z", sent
		// alongside the archive.
		String info = String.format("Carrier:%s - Model:%s - Firmware:%s", 
				Build.BRAND, Build.MODEL, android.os.Build.VERSION.RELEASE );
		
		return info;
	}

}
