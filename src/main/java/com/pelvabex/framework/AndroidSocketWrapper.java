package com.pelvabex.framework;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class AndroidSocketWrapper implements SocketWrapper {
	public static final String SSL_PREFIX = "ssl://";
	public static final String SOCK_PREFIX = "sock://";
	Socket socket = null;

	public void connect(String url) throws IOException {		
	    if(url.startsWith(SSL_PREFIX)) {
           String urlWithoutProtocol = url.substring(SSL_PREFIX.length());
           createSocket(urlWithoutProtocol, SSLSocketFactory.getDefault());
	    } else if(url.startsWith(SOCK_PREFIX)) {
           String urlWithoutProtocol = url.substring(SOCK_PREFIX.length());
           createSocket(urlWithoutProtocol, javax.net.SocketFactory.getDefault());
      } else {
           throw new IOException("Invalid url: " + url);
      }
	}

	private void createSocket(String urlWithoutProtocol, javax.net.SocketFactory socketFactory) throws IOException, UnknownHostException {
		// Exactly one colon is allowed: host:443 splits into host and 443, while a missing port or
		// an extra colon is rejected.
		String[] split = urlWithoutProtocol.split(":");
		if(split.length != 2) {
		   throw new IOException("Invalid url: " + urlWithoutProtocol);
		}
		int port = 0;
		try {
			port = Integer.parseInt(split[1]);
		} catch(NumberFormatException nfe) {
			throw new IOException("Invalid port number: " + split[1]);
		}
		socket = socketFactory.createSocket(split[0], port);
		if(socket instanceof SSLSocket) {
			// The handshake stays lazy (first write, under the timeout watchdog) and checks the host.
			SSLParameters params = ((SSLSocket) socket).getSSLParameters();
			params.setEndpointIdentificationAlgorithm("HTTPS");
			((SSLSocket) socket).setSSLParameters(params);
		}
	}

	/**
	 * Does nothing if connect never created a socket.
	 */
	public void close() throws IOException {
		if(socket != null)
		   socket.close();
	}

	public InputStream openInputStream() throws IOException {
		return socket.getInputStream();
	}

	public OutputStream openOutputStream() throws IOException {
		return socket.getOutputStream();
	}


}
