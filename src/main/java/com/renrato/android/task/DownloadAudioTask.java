/*
 * Downloads audio from a URL into the caller's file on a background thread, without a progress
 * dialog. The request asks for the amr format, sends the stored auth token as a cookie and unwraps
 * gzip when the response uses it; any failure is rethrown as a NetworkException, and a failed copy
 * removes the partial file first.
 */
package com.renrato.android.task;

import android.content.Context;
import android.util.Log;

import com.renrato.android.util.ParserUtil;
import com.renrato.android.util.PreferencesUtil;
import com.renrato.android.util.Utils;
import com.renrato.error.BaseException;
import com.renrato.error.NetworkException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class DownloadAudioTask extends BaseTask<Context> {

    private static final String ACCEPT_ENCODING      = "Accept-Encoding";
    private static final String ACCEPT_LANGUAGE      = "Accept-Language";
    private static final String ACCEPT               = "Accept";
    private static final String USER_AGENT           = "User-Agent";
    private static final String CONNECTION           = "Connection";
    private static final String CLOSE                = "close";

    private static final String STATUS_CODE          = "status-code";

    private static final String CLIENT_VERSION_KEY   = "Client-Version";
    private static final String COOKIE               = "Cookie";

    private static final String APPLICATION_JSON     = "application/json";
    private static final String ENABLED              = "enabled";
    private static final String GZIP                 = "gzip";

    /**
     * Used for both the connect and the read timeout, in milliseconds, so 5000 gives five seconds
     * each.
     */
    private static final int    READ_TIMEOUT         = 5000;
    
    private File audioFile;
    /**
     * Public, and changed by onExecute, which appends the format parameter to it.
     */
    public String url;
	public DownloadAudioTask(Context context,String url,File file) {
		super(context);
		this.url=url;
		this.audioFile=file;
	}

	@Override
	protected void onExecute() throws BaseException {
        URL tempUrl;
        HttpURLConnection tempConn = null;

        InputStream tempIn = null;
        BufferedOutputStream tempOut = null;

        try {
        	// Picks & when the URL already has a query, else ?; so a.mp3 becomes a.mp3?format=amr
        	// and a.mp3?id=1 becomes a.mp3?id=1&format=amr.
        	String fuhao="?";
        	if(url.indexOf("?")!=-1){
        		fuhao="&";
        	}
        	url+=fuhao+"format=amr";
            tempUrl = new URL(url);

            Utils.disableConnectionReuseIfNecessary();
            tempConn = (HttpURLConnection) tempUrl.openConnection();

            // Sends the saved auth token as a cookie and asks for JSON, gzip and status-code
            // headers, with the connection closed after the request.
            tempConn.addRequestProperty(COOKIE,     ParserUtil.getCookieValue(PreferencesUtil.getAuthToken()));
            tempConn.addRequestProperty(ACCEPT,     APPLICATION_JSON);
            tempConn.addRequestProperty(ACCEPT_ENCODING, GZIP);
            tempConn.addRequestProperty(STATUS_CODE,ENABLED);

            tempConn.addRequestProperty("Connection", "close");

            tempConn.setConnectTimeout(READ_TIMEOUT);
            tempConn.setReadTimeout(READ_TIMEOUT);

            // HttpURLConnection throws here for error responses (status 400 and up), which the
            // outer catch turns into a NetworkException.
            tempIn = tempConn.getInputStream();
            if (GZIP.equalsIgnoreCase(tempConn.getContentEncoding())) {
                tempIn = new GZIPInputStream(tempIn);
            }
            tempOut = new BufferedOutputStream(new FileOutputStream(audioFile), 8 * 1024);

            // A failed copy deletes the partly written file, so it is not taken for a cached
            // download, and fails the task, so onExecuteOk does not play it.
            try {
                IOUtils.copy(tempIn, tempOut);
            } catch (Exception e) {
              e.printStackTrace();
              IOUtils.closeQuietly(tempOut);
              FileUtils.deleteQuietly(audioFile);
              throw e;
            }
        } catch (Exception e) {
            Log.i("can't get remoge image with url" + url, e.getMessage());
            throw new NetworkException(e);
        } finally {
            // Runs on success and failure alike; closeQuietly ignores nulls and errors, so a
            // stream never opened or already closed does not throw.
            IOUtils.closeQuietly(tempOut);
            IOUtils.closeQuietly(tempIn);

            if(tempConn != null) {
                tempConn.disconnect();
            }
        }
	}
	/**
	 * After success this file holds the downloaded audio; after a failed copy it has been deleted.
	 */
	public File getAudioFile() {
		return audioFile;
	}
}
