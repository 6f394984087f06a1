package com.ibm.CORBA.transport;

import com.ibm.CORBA.iiop.Plugin;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Prerequisite plugin that opens the sockets of the ORB.
 */
public interface Transport extends Plugin {

    /** Opens a listening socket on the host (null for every address) and port (0 for a free port). */
    ServerSocket createServerSocket(String host, int port) throws IOException;

    /** Opens a connection to the host and port. */
    Socket createSocket(String host, int port) throws IOException;
}
