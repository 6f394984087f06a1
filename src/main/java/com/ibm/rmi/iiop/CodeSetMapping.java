package com.ibm.rmi.iiop;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Maps Java encoding names to OSF code set ids and back, for the code sets the ORB uses.
 */
public class CodeSetMapping {

    private static final int ISO_8859_1 = 0x00010001;
    private static final int UTF_8 = 0x05010001;
    private static final int UCS_2 = 0x00010100;
    private static final int UTF_16 = 0x00010109;

    /** Returns the OSF code set id of a Java encoding name or alias, 0 when unknown. */
    public static int mapFromJavaEncoding(String javaEncoding) {
        if (javaEncoding == null) {
            return 0;
        }
        String name = javaEncoding.trim().toUpperCase().replaceAll("[-_]", "");
        if (name.equals("UCS2") || name.equals("ISO10646UCS2")) {
            return UCS_2;
        }
        try {
            name = Charset.forName(javaEncoding.trim()).name().toUpperCase().replaceAll("[-_]", "");
        } catch (IllegalArgumentException e) {
            // not a Java charset name: try the name as given
        }
        if (name.equals("ISO88591")) {
            return ISO_8859_1;
        }
        if (name.equals("UTF8")) {
            return UTF_8;
        }
        if (name.equals("UTF16") || name.equals("UTF16BE") || name.equals("UNICODEBIG")) {
            return UTF_16;
        }
        return 0;
    }

    /** Returns a Java charset name for an OSF code set id, null when unknown. */
    public static String mapToJavaEncoding(int osfCodeSet) {
        switch (osfCodeSet) {
            case ISO_8859_1:
                return "ISO-8859-1";
            case UTF_8:
                return "UTF-8";
            case UCS_2:
                return "UTF-16BE";
            case UTF_16:
                return "UTF-16";
            default:
                return null;
        }
    }

    /** The Java charset of an ORB's native char code set; ISO-8859-1 for other ORBs. */
    public static Charset nativeCharset(org.omg.CORBA.ORB orb) {
        String name = (orb instanceof com.ibm.rmi.corba.ORB)
            ? mapToJavaEncoding(((com.ibm.rmi.corba.ORB) orb).getCharEncoding()) : null;
        return (name != null) ? Charset.forName(name) : StandardCharsets.ISO_8859_1;
    }
}
