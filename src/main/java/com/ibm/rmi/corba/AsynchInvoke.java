package com.ibm.rmi.corba;

/**
 * Runs one dynamic request on its own thread. Constructing it marks the request in flight, so
 * poll_response is false from then until the reply is in.
 */
public class AsynchInvoke implements Runnable {
    private final ORB orb;
    private final RequestImpl request;
    private final boolean notifyORB;

    public AsynchInvoke(ORB orb, RequestImpl request, boolean notifyORB) {
        this.orb = orb;
        this.request = request;
        this.notifyORB = notifyORB;
        request.begin();
    }

    public void run() {
        try {
            request.doInvoke();
        } finally {
            if (notifyORB) {
                orb.notifyResponse();
            }
        }
    }
}
