/*
 * Implements Connection over a plain or TLS socket chosen by the url prefix: connect strips the
 * scheme, parses host and port, and opens the socket, after which the stream getters and close act
 * on it. The TLS factory is cached in static fields shared by all instances.
 */
package app.core;

import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import javax.net.SocketFactory;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class SocketConnection implements Connection {
	
	private static SocketFactory socketFactory;
    private static SocketFactory defaultSslFactory;
	
	Socket socket = null;
	
	public OutputStream openOutputStream() throws IOException {
		return socket.getOutputStream();
	}

	public InputStream openInputStream() throws IOException {
		return socket.getInputStream();
	}

	private void connect(String url, SocketFactory factory) throws IOException {
		String[] host = url.split(":");
		if (host.length != 2)
			throw new IOException("Invalid url: " + url);
		int port = 0;
		try {
			port = Integer.parseInt(host[1]);
		} catch (NumberFormatException e) {
			throw new IOException("Invalid port number: " + host[1]);
		}
		socket = factory.createSocket(host[0], port);		
		if (socket instanceof SSLSocket) {
			// The handshake at the first write checks the host against the certificate.
			SSLParameters params = ((SSLSocket) socket).getSSLParameters();
			params.setEndpointIdentificationAlgorithm("HTTPS");
			((SSLSocket) socket).setSSLParameters(params);
		}
	}

    public static SocketFactory getSslSocketFactory() {
        // The cached factory is rebuilt whenever the default SSL factory changes; on API levels 16
        // to 20 the default is wrapped so that new sockets get TLSv1.2 enabled.
        if(socketFactory == null || SSLSocketFactory.getDefault() != defaultSslFactory) {
            defaultSslFactory = SSLSocketFactory.getDefault();
            if(Build.VERSION.SDK_INT >= 16 && Build.VERSION.SDK_INT < 21) {
                socketFactory = new TlsSocketFactory((SSLSocketFactory)defaultSslFactory);
            } else {
                socketFactory = defaultSslFactory;
            }
        }
        return socketFactory;
    }
	
	public void connect(String url) throws IOException {
		if (url.startsWith("ssl://")) {
			connect(url.substring(6), getSslSocketFactory());
		} else if (url.startsWith("sock://")) {
			connect(url.substring(7), SocketFactory.getDefault());
		} else	
			throw new IOException("Invalid url: " + url);
	}

	public void close() throws IOException {
		if (socket != null)
			socket.close();
	}

}
