/*
 * Holds a reference as a type id plus at most one IIOP profile, and converts it to and from CDR
 * and the hex string form. Writing emits only that profile, so a received reference that is read
 * and written again loses its other profiles. parse and stringify mirror each other: hex digits
 * around a CDR encapsulation that starts with the byte-order flag.
 */
package com.ibm.rmi;

import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.CORBA.iiop.CDROutputStream;
import com.ibm.CORBA.iiop.Profile;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * An interoperable object reference: a type id and at most one IIOP profile. Other profiles of
 * a received reference are skipped.
 */
public class IOR implements com.ibm.CORBA.iiop.IOR {

    /** The null reference: empty type id, no profile. */
    public static final IOR NULL = new IOR(null, "", null);

    private final org.omg.CORBA.ORB orb;
    private final String typeId;
    private final Profile profile;

    public IOR(org.omg.CORBA.ORB orb, String typeId, Profile profile) {
        this.orb = orb;
        this.typeId = typeId;
        this.profile = profile;
    }

    /** Reads a reference from a CDR stream. */
    public IOR(org.omg.CORBA.ORB orb, InputStream in) {
        this.orb = orb;
        this.typeId = in.read_string();
        Profile found = null;
        int count = in.read_ulong();
        for (int i = 0; i < count; i++) {
            int tag = in.read_ulong();
            // Only the first IIOP profile is parsed; a second IIOP profile is skipped like any
            // other tag.
            if (tag == Profile.TAG_INTERNET_IOP && found == null) {
                found = Profile.read(in);
            } else {
                // A skipped profile is an octet sequence, its length then that many bytes, all
                // consumed so the next tag lines up.
                byte[] skip = new byte[in.read_ulong()];
                in.read_octet_array(skip, 0, skip.length);
            }
        }
        this.profile = found;
    }

    /** Parses the "IOR:" hex form. */
    public static IOR parse(org.omg.CORBA.ORB orb, String str) {
        try {
            // The four-character prefix is dropped; each following pair of hex digits gives one
            // byte, so "IOR:0aff" gives 0x0a and 0xff.
            String hex = str.trim().substring(4);
            byte[] data = new byte[hex.length() / 2];
            for (int i = 0; i < data.length; i++) {
                data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            }
            CDRInputStream in = new CDRInputStream(orb, data, 0, data.length, false, 2);
            // Reads the leading byte-order flag that stringify writes with putEndian.
            in.consumeEndian();
            return new IOR(orb, in);
        } catch (RuntimeException e) {
            throw new BAD_PARAM("Bad stringified IOR: " + e, 1330446345, CompletionStatus.COMPLETED_NO);
        }
    }

    public void write(OutputStream out) {
        out.write_string(typeId);
        if (profile == null) {
            out.write_ulong(0);
        } else {
            out.write_ulong(1);
            out.write_ulong(Profile.TAG_INTERNET_IOP);
            profile.write(out);
        }
    }

    public boolean isNull() {
        // A reference with a type id but no profile is not null.
        return profile == null && typeId.length() == 0;
    }

    public String getTypeId() {
        return typeId;
    }

    public Profile getProfile() {
        return profile;
    }

    public String stringify() {
        return stringify(orb);
    }

    public String stringify(org.omg.CORBA.ORB anOrb) {
        CDROutputStream out = (CDROutputStream) anOrb.create_output_stream();
        out.putEndian();
        write(out);
        byte[] data = out.toByteArray();
        out.releaseBuffer();
        StringBuilder sb = new StringBuilder("IOR:");
        for (byte b : data) {
            // Masking after the shift keeps a negative byte's sign bits out, so -1 (0xff) becomes
            // "ff"; digits come out lowercase.
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }

    public boolean equals(Object o) {
        if (!(o instanceof IOR)) return false;
        IOR other = (IOR) o;
        if (!typeId.equals(other.typeId)) return false;
        if (profile == null || other.profile == null) return profile == other.profile;
        // Only host, port and object key are compared; the profile's minor version is not.
        return profile.getHost().equals(other.profile.getHost()) && profile.getPort() == other.profile.getPort()
            && profile.getObjectKeyObject().equals(other.profile.getObjectKeyObject());
    }

    public int hashCode() {
        // Hashes only the object key when there is a profile, a part equals compares; without a
        // profile, the type id.
        return (profile == null) ? typeId.hashCode() : profile.getObjectKeyObject().hashCode();
    }

    public String toString() {
        return "IOR[" + typeId + ", " + profile + "]";
    }
}
