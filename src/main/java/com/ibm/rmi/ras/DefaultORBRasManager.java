package com.ibm.rmi.ras;

import com.ibm.CORBA.iiop.ORBRasManager;
import com.ibm.CORBA.iiop.OrbMsgLogger;
import com.ibm.CORBA.iiop.OrbTrcLogger;
import com.ibm.CORBA.ras.ORBRas;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * The RAS manager used when com.ibm.CORBA.RasManager names none (or one that cannot start). Its
 * loggers write one line a record to System.err, or to the file set by setLoggingOutput.
 */
public class DefaultORBRasManager implements ORBRasManager {

    public OrbMsgLogger createOrbMsgLogger(String company, String product, String component, String name) {
        return new MsgLogger();
    }

    public OrbTrcLogger createOrbTrcLogger(String company, String product, String component, String name) {
        return new TrcLogger();
    }

    /** The output of a logger: System.err (as it is at write time) until a file is set. */
    static class Output {
        private PrintStream file = null;

        /** Appends to the named file from now on; a file that cannot be opened keeps the output. */
        public synchronized void setLoggingOutput(String fileName) {
            PrintStream old = file;
            if (fileName == null) {
                file = null;
            } else {
                try {
                    file = new PrintStream(new FileOutputStream(fileName, true), true);
                } catch (IOException e) {
                    System.err.println("Could not open ORB log file " + fileName + ": " + e);
                    return;
                }
            }
            if (old != null) {
                old.close();
            }
        }

        synchronized void println(String line) {
            (file != null ? file : System.err).println(line);
        }
    }

    /** Message logger: its switch is ORBRas.isMsgLogging. */
    static class MsgLogger extends Output implements OrbMsgLogger {
        public void setLogging(boolean enable) {
            ORBRas.isMsgLogging = enable;
        }
    }

    /**
     * Trace logger: its switch is ORBRas.isTrcLogging, which callers test before guarded calls;
     * every record it is given is written.
     */
    static class TrcLogger extends Output implements OrbTrcLogger {
        private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

        public void setLogging(boolean enable) {
            ORBRas.isTrcLogging = enable;
        }

        /** Writes time, thread, class (obj's class, or obj itself when a String), method and text. */
        private void write(Object obj, String method, String text) {
            String className = (obj instanceof String) ? (String) obj
                    : (obj == null ? "null" : obj.getClass().getName());
            println(LocalDateTime.now().format(TIME) + " [" + Thread.currentThread().getName() + "] "
                    + className + " " + method + " " + text);
        }

        public void entry(long type, Object obj, String method) {
            write(obj, method, "Entry");
        }

        public void entry(long type, Object obj, String method, Object parm) {
            write(obj, method, "Entry " + parm);
        }

        public void exit(long type, Object obj, String method) {
            write(obj, method, "Exit");
        }

        public void exit(long type, Object obj, String method, Object result) {
            write(obj, method, "Exit " + result);
        }

        public void trace(long type, Object obj, String method, String text) {
            write(obj, method, text);
        }

        /** "{0}" in the text is replaced by the parameter; without it the parameter is appended. */
        public void trace(long type, Object obj, String method, String text, Object parm) {
            String p = String.valueOf(parm);
            String t = String.valueOf(text);
            write(obj, method, t.indexOf("{0}") >= 0 ? t.replace("{0}", p) : t + " " + p);
        }

        public void exception(long type, Object obj, String method, Throwable t) {
            StringWriter sw = new StringWriter();
            t.printStackTrace(new PrintWriter(sw));
            write(obj, method, "Exception " + sw.toString().trim());
        }
    }
}
