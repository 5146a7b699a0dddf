package com.solmevo.sdk.debug;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * A TLS socket factory that trusts through the given manager. Its sockets have every supported
 * protocol enabled, since TLS 1.1 and 1.2 are off by default below API 21.
 */
public class SelfTLSSocketFactory extends SSLSocketFactory {
    private SSLSocketFactory mFactory;

    /**
     * A null key manager list and a null random source make SSLContext use its defaults, so only
     * the trust decisions come from tm.
     */
    public SelfTLSSocketFactory(X509TrustManager tm) {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{tm}, null);
            mFactory = context.getSocketFactory();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Enables every protocol the socket supports, not only the defaults; a socket that isn't an
     * SSLSocket passes through unchanged. Every createSocket overload goes through here, so no
     * path keeps the narrower default.
     */
    private Socket enableProtocols(Socket socket) {
        if (socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;
            sslSocket.setEnabledProtocols(sslSocket.getSupportedProtocols());
        }
        return socket;
    }

    /**
     * Cipher suites are reported as the wrapped factory has them; only the protocols are widened.
     */
    @Override
    public String[] getDefaultCipherSuites() {
        return mFactory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return mFactory.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return enableProtocols(mFactory.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableProtocols(mFactory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableProtocols(mFactory.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableProtocols(mFactory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableProtocols(mFactory.createSocket(address, port, localAddress, localPort));
    }
}
