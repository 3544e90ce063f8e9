/*
 * Stand-in for httpclientandroidlib (Apache HttpClient 4 repackaged), written for this project from its
 * callers JacksonPlainHttpManagerProvider and ParserUtil.
 * Client parameters; a served org.apache.http.params.HttpParams under this package's name.
 */
package ch.boye.httpclientandroidlib.params;

public interface HttpParams extends org.apache.http.params.HttpParams {
}
