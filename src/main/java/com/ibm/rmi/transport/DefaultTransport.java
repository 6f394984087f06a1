/*
 * Makes the TCP sockets that the ORB listens and connects with, reading the queue depth and
 * connect timeout from the ORB when each socket is made. init must run before either create
 * method, because both read the stored ORB.
 */
package com.ibm.rmi.transport;

import com.ibm.CORBA.iiop.ORB;
import com.ibm.CORBA.transport.Transport;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The default TCP transport: server sockets with the ORB's ServerSocketQueueDepth, client
 * sockets with its ConnectTimeout.
 */
public class DefaultTransport implements Transport {
    private ORB orb;

    public void init(ORB orb) {
        this.orb = orb;
    }

    public ServerSocket createServerSocket(String host, int port) throws IOException {
        // A null host makes the socket listen on all local addresses; the queue depth is the
        // backlog of pending connections.
        return new ServerSocket(port, orb.getSocketQueueDepth(), (host == null) ? null : InetAddress.getByName(host));
    }

    public Socket createSocket(String host, int port) throws IOException {
        Socket socket = new Socket();
        // Socket.connect takes the timeout in milliseconds, and 0 waits with no limit.
        socket.connect(new InetSocketAddress(host, port), orb.getConnectTimeout());
        // TCP_NODELAY turns off Nagle's algorithm, so small messages are sent without waiting to
        // be merged.
        socket.setTcpNoDelay(true);
        return socket;
    }
}
