package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ObjectURL;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.rmi.IOR;

import java.io.ByteArrayOutputStream;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.ORBPackage.InvalidName;

/**
 * A corbaloc URL: "corbaloc:iiop:[1.minor@]host[:port][/key]" (an empty protocol means iiop,
 * the first iiop address of a comma-separated list is used, the key is %xx-escaped) or
 * "corbaloc:rir:[/name]" (an initial reference of the resolving ORB, "NameService" by default).
 */
public class Corbaloc implements ObjectURL {
    /** OMG BAD_PARAM minor codes of string_to_object: bad address, bad scheme-specific part, other. */
    static final int BAD_ADDRESS = 1330446344;
    static final int BAD_SCHEME_PART = 1330446345;
    static final int NOT_RESOLVED = 1330446346;

    private boolean rir;
    private String rirName;
    private byte minor = 2;
    private String host;
    private int port = 2809;
    private byte[] key;

    public Corbaloc(String str) {
        this(str, str.length(), "");
    }

    /**
     * Parses str from after its scheme up to end; defaultKey is the key (or rir name) when the
     * URL gives none.
     */
    protected Corbaloc(String str, int end, String defaultKey) {
        String rest = str.substring(str.indexOf(':') + 1, end);
        int slash = rest.indexOf('/');
        String addresses = (slash < 0) ? rest : rest.substring(0, slash);
        String keyString = (slash < 0) ? defaultKey : unescape(rest.substring(slash + 1));
        if (addresses.equalsIgnoreCase("rir:")) {
            rir = true;
            rirName = keyString.length() > 0 ? keyString : "NameService";
            return;
        }
        String[] list = addresses.split(",", -1);
        for (int i = 0; i < list.length && host == null; i++) {
            if (list[i].startsWith(":")) {
                parseAddress(list[i].substring(1));
            } else if (list[i].regionMatches(true, 0, "iiop:", 0, 5)) {
                parseAddress(list[i].substring(5));
            }
        }
        if (host == null) {
            throw new BAD_PARAM("No iiop address in " + str, BAD_ADDRESS, CompletionStatus.COMPLETED_NO);
        }
        key = keyString.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    /** Parses "[1.minor@]host[:port]". */
    private void parseAddress(String address) {
        try {
            int at = address.indexOf('@');
            if (at >= 0) {
                String version = address.substring(0, at);
                if (!version.startsWith("1.")) {
                    throw new NumberFormatException(version);
                }
                minor = Byte.parseByte(version.substring(2));
                if (minor < 0 || minor > 2) {
                    throw new NumberFormatException(version);
                }
                address = address.substring(at + 1);
            }
            int colon = address.lastIndexOf(':');
            if (colon >= 0) {
                port = Integer.parseInt(address.substring(colon + 1));
                if (port < 0 || port > 0xffff) {
                    throw new NumberFormatException(address);
                }
                address = address.substring(0, colon);
            }
        } catch (NumberFormatException e) {
            throw new BAD_PARAM("Bad corbaloc address " + address, BAD_ADDRESS, CompletionStatus.COMPLETED_NO);
        }
        if (address.length() == 0) {
            throw new BAD_PARAM("No host in corbaloc address", BAD_ADDRESS, CompletionStatus.COMPLETED_NO);
        }
        host = address;
    }

    /** Decodes %xx escapes; the result holds one char per octet. */
    static String unescape(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%') {
                int high = (i + 2 < s.length()) ? Character.digit(s.charAt(i + 1), 16) : -1;
                int low = (high >= 0) ? Character.digit(s.charAt(i + 2), 16) : -1;
                if (low < 0) {
                    throw new BAD_PARAM("Bad escape in " + s, BAD_SCHEME_PART, CompletionStatus.COMPLETED_NO);
                }
                out.write(high << 4 | low);
                i += 2;
            } else {
                out.write(c);
            }
        }
        return new String(out.toByteArray(), java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    public boolean isIOR() {
        return false;
    }

    /** A reference to the address and key, or the ORB's initial reference for rir. */
    public org.omg.CORBA.Object resolve(ORB orb) {
        if (rir) {
            try {
                return orb.resolve_initial_references(rirName);
            } catch (InvalidName e) {
                throw new BAD_PARAM("No initial reference " + rirName, NOT_RESOLVED, CompletionStatus.COMPLETED_NO);
            }
        }
        IOR ior = new IOR(orb, "", new Profile(minor, host, port, new ObjectKey(key)));
        return new IorURL(ior, orb).resolve(orb);
    }
}
