/*
 * Wraps a TLS socket factory built from the platform default key managers, trust managers and
 * random source, and limits every SSL socket it creates to TLSv1.1 and TLSv1.2. Each createSocket
 * overload builds the socket through the wrapped factory and passes it through applyProtocols,
 * while the cipher suite queries go straight to the wrapped factory.
 */
package cz.valrono.smsticketgate;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class TlsSocketFactory extends SSLSocketFactory {

    private SSLSocketFactory delegate;

    public TlsSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
        SSLContext context = SSLContext.getInstance("TLS");
        // Passing null for key managers, trust managers and the random source makes SSLContext use
        // the platform defaults for each.
        context.init(null, null, null);
        delegate = context.getSocketFactory();
    }

    @Override
    public String[] getDefaultCipherSuites() { return delegate.getDefaultCipherSuites(); }

    @Override
    public String[] getSupportedCipherSuites() { return delegate.getSupportedCipherSuites(); }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException { return applyProtocols(delegate.createSocket(s, host, port, autoClose)); }

    @Override
    public Socket createSocket(String host, int port) throws IOException { return applyProtocols(delegate.createSocket(host, port)); }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException { return applyProtocols(delegate.createSocket(host, port, localHost, localPort)); }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException { return applyProtocols(delegate.createSocket(host, port)); }

    @Override
    public Socket createSocket(InetAddress host, int port, InetAddress localAddress, int localPort) throws IOException { return applyProtocols(delegate.createSocket(host, port, localAddress, localPort)); }

    /**
     * Only SSLSocket instances are changed, and other sockets are returned as they are.
     * setEnabledProtocols throws IllegalArgumentException if the socket does not support a listed
     * protocol, so socket creation fails there.
     */
    private Socket applyProtocols(Socket s) { if (s instanceof SSLSocket) ((SSLSocket) s).setEnabledProtocols(new String[]{"TLSv1.1", "TLSv1.2"}); return s; }
}
