/*
 * Starts one ORB with an unloadable RAS manager name, debug output sent to a temporary file, and
 * one hidden property. It then checks stderr and the log for the startup error, the version, trace
 * written earlier, and the masked value. A second ORB, started with trace off, checks what is
 * still written.
 */
package com.ibm.rmi.corba;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.CORBA.iiop.PropertyManager;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.util.Version;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Issue 2, job 4: RAS is set up once per JVM, by the first ORB, so the whole scenario is one test.
 */
public class TraceTest {

    @Test
    public void firstOrbSetsUpRasAndDebugDecidesWhatIsWritten(@TempDir Path dir) throws Exception {
        // Traced before any ORB exists; the check below expects this line to appear in the log
        // file later.
        ORBRas.orbTrcLogger.trace(8208L, "TraceTest", "before", "written before RAS");
        Path log = dir.resolve("orb.log");
        PrintStream err = System.err;
        ByteArrayOutputStream errBuf = new ByteArrayOutputStream();
        // System.err is swapped only around init, which reports the bad RAS manager there, and it
        // is restored in finally even if init throws.
        System.setErr(new PrintStream(errBuf, true));
        com.ibm.CORBA.iiop.ORB orb;
        try {
            orb = TestOrbs.init("com.ibm.CORBA.RasManager", "no.such.RasManager",
                    "com.ibm.CORBA.Debug", "true", "com.ibm.CORBA.Debug.Output", log.toString(),
                    "com.ibm.CORBA.HidePropertyValues", "test.Secret", "test.Secret", "hush");
        } finally {
            System.setErr(err);
        }
        try {
            // Calls readProperties with test.Secret in the first array and a manager that holds no
            // properties and accepts no writes.
            orb.readProperties(new PropertyManager() {
                public String getProperty(String key) {
                    return null;
                }

                public boolean setProperty(String key, String value) {
                    return false;
                }
            }, new String[] {"test.Secret"}, new String[0]);
        } finally {
            orb.destroy();
        }
        assertTrue(errBuf.toString().contains("Could not start RAS Manager no.such.RasManager"));
        String text = Files.readString(log);
        assertTrue(text.contains(Version.FULL));
        assertTrue(text.contains("TraceTest before written before RAS"));
        // The mask has twelve asterisks although hush has four letters, and hush must appear
        // nowhere in the log.
        assertTrue(text.contains("test.Secret=************"));
        assertFalse(text.contains("hush"));

        // Trace off and no Debug: only the unguarded report of the invalid value is written.
        ORBRas.orbTrcLogger.setLogging(false);
        // Only the text after the current size counts, so the first ORB's output is left out of
        // the checks.
        long before = Files.size(log);
        TestOrbs.init("com.ibm.CORBA.LocateRequestTimeout", "x").destroy();
        String after = Files.readString(log).substring((int) before);
        assertTrue(after.contains("com.ibm.CORBA.LocateRequestTimeout=x"));
        assertFalse(after.contains("readProperties"));
    }
}
