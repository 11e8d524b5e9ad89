/*
 * Supplies SSL sockets to the Apache HTTP client, built from the SSLSocketFactory that
 * CertificateHelper returns for this server's unique id. connectSocket handles a direct
 * connection: it binds if asked, connects within the connection timeout, sets the read timeout and
 * then handshakes; the four-argument createSocket layers TLS over a socket that is already
 * connected.
 */
package com.lanmetro.common.library.util;

import android.content.Context;

import com.lanmetro.cerificate.CertificateHelper;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * HTTPS sockets for the Apache HTTP client that accept a NAS certificate the user trusted for this server
 * (checked by CertificateHelper against the server's unique id).
 */
public class QCL_EasySSLSocketFactory implements LayeredSocketFactory {

    private final String mServerUniqueId;

    public QCL_EasySSLSocketFactory(Context context, String serverUniqueId) {
        if (context != null) {
            CertificateHelper.setContext(context.getApplicationContext());
        }
        // A null id is stored as "", so getFactory never passes null to CertificateHelper.
        mServerUniqueId = serverUniqueId == null ? "" : serverUniqueId;
    }

    private SSLSocketFactory getFactory() {
        // Fetched for every socket instead of cached, so each new connection uses what
        // CertificateHelper returns at that moment.
        return CertificateHelper.getSSLSocketFactory(mServerUniqueId, false);
    }

    @Override
    public Socket createSocket() throws IOException {
        return getFactory().createSocket();
    }

    @Override
    public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort, HttpParams params) throws IOException {
        int connTimeout = HttpConnectionParams.getConnectionTimeout(params);
        int soTimeout = HttpConnectionParams.getSoTimeout(params);
        SSLSocket sslsock = (SSLSocket) (sock != null ? sock : createSocket());
        // Binds only when a local address or port is given; a null address with a port binds that
        // port on any local address.
        if (localAddress != null || localPort > 0) {
            sslsock.bind(new InetSocketAddress(localAddress, Math.max(localPort, 0)));
        }
        try {
            sslsock.connect(new InetSocketAddress(host, port), connTimeout);
        } catch (SocketTimeoutException e) {
            // Rethrown as ConnectTimeoutException, the type the Apache client treats as a connect
            // timeout.
            throw new ConnectTimeoutException("Connect to " + host + ":" + port + " timed out");
        }
        sslsock.setSoTimeout(soTimeout);
        // The handshake runs here, so certificate problems fail the connect call and not the first
        // read or write.
        sslsock.startHandshake();
        return sslsock;
    }

    @Override
    public boolean isSecure(Socket socket) throws IllegalArgumentException {
        return true;
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        Socket s = getFactory().createSocket(socket, host, port, autoClose);
        ((SSLSocket) s).startHandshake();
        return s;
    }
}
