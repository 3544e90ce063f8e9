/*
 * Wraps a multipart input-stream part so that getContentLength returns a length supplied by the
 * caller instead of one the parent works out. The two constructors without a length leave it at 0
 * until setContentLength is called.
 */
package com.renrato.http;

import java.io.InputStream;

import org.apache.http.entity.mime.content.InputStreamBody;

public class InputStreamKnownSizeBody extends InputStreamBody {
	private long length;
	public InputStreamKnownSizeBody(InputStream in,long length,String mimeType,String filename){
		super(in,mimeType,filename);
		setContentLength(length);
	}
	public InputStreamKnownSizeBody(InputStream in,String mimeType,String filename){
		super(in,mimeType,filename);
	}
	public InputStreamKnownSizeBody(InputStream in,String filename){
		super(in,filename);
	}
	public void setContentLength(long length){
		this.length=length;
	}
	@Override
	public long getContentLength(){
		return length;
	}
}
