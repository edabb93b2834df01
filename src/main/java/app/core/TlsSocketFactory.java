/*
 * Wraps another SSLSocketFactory so that every socket it creates has only TLSv1.2 enabled. Each
 * createSocket overload forwards its arguments to the delegate unchanged and passes the result
 * through enableTls; cipher-suite queries are answered by the delegate.
 */
package app.core;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class TlsSocketFactory extends SSLSocketFactory {
    final SSLSocketFactory delegate;
    private static final String[] TLS_V12_ONLY = { "TLSv1.2" };

    public TlsSocketFactory(SSLSocketFactory delegate) {
        this.delegate = delegate;
    }

    /**
     * Replaces the enabled protocol list rather than adding to it, so older protocols are turned
     * off; a socket that is not an SSLSocket is returned untouched.
     */
    private Socket enableTls(Socket socket) {
        if (socket instanceof SSLSocket) {
            ((SSLSocket)socket).setEnabledProtocols(TLS_V12_ONLY);
        }
        return socket;
    }

    @Override
    public Socket createSocket(Socket s, String host, int port,
            boolean autoClose) throws IOException {
        // This overload layers TLS over the existing socket s; autoClose decides whether closing
        // the TLS socket also closes s.
        final Socket result = delegate.createSocket(s, host, port, autoClose);
        return enableTls(result);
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
    public Socket createSocket(String host, int port) throws IOException {
        final Socket result = delegate.createSocket(host, port);
        return enableTls(result);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost,
            int localPort) throws IOException {
        final Socket result = delegate.createSocket(host, port, localHost,localPort);
        return enableTls(result);    
        }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        final Socket result = delegate.createSocket(host, port);
        return enableTls(result); 
    }

    @Override
    public Socket createSocket(InetAddress host, int port,
            InetAddress localAddress, int localPort) throws IOException {
        final Socket result = delegate.createSocket(host, port, localAddress,localPort); 
        return enableTls(result);
    }

}
