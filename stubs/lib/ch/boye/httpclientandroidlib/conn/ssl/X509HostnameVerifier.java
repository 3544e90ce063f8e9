/*
 * Stand-in for httpclientandroidlib (Apache HttpClient 4 repackaged), written for this project from its
 * callers JacksonPlainHttpManagerProvider and ParserUtil.
 * Checks a server's host name against its certificate: the served X509HostnameVerifier under
 * this package's name.
 */
package ch.boye.httpclientandroidlib.conn.ssl;

public interface X509HostnameVerifier extends org.apache.http.conn.ssl.X509HostnameVerifier {
}
