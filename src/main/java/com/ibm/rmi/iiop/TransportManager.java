package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.transport.Transport;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;

/**
 * Owns the ORB's listener and its connections, opened through the Transport plugin.
 */
public class TransportManager {
    private final ORB orb;
    private Transport transport;
    private ServerSocket listener;
    private boolean accepting;
    private final Map clientConnections = new HashMap();
    private final List serverConnections = new ArrayList();
    private int requestsInProgress;
    private final ThreadLocal inRequest = new ThreadLocal();

    public TransportManager(ORB orb) {
        this.orb = orb;
    }

    public void setTransport(Transport transport) {
        this.transport = transport;
    }

    /** Listens on LocalHost:ListenerPort. */
    public synchronized void initTransports() {
        if (listener == null) {
            listen();
        }
    }

    /**
     * The address this ORB's objects are exported at. Starts the listener first (on a free port
     * when no ListenerPort was given) when it is not running.
     */
    public synchronized Profile getServerIIOPProfile() {
        if (listener == null) {
            listen();
        }
        return new Profile(orb.getMaxGIOPMinor(), orb.getLocalHost(), listener.getLocalPort(), null);
    }

    /** Listens on the LocalHost the user gave, or on every address when it was defaulted. */
    private void listen() {
        String host = orb.getUserSpecifiedLocalHost();
        int port = orb.getListenerPort();
        try {
            listener = transport.createServerSocket(host, port);
        } catch (IOException e) {
            throw new COMM_FAILURE("Cannot listen on " + host + ":" + port + ": " + e, 1229128714, CompletionStatus.COMPLETED_NO);
        }
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.trace(8208L, this, "listen", "Listening on " + host + ":" + listener.getLocalPort());
        }
        final ServerSocket socket = listener;
        accepting = true;
        orb.getReaderPool().startReader(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        Socket accepted = socket.accept();
                        Connection c;
                        synchronized (TransportManager.this) {
                            if (socket.isClosed()) {
                                accepted.close();
                                break;
                            }
                            c = new Connection(orb, accepted);
                            serverConnections.add(c);
                        }
                        orb.getReaderPool().startReader(c);
                    }
                } catch (IOException e) {
                    // the listener was closed
                }
                synchronized (TransportManager.this) {
                    accepting = false;
                    TransportManager.this.notifyAll();
                }
            }
        });
    }

    /** Returns the open connection to host:port, connecting first when there is none. */
    public synchronized Connection getConnection(String host, int port) {
        orb.checkState();
        String key = host + ":" + port;
        Connection c = (Connection) clientConnections.get(key);
        if (c == null || c.isClosed()) {
            try {
                Socket socket = transport.createSocket(host, port);
                c = new Connection(orb, socket);
            } catch (IOException e) {
                throw new COMM_FAILURE("Cannot connect to " + key + ": " + e, 1229128715, CompletionStatus.COMPLETED_NO);
            }
            clientConnections.put(key, c);
            orb.getReaderPool().startReader(c);
        }
        return c;
    }

    /** Counts a request read from a connection; shutdown waits until it has ended. */
    synchronized void requestReceived() {
        requestsInProgress++;
    }

    /** Marks this thread as running a request, until requestEnded. */
    void requestStarted() {
        inRequest.set(Boolean.TRUE);
    }

    synchronized void requestEnded() {
        inRequest.remove();
        requestsInProgress--;
        notifyAll();
    }

    /** Whether this thread is running a request of this ORB. */
    public boolean isInRequest() {
        return inRequest.get() != null;
    }

    /** Closes the listener, waits for the requests in progress, then closes every connection. */
    public synchronized void shutdown() {
        try {
            if (listener != null) {
                listener.close();
            }
            while (accepting || requestsInProgress > 0) {
                wait();
            }
        } catch (IOException | InterruptedException e) {
        }
        List all = new ArrayList(clientConnections.values());
        all.addAll(serverConnections);
        for (Iterator it = all.iterator(); it.hasNext();) {
            ((Connection) it.next()).close();
        }
        clientConnections.clear();
        serverConnections.clear();
    }
}
