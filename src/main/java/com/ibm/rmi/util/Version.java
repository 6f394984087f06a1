package com.ibm.rmi.util;

import com.ibm.CORBA.ras.ORBRas;

import java.security.AccessController;
import java.security.PrivilegedAction;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INITIALIZE;

/**
 * The Version class provides versioning information for the ORB.
 */
public class Version {
    // official ORB name and official full product name and version
    public static final String PROJECT_NAME = "IBM Java ORB";

    // official build
    public static final String BUILD = "orb142-20060811";

    // Strange hex:hex for portable servers
    public static final String PARTNER_VERSION = Integer.toHexString(Version.getVersionMajor()) + ":"
            + Version.getVersionMinor();

    // Fully qualified class name used in trace output
    private final static String thisClassName = "com.ibm.rmi.util.Version";

    /**
     *   Schematic:
     *   |company| |ORB level| |service level|
     * 
     */
    public static final String FULL = PROJECT_NAME + " build " + BUILD + " (" + "SR6" + ") ";

    // Log-friendly Main Version String
    public static final String MAIN = FULL + " version " + PARTNER_VERSION;

    /** Returns the full version string. */
    public static String asString() {
        return FULL;
    }

    /**
     * Gets the build number for this ORB build.
     * 
     * @return the build number for this build
     */
    public static String getBuildLevel() {
        return BUILD;
    }

    /**
     * Returns the major version number for this ORB.
     */
    public static short getVersionMajor() {
        return PartnerVersionUtil.getORB_MAJOR();
    }

    /**
     * Returns the minor version number for this ORB.
     */
    public static short getVersionMinor() {
        return PartnerVersionUtil.getORB_MINOR();
    }

    // Return base level of JDK
    // Input will be like 1.4.0 or 1.4.1; the part up to the second '.' is returned
    private static String getBaseversion() {
        // Use Priviledge Action to get Security Permission
        String version = (String) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                // Runs under doPrivileged so the lookup is checked against this code's
                // permissions, not the caller's.
                return System.getProperty("java.version");
            }
        });
        // Cuts at the second '.', so "1.4.2" gives indexOf 1, then 3, and returns "1.4". A value
        // with fewer than two dots makes indexOf return -1 and substring throw.
        return version.substring(0, version.indexOf('.', version.indexOf('.') + 1));
    }

    // Cached value of the java.fullversion property
    private static String fullversion = null;

    // Return the java.fullversion property
    private static String getFullversion() {
        // Use Priviledge Action to get Security Permission
        return (String) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                return System.getProperty("java.fullversion");
            }
        });
    }

    /**
     * Trace the Versions (Full and JavaVersion)
     */
    public static void logVersions() {
        // If trace logging is disabled then return quickly
        if (!ORBRas.isTrcLogging)
            return;

        // The property is read once and reused by later calls; it is never read while trace
        // logging is off.
        if (fullversion == null) {
            // Get the version information
            fullversion = getFullversion();
        }

        ORBRas.orbTrcLogger.trace(8208L, thisClassName, "logVersions:118", FULL);
        ORBRas.orbTrcLogger.trace(8208L, thisClassName, "logVersions:122", fullversion);
    }

    /**
     * Checks that the ORB level (1.3.x or 1.4.x) matches the JDK level.
     */
    public static void checkVersions() {
        String s = "";
        String version = Version.getBaseversion();
        final short ORB_MAJOR = Version.getVersionMajor();
        final short ORB_MINOR = Version.getVersionMinor();

        // Parsed outside the try, so a non-numeric base version escapes as NumberFormatException
        // rather than INITIALIZE.
        double V = (Double.valueOf(version)).doubleValue();

        // Both checks use the same ORB level, so at most one can fail; the JRE level is compared
        // as a double, so "1.4" parses to 1.4.
        try {

            // ORB 1.4 or greater requires JRE 1.4 or greater
            if ((!PartnerVersionUtil.isORB14OrGreater(ORB_MAJOR, ORB_MINOR)) && (V >= 1.4)) {
                s = "Cannot use a 1.3.x ORB with a 1.4.x JDK";
                System.err.println(s);
                throw new Exception(s);
            }
            if ((PartnerVersionUtil.isORB14OrGreater(ORB_MAJOR, ORB_MINOR)) && (V < 1.4)) {
                s = "Cannot use a 1.4.x ORB with a 1.3.x JDK";
                System.err.println(s);
                throw new Exception(s);
            }

        } catch (Exception e) {
            // Each mismatch is printed to System.err, traced here, then rethrown as INITIALIZE
            // with COMPLETED_NO so callers get a CORBA system exception.
            ORBRas.orbTrcLogger.exception(4104L, thisClassName, "checkVersions:157", e);

            throw new INITIALIZE(e.toString(), 1229124869, CompletionStatus.COMPLETED_NO);
        }
    }

    /**
     * Prints the ORB version.
     */
    public static void main(String[] args) {
        // -- Prints the version
        System.out.println(MAIN);

    }
}
