/*
 * Stand-in for httpclientandroidlib (Apache HttpClient 4 repackaged), written for this project from its
 * callers JacksonPlainHttpManagerProvider and ParserUtil.
 * TLS sockets for the "https" scheme, made by the given SSLContext and checked with the given host
 * name verifier. It is a socket factory of the served httpclient 4.0 (LayeredSocketFactory);
 * the served SSLSocketFactory is not extended because httpclient 4.0.3 and Android's copy of it
 * (which wins under Robolectric) offer different constructors.
 */
package ch.boye.httpclientandroidlib.conn.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class SSLSocketFactory implements LayeredSocketFactory {

	public static final X509HostnameVerifier BROWSER_COMPATIBLE_HOSTNAME_VERIFIER = new BrowserCompatVerifier();

	private final javax.net.ssl.SSLSocketFactory socketFactory;

	private final X509HostnameVerifier hostnameVerifier;

	public SSLSocketFactory(SSLContext sslContext, X509HostnameVerifier hostnameVerifier) {
		this.socketFactory = sslContext.getSocketFactory();
		this.hostnameVerifier = hostnameVerifier;
	}

	@Override
	public Socket createSocket() throws IOException {
		return socketFactory.createSocket();
	}

	@Override
	public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress,
			int localPort, HttpParams params) throws IOException {
		SSLSocket sslsock = (SSLSocket) (sock != null ? sock : createSocket());
		if (localAddress != null || localPort > 0) {
			sslsock.bind(new InetSocketAddress(localAddress, localPort < 0 ? 0 : localPort));
		}
		sslsock.connect(new InetSocketAddress(host, port), HttpConnectionParams.getConnectionTimeout(params));
		sslsock.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
		verify(host, sslsock);
		return sslsock;
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
			throws IOException {
		SSLSocket sslsock = (SSLSocket) socketFactory.createSocket(socket, host, port, autoClose);
		verify(host, sslsock);
		return sslsock;
	}

	@Override
	public boolean isSecure(Socket sock) {
		return sock instanceof SSLSocket;
	}

	private void verify(String host, SSLSocket sslsock) throws IOException {
		if (hostnameVerifier != null) {
			try {
				hostnameVerifier.verify(host, sslsock);
			} catch (IOException e) {
				sslsock.close();
				throw e;
			}
		}
	}

	/**
	 * The served browser-compatible host name rules, as this package's verifier type.
	 */
	private static class BrowserCompatVerifier extends org.apache.http.conn.ssl.BrowserCompatHostnameVerifier
			implements X509HostnameVerifier {
	}
}
