/*
 * Stand-in for httpclientandroidlib (Apache HttpClient 4 repackaged), written for this project from its
 * callers JacksonPlainHttpManagerProvider and ParserUtil.
 * A multipart/form-data body: the served httpmime MultipartEntity under this package's name
 * (addPart is its own).
 */
package ch.boye.httpclientandroidlib.entity.mime;

public class MultipartEntity extends org.apache.http.entity.mime.MultipartEntity {

	public MultipartEntity() {
		super();
	}
}
