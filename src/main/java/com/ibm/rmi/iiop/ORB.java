package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.CORBA.iiop.IIOPOutputStream;
import com.ibm.CORBA.iiop.ThreadPool;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.ClientGIOP;

import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.ORBPackage.InvalidName;

/**
 * The IIOP layer of the ORB: CDR stream and GIOP factories, the transport manager, shutdown and
 * destroy.
 */
public abstract class ORB extends com.ibm.rmi.corba.ORB {

    private final TransportManager transportManager = new TransportManager(this);

    public TransportManager getTransportManager() {
        return transportManager;
    }

    public ClientGIOP getClientGIOP() {
        return new ClientGIOP(this);
    }

    public CDRInputStream newInputStream(byte[] data, int size) {
        return new CDRInputStream(this, data, 0, size, false, getMaxGIOPMinor());
    }

    public CDRInputStream newInputStream(byte[] data, int start, int size, int giopVersion) {
        return new CDRInputStream(this, data, start, size, false, giopVersion);
    }

    /**
     * With useParent the data is read in this ORB's byte order; otherwise it is an encapsulation
     * whose first octet gives the byte order.
     */
    public CDRInputStream newInputStream(byte[] data, int size, boolean useParent) {
        return newInputStream(data, 0, useParent, getMaxGIOPMinor(), size);
    }

    public CDRInputStream newInputStream(byte[] data, int start, boolean useParent, int giopMinor, int size) {
        CDRInputStream in = new CDRInputStream(this, data, start, size, false, giopMinor);
        if (!useParent) {
            in.consumeEndian();
        }
        return in;
    }

    public com.ibm.CORBA.iiop.CDROutputStream newOutputStream() {
        return new CDROutputStream(this, getMaxGIOPMinor());
    }

    public com.ibm.CORBA.iiop.CDROutputStream newOutputStream(int major, int minor) {
        return new CDROutputStream(this, minor);
    }

    public IIOPOutputStream newOutputStream(Connection connection) {
        return new IIOPOutputStream(this, connection);
    }

    public ThreadPool getThreadPool() {
        return super.getThreadPool();
    }

    public String getLocalHost() {
        return super.getLocalHost();
    }

    public int getSocketQueueDepth() {
        return super.getSocketQueueDepth();
    }

    public String[] getArguments() {
        return super.getArguments();
    }

    protected void checkState() {
        super.checkState();
    }

    public void register_initial_reference(String identifier, org.omg.CORBA.Object obj) throws InvalidName {
        super.register_initial_reference(identifier, obj);
    }

    /**
     * Stops the ORB: closes the listener, lets the requests in progress send their replies, then
     * closes the connections, cleans up the thread pool and lets run() return. Calls on the ORB
     * then give BAD_INV_ORDER. Without waitForCompletion this runs on a thread of its own; with
     * it, inside a request, it would wait for itself and gives BAD_INV_ORDER.
     */
    public void shutdown(boolean waitForCompletion) {
        checkState();
        if (waitForCompletion && transportManager.isInRequest()) {
            throw new BAD_INV_ORDER("shutdown(true) inside a request", 1330446339, CompletionStatus.COMPLETED_NO);
        }
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.trace(8208L, this, "shutdown", "waitForCompletion=" + waitForCompletion);
        }
        setState(SHUTDOWN);
        Runnable stop = new Runnable() {
            public void run() {
                synchronized (shutdownObj) {
                    transportManager.shutdown();
                    getThreadPool().cleanup();
                    setState(INACTIVE);
                    shutdownObj.notifyAll();
                }
            }
        };
        if (waitForCompletion) {
            stop.run();
        } else {
            new Thread(stop, "ORB shutdown").start();
        }
    }

    /**
     * Shuts the ORB down if needed; afterwards calls on the ORB give OBJECT_NOT_EXIST.
     */
    public void destroy() {
        if (getState() != INACTIVE) {
            shutdown(true);
        }
        setState(DESTROYED);
    }
}
