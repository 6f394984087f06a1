/*
 * Tests how the ORB starts and ends. It covers printing the version, merging settings from a
 * user-home file, system properties, init properties, and arguments, and mapping old key names. It
 * also covers routing property reads and writes through managers, starting from an applet, and the
 * order of run, shutdown and destroy. Tests that change System.out, System.err, user.home or other
 * system properties put them back in finally blocks.
 */
package com.ibm.rmi.corba;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import com.ibm.CORBA.iiop.PropertyManager;
import com.ibm.rmi.util.PartnerVersionUtil;
import com.ibm.rmi.util.SourcedProperties;
import com.ibm.rmi.util.Version;

import java.applet.Applet;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.OBJECT_NOT_EXIST;

/** Issue 2, jobs 1, 2, 3 and 5: version, start and settings, applet start, lifecycle. */
public class OrbStartTest {

    @Test
    public void versionIsPrintedAndMatchesTheJdk() {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Captures what Version.main prints, then restores the real stream even if main throws.
        System.setOut(new PrintStream(buf, true));
        try {
            Version.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertTrue(buf.toString().contains(Version.MAIN));
        // The printed text ends with the ORB major and minor numbers that PartnerVersionUtil
        // reports.
        assertTrue(Version.MAIN.endsWith(" version " + PartnerVersionUtil.getORB_MAJOR() + ":" + PartnerVersionUtil.getORB_MINOR()));
        // Expected to pass without throwing.
        Version.checkVersions();
    }

    @Test
    public void laterSourcesWinAndValuesAreParsed(@TempDir Path home) throws Exception {
        // Placed in the temporary user.home, this file supplies MinimumSize 3 and MaximumSize 4.
        Files.writeString(home.resolve("orb.properties"),
                "com.ibm.CORBA.ThreadPool.MinimumSize=3\ncom.ibm.CORBA.ThreadPool.MaximumSize=4\n");
        String userHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        // Precedence is shown by overrides. The system property's 9 beats the file's 4, and the
        // init property's 60 beats the system property's 50.
        System.setProperty("com.ibm.CORBA.ThreadPool.MaximumSize", "9");
        System.setProperty("com.ibm.CORBA.MaxOpenConnections", "50");
        PrintStream err = System.err;
        ByteArrayOutputStream errBuf = new ByteArrayOutputStream();
        // Captures standard error to check that the unparsable LocateRequestTimeout is reported.
        System.setErr(new PrintStream(errBuf, true));
        com.ibm.CORBA.iiop.ORB orb;
        try {
            orb = TestOrbs.init(new String[] {"-ORBInitialPort", "1234"},
                    "com.ibm.CORBA.MaxOpenConnections", "60", "com.ibm.CORBA.MinOpenConnections", "20",
                    "com.ibm.CORBA.FragmentSize", "100", "com.ibm.CORBA.LargeDataBufferSize", "4096",
                    "com.ibm.CORBA.RequestTimeout", "30", "com.ibm.CORBA.LocateRequestTimeout", "x",
                    "com.ibm.CORBA.MaxGIOPMinor", "9");
        } finally {
            System.setErr(err);
            System.setProperty("user.home", userHome);
            System.clearProperty("com.ibm.CORBA.ThreadPool.MaximumSize");
            System.clearProperty("com.ibm.CORBA.MaxOpenConnections");
        }
        try {
            assertEquals(ORB.INITIALIZED, orb.getState());
            // The properties record where each value came from; the file source string starts with
            // "File: " and the file's directory.
            SourcedProperties props = (SourcedProperties) orb.orbPropMgr.getProperties();
            assertEquals(3, orb.getThreadPoolMinSize());
            assertTrue(props.getSource("com.ibm.CORBA.ThreadPool.MinimumSize").startsWith("File: " + home));
            assertEquals(9, orb.getThreadPoolMaxSize());
            assertEquals(60, orb.getHighWaterMark());
            assertEquals(20, orb.getLowWaterMark());
            assertEquals(1234, orb.getORBInitialPort());
            // -ORBInitialPort is stored under the BootstrapPort key, with "Command line args" as
            // its source.
            assertEquals("Command line args", props.getSource("com.ibm.CORBA.BootstrapPort"));
            // The requested 100 is expected back as 96, not as given.
            assertEquals(96, orb.getFragmentSize());
            assertNotNull(orb.getBufferPool());
            assertNotNull(orb.getLargeDataBufferPool());
            // The setting of 30 is reported as 30000, in milliseconds.
            assertEquals(30000, orb.getRequestTimeout());
            // invalid values keep their defaults; the unparsable one is always reported
            assertEquals(0, orb.getLocateRequestTimeout());
            assertTrue(errBuf.toString().contains("com.ibm.CORBA.LocateRequestTimeout=x"));
            assertEquals(2, orb.getMaxGIOPMinor());
        } finally {
            orb.destroy();
        }
    }

    @Test
    public void deprecatedNamesAreMappedAndUnsetHostsDefault() throws Exception {
        // A free port keeps the listener from colliding with other sockets.
        int port = TestOrbs.freePort();
        Properties props = new Properties();
        // Makes the standard org.omg.CORBA.ORB.init create this ORB class.
        props.setProperty("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        props.setProperty("org.omg.CORBA.ORBInitialHost", "127.0.0.1");
        props.setProperty("org.omg.CORBA.ORBInitialPort", "1235");
        // The OMG and com.sun keys are expected under the com.ibm names checked below:
        // InitialReferencesURL, LocalHost and ListenerPort.
        props.setProperty("org.omg.CORBA.ORBInitialServices", "http://127.0.0.1:1/refs");
        props.setProperty("com.sun.CORBA.ORBServerHost", "127.0.0.1");
        props.setProperty("com.sun.CORBA.ORBServerPort", String.valueOf(port));
        props.setProperty("com.ibm.CORBA.sendCodeSetContext", "true");
        com.ibm.CORBA.iiop.ORB orb = (com.ibm.CORBA.iiop.ORB) org.omg.CORBA.ORB.init(new String[0], props);
        try {
            assertEquals("127.0.0.1", orb.getORBInitialHost());
            assertEquals(1235, orb.getORBInitialPort());
            assertEquals("http://127.0.0.1:1/refs", orb.getProperty("com.ibm.CORBA.InitialReferencesURL"));
            assertEquals("127.0.0.1", orb.getUserSpecifiedLocalHost());
            assertEquals(String.valueOf(port), orb.getProperty("com.ibm.CORBA.ListenerPort"));
            assertTrue(orb.alwaysSendConnectionContexts());
        } finally {
            orb.destroy();
        }

        // A second ORB with no host or port settings shows the defaults.
        props = new Properties();
        props.setProperty("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        orb = (com.ibm.CORBA.iiop.ORB) org.omg.CORBA.ORB.init(new String[0], props);
        try {
            String local = InetAddress.getLocalHost().getHostAddress();
            assertEquals(local, orb.getORBInitialHost());
            // With no port given, the bootstrap port defaults to 2809, and both host settings
            // default to the local address.
            assertEquals("2809", orb.getProperty("com.ibm.CORBA.BootstrapPort"));
            assertEquals(local, orb.getProperty("com.ibm.CORBA.LocalHost"));
            assertNull(orb.getUserSpecifiedLocalHost());
            assertFalse(orb.alwaysSendConnectionContexts());
        } finally {
            orb.destroy();
        }
    }

    @Test
    public void propertiesGoThroughTheirManagers() {
        // The ORB starts with test.Secret set to s1.
        com.ibm.CORBA.iiop.ORB orb = TestOrbs.init("test.Secret", "s1");
        try {
            // A manager that answers s2 for every key and accepts no writes.
            PropertyManager other = new PropertyManager() {
                public String getProperty(String key) {
                    return "s2";
                }

                public boolean setProperty(String key, String value) {
                    return false;
                }
            };
            // Asking readProperties for the ListenerPort key is refused with BAD_PARAM.
            assertThrows(BAD_PARAM.class, () -> orb.readProperties(other,
                    new String[] {"com.ibm.CORBA.ListenerPort"}, new String[0]));
            // The returned Properties hold the ORB's s1, but afterwards orb.getProperty answers s2
            // from the other manager.
            assertEquals("s1", orb.readProperties(other, new String[] {"test.Secret"}, new String[0])
                    .getProperty("test.Secret"));
            assertEquals("s2", orb.getProperty("test.Secret"));

            // A known key is stored and read back; an unknown one is refused and stays unset.
            assertTrue(orb.setProperty("com.ibm.CORBA.Debug.Output", "out.txt"));
            assertEquals("out.txt", orb.getProperty("com.ibm.CORBA.Debug.Output"));
            assertFalse(orb.setProperty("no.such.Key", "v"));
            assertNull(orb.getProperty("no.such.Key"));
        } finally {
            orb.destroy();
        }
    }

    @Test
    public void appletParametersAndDocumentBaseAreUsed() throws Exception {
        Applet applet = mock(Applet.class);
        when(applet.getCodeBase()).thenReturn(new URL("http://localhost:8080/app/"));
        when(applet.getDocumentBase()).thenReturn(new URL("http://localhost:8080/app/page.html"));
        when(applet.getParameter("com.ibm.CORBA.InitialReferencesURL")).thenReturn("refs/init.txt");
        // The applet parameter 6 is expected to win over the property 5.
        when(applet.getParameter("com.ibm.CORBA.ThreadPool.MaximumSize")).thenReturn("6");
        Properties props = new Properties();
        props.setProperty("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        props.setProperty("com.ibm.CORBA.LocalHost", "127.0.0.1");
        props.setProperty("com.ibm.CORBA.ThreadPool.MaximumSize", "5");
        com.ibm.CORBA.iiop.ORB orb = (com.ibm.CORBA.iiop.ORB) org.omg.CORBA.ORB.init(applet, props);
        try {
            assertEquals(ORB.INITIALIZED, orb.getState());
            assertEquals("http://localhost:8080/app/refs/init.txt",
                    orb.getProperty("com.ibm.CORBA.InitialReferencesURL"));
            assertEquals(6, orb.getThreadPoolMaxSize());
            // The initial host comes from the applet's URL host, "localhost", rather than from the
            // LocalHost property.
            assertEquals("localhost", orb.getORBInitialHost());
        } finally {
            orb.destroy();
        }
    }

    @Test
    public void callsFollowTheLifecycle() throws Exception {
        // An ORB that was never initialized rejects calls with BAD_INV_ORDER.
        assertThrows(BAD_INV_ORDER.class, () -> new com.ibm.CORBA.iiop.ORB().create_any());

        com.ibm.CORBA.iiop.ORB orb = TestOrbs.init();
        Thread runner = new Thread(orb::run);
        runner.start();
        // Polls for up to about 5 seconds (500 tries of 10 ms) until run is blocked waiting.
        for (int i = 0; i < 500 && runner.getState() != Thread.State.WAITING; i++) {
            Thread.sleep(10);
        }
        assertTrue(runner.isAlive());
        // Waits for completion; run must then return within the 5 second join.
        orb.shutdown(true);
        runner.join(5000);
        assertFalse(runner.isAlive());

        // After shutdown, calls raise BAD_INV_ORDER; after destroy, they raise OBJECT_NOT_EXIST.
        assertThrows(BAD_INV_ORDER.class, orb::create_any);
        assertNull(orb.getWLMPlugin());
        orb.destroy();
        assertThrows(OBJECT_NOT_EXIST.class, orb::create_any);
    }
}
