/*
 * Holds one IIOP profile, immutable, and converts it to and from its CDR encapsulation. write
 * builds the body in a separate stream so that its alignment starts at zero, then writes it as a
 * length-prefixed octet sequence. read copies those octets into a new CDRInputStream and takes the
 * byte order from their first octet. withKey keeps the address and replaces the key.
 */
package com.ibm.CORBA.iiop;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * An IIOP profile (TAG_INTERNET_IOP): IIOP version, host, port and object key.
 */
public class Profile {
    public static final int TAG_INTERNET_IOP = 0;

    private final byte minor;
    private final String host;
    private final int port;
    private final ObjectKey key;

    public Profile(byte minor, String host, int port, ObjectKey key) {
        this.minor = minor;
        this.host = host;
        this.port = port;
        this.key = key;
    }

    /** The same address with another object key. */
    public Profile withKey(ObjectKey newKey) {
        return new Profile(minor, host, port, newKey);
    }

    public byte getMinor() {
        return minor;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public ObjectKey getObjectKeyObject() {
        return key;
    }

    /** Writes the profile body as an encapsulation (without the tag). */
    public void write(OutputStream out) {
        CDROutputStream enc = (CDROutputStream) out.orb().create_output_stream();
        enc.putEndian();
        // IIOP major version, written as 1.
        enc.write_octet((byte) 1);
        enc.write_octet(minor);
        enc.write_string(host);
        // Written as a ushort, so only the low 16 bits of the port survive.
        enc.write_ushort((short) port);
        byte[] k = key.getBytes();
        enc.write_ulong(k.length);
        enc.write_octet_array(k, 0, k.length);
        // IIOP 1.0 profiles carry no component list; 1.1 and later carry an empty one.
        if (minor > 0) {
            enc.write_ulong(0);           // no tagged components
        }
        byte[] data = enc.toByteArray();
        // toByteArray has already copied the bytes, so the buffer can go back before they are
        // written.
        enc.releaseBuffer();
        out.write_ulong(data.length);
        out.write_octet_array(data, 0, data.length);
    }

    /** Reads a profile body encapsulation (the tag already read). */
    public static Profile read(InputStream in) {
        int len = in.read_ulong();
        byte[] data = new byte[len];
        in.read_octet_array(data, 0, len);
        // The false byte order is only a placeholder that consumeEndian replaces; minor 2 is
        // passed in.
        CDRInputStream enc = new CDRInputStream(in.orb(), data, 0, len, false, 2);
        enc.consumeEndian();
        // The major version is read and ignored.
        enc.read_octet();
        byte minor = enc.read_octet();
        String host = enc.read_string();
        // The mask restores the unsigned port, so 0xFFFF gives 65535 rather than -1.
        int port = enc.read_ushort() & 0xffff;
        byte[] k = new byte[enc.read_ulong()];
        // Components after the key go unread, which is harmless because the outer stream already
        // moved past the whole encapsulation.
        enc.read_octet_array(k, 0, k.length);
        return new Profile(minor, host, port, new ObjectKey(k));
    }

    public String toString() {
        return "IIOP 1." + minor + " " + host + ":" + port + " " + key;
    }
}
