package com.ibm.rmi.ras;

import com.ibm.CORBA.iiop.OrbTrcLogger;
import com.ibm.CORBA.ras.ORBRas;

import java.util.ArrayList;
import java.util.List;

/**
 * The first trace logger of ORBRas. It keeps every record in memory, in order, until the first
 * ORB sets RAS up and replays them onto the real logger with traceTo.
 */
public class BufferedTrcLogger implements OrbTrcLogger {

    private static final int ENTRY = 0;
    private static final int ENTRY_PARM = 1;
    private static final int EXIT = 2;
    private static final int EXIT_RESULT = 3;
    private static final int TRACE = 4;
    private static final int TRACE_PARM = 5;
    private static final int EXCEPTION = 6;

    /** One call kept: its kind and its arguments. */
    private static class Record {
        final int kind;
        final long type;
        final Object obj;
        final String method;
        final Object arg;
        final Object parm;

        Record(int kind, long type, Object obj, String method, Object arg, Object parm) {
            this.kind = kind;
            this.type = type;
            this.obj = obj;
            this.method = method;
            this.arg = arg;
            this.parm = parm;
        }

        void replay(OrbTrcLogger l) {
            switch (kind) {
            case ENTRY:       l.entry(type, obj, method); break;
            case ENTRY_PARM:  l.entry(type, obj, method, arg); break;
            case EXIT:        l.exit(type, obj, method); break;
            case EXIT_RESULT: l.exit(type, obj, method, arg); break;
            case TRACE:       l.trace(type, obj, method, (String) arg); break;
            case TRACE_PARM:  l.trace(type, obj, method, (String) arg, parm); break;
            default:          l.exception(type, obj, method, (Throwable) arg); break;
            }
        }
    }

    private final List records = new ArrayList();

    private synchronized void add(int kind, long type, Object obj, String method, Object arg, Object parm) {
        records.add(new Record(kind, type, obj, method, arg, parm));
    }

    public void entry(long type, Object obj, String method) {
        add(ENTRY, type, obj, method, null, null);
    }

    public void entry(long type, Object obj, String method, Object parm) {
        add(ENTRY_PARM, type, obj, method, parm, null);
    }

    public void exit(long type, Object obj, String method) {
        add(EXIT, type, obj, method, null, null);
    }

    public void exit(long type, Object obj, String method, Object result) {
        add(EXIT_RESULT, type, obj, method, result, null);
    }

    public void trace(long type, Object obj, String method, String text) {
        add(TRACE, type, obj, method, text, null);
    }

    public void trace(long type, Object obj, String method, String text, Object parm) {
        add(TRACE_PARM, type, obj, method, text, parm);
    }

    public void exception(long type, Object obj, String method, Throwable t) {
        add(EXCEPTION, type, obj, method, t, null);
    }

    /** Sets ORBRas.isTrcLogging; the ORB switches it off when it replaces this logger. */
    public void setLogging(boolean enable) {
        ORBRas.isTrcLogging = enable;
    }

    /** The records stay in memory until replayed, so there is no output to set. */
    public void setLoggingOutput(String fileName) {
    }

    /** Replays the kept records, in the order they were written, onto the given logger. */
    public void traceTo(OrbTrcLogger logger) {
        Object[] copy;
        synchronized (this) {
            copy = records.toArray();
        }
        for (int i = 0; i < copy.length; i++) {
            ((Record) copy[i]).replay(logger);
        }
    }

    public synchronized void clear() {
        records.clear();
    }
}
