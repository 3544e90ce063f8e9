/*
 * Stand-in for httpclientandroidlib (Apache HttpClient 4 repackaged), written for this project from its
 * callers JacksonPlainHttpManagerProvider and ParserUtil.
 * A request that carries a body (POST, PUT), as a retry handler finds it in its HttpContext.
 */
package ch.boye.httpclientandroidlib;

public interface HttpEntityEnclosingRequest extends HttpRequest {
}
