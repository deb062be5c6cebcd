/*
 * Wraps another SSLSocketFactory so that each SSL socket it returns has only TLS 1.2 enabled;
 * ApiClientFactory installs it on Android releases from JELLY_BEAN up to but not including
 * LOLLIPOP_MR1. Every createSocket overload passes its arguments to the delegate unchanged and
 * then runs the result through enableTls12, while cipher suite queries go straight to the
 * delegate.
 */
package com.renretia.smartbuddy.service;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Custom SSLSocketFactory that ensures TLS 1.2 is enabled
 */
public class Tls12SocketFactory extends SSLSocketFactory {
    /**
     * setEnabledProtocols replaces the socket's whole protocol list, so applying this one-entry
     * array turns off TLS 1.0 and 1.1 rather than adding TLS 1.2 to them.
     */
    private static final String[] TLS_PROTOCOLS = { "TLSv1.2" };

    final SSLSocketFactory delegate;

    public Tls12SocketFactory(SSLSocketFactory base) {
        this.delegate = base;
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
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return enableTls12(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTls12(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws
            IOException {
        return enableTls12(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTls12(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress host, int port, InetAddress localAddress, int localPort)
            throws IOException {
        return enableTls12(delegate.createSocket(host, port, localAddress, localPort));
    }

    /**
     * Sockets that are not SSLSocket come back unchanged; on a platform without TLSv1.2,
     * setEnabledProtocols throws IllegalArgumentException.
     */
    private Socket enableTls12(Socket socket) {
        if (socket instanceof SSLSocket) {
            ((SSLSocket) socket).setEnabledProtocols(TLS_PROTOCOLS);
        }
        return socket;
    }
}
