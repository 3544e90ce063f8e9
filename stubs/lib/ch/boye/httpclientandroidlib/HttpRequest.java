/*
 * Stand-in for httpclientandroidlib (Apache HttpClient 4 repackaged), written for this project from its
 * callers JacksonPlainHttpManagerProvider and ParserUtil.
 * The request a retry handler finds in its HttpContext under "http.request".
 */
package ch.boye.httpclientandroidlib;

public interface HttpRequest {
}
