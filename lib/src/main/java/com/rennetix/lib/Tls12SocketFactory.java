/*
 * Wraps another SSLSocketFactory and restricts every socket it creates to TLSv1.2. Each
 * createSocket overload delegates and then passes the result through enableTls12, while the
 * cipher-suite queries go straight to the delegate. Sockets that are not SSLSockets are returned
 * unchanged.
 */
package com.rennetix.lib;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * SSLSocketFactory wrapper that restricts the sockets it creates to the TLSv1.2 protocol.
 *
 */
public class Tls12SocketFactory extends SSLSocketFactory {

	private static final String[] TLS_PROTOCOLS = { "TLSv1.2" };

	final SSLSocketFactory delegate;

	public Tls12SocketFactory(SSLSocketFactory delegate) {

		this.delegate = delegate;
	}

	@Override
	public String[] getDefaultCipherSuites() {

		return delegate.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {

		return delegate.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket(Socket s, String host, int port,
			boolean autoClose) throws IOException {

		return enableTls12(delegate.createSocket(s, host, port, autoClose));
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException,
			UnknownHostException {

		return enableTls12(delegate.createSocket(host, port));
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost,
			int localPort) throws IOException, UnknownHostException {

		return enableTls12(delegate.createSocket(host, port, localHost,
				localPort));
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {

		return enableTls12(delegate.createSocket(host, port));
	}

	@Override
	public Socket createSocket(InetAddress address, int port,
			InetAddress localAddress, int localPort) throws IOException {

		return enableTls12(delegate.createSocket(address, port, localAddress,
				localPort));
	}

	/**
	 * setEnabledProtocols replaces the socket's protocol list, so older TLS versions are disabled
	 * on it.
	 */
	private Socket enableTls12(Socket socket) {
		if (socket instanceof SSLSocket) {
			((SSLSocket) socket).setEnabledProtocols(TLS_PROTOCOLS);
		}
		return socket;
	}
}
