/*
 * Decodes CDR values from the size bytes of an array that begin at start. Each primitive read goes
 * through need, which pads index to the value's alignment counted from start and throws MARSHAL
 * when too few bytes remain. Multi-byte values then go through get, which assembles them in the
 * current byte order. Narrow strings use the ORB's native charset, looked up once, and wchar and
 * wstring switch format on giopMinor. Object references, TypeCodes and Anys are decoded by IOR,
 * TypeCodeImpl and AnyImpl reading from this same stream, and consumeEndian lets an encapsulation
 * reader switch byte order after construction.
 */
package com.ibm.CORBA.iiop;

import com.ibm.rmi.IOR;
import com.ibm.rmi.corba.AnyImpl;
import com.ibm.rmi.corba.TypeCodeImpl;
import com.ibm.rmi.iiop.CodeSetMapping;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.omg.CORBA.Any;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.Principal;
import org.omg.CORBA.TypeCode;

/**
 * CDR input stream over a byte array, in either byte order. Positions and alignment are
 * relative to start. Reading past the end gives MARSHAL.
 */
public class CDRInputStream extends org.omg.CORBA_2_3.portable.InputStream {

    protected org.omg.CORBA.ORB orb;
    protected byte[] buf;
    /**
     * Alignment is measured from here, so a stream over a slice aligns as if the slice began at
     * offset 0.
     */
    protected int start;
    protected int index;
    /**
     * Exclusive limit, start + size; need refuses any read that would pass it.
     */
    protected int end;
    protected boolean littleEndian;
    /**
     * At 2 or more, wchar and wstring are octet-counted UTF-16; below 2 they are 2-byte units.
     */
    protected int giopMinor;

    /**
     * Filled on first use by charset(), so an ORB without narrow-string traffic never looks it up.
     */
    private Charset charset;

    public CDRInputStream(org.omg.CORBA.ORB orb, byte[] buf, int start, int size, boolean littleEndian, int giopMinor) {
        this.orb = orb;
        this.buf = buf;
        this.start = start;
        this.index = start;
        this.end = start + size;
        this.littleEndian = littleEndian;
        this.giopMinor = giopMinor;
    }

    public int getPosition() {
        return index - start;
    }

    public void setPosition(int position) {
        // No bounds check here; the next read's need rejects an index outside start..end.
        index = start + position;
    }

    public void align(int boundary) {
        int pos = index - start;
        // Example: at position 5 with boundary 4, (4 - 1) % 4 = 3, so index moves to position 8;
        // at position 8 the result is (4 - 0) % 4 = 0 and nothing moves.
        index += (boundary - (pos % boundary)) % boundary;
    }

    /** Reads the byte order octet of an encapsulation. */
    public void consumeEndian() {
        // Only the low bit counts: 1 means little endian, 0 big endian.
        littleEndian = (read_octet() & 1) != 0;
    }

    public int getGIOPMinor() {
        return giopMinor;
    }

    public org.omg.CORBA.ORB orb() {
        return orb;
    }

    /** Aligns, then checks that n more bytes are there. */
    private void need(int boundary, int n) {
        align(boundary);
        // n < 0 catches lengths of 2^31 or more that were read into an int; index < start catches
        // a negative setPosition.
        if (n < 0 || index + n > end || index < start) {
            throw new MARSHAL("Read of " + n + " bytes at " + (index - start) + " past the end of a "
                + (end - start) + "-byte stream", 1330446344, CompletionStatus.COMPLETED_MAYBE);
        }
    }

    /** Reads n bytes (at most 8) in the stream's byte order. */
    private long get(int n) {
        // Alignment equals size, so shorts sit on even positions, longs on multiples of 4 and long
        // longs on multiples of 8.
        need(n, n);
        long value = 0;
        for (int i = 0; i < n; i++) {
            // Example: bytes 01 02 give 0x0102 big endian; little endian takes index + 1 first and
            // gives 0x0201.
            int b = buf[littleEndian ? index + n - 1 - i : index + i] & 0xff;
            value = (value << 8) | b;
        }
        index += n;
        // The value is zero-extended; the casts in read_short and read_long truncate it back to
        // the signed width.
        return value;
    }

    /** The Java charset of the ORB's native char code set. */
    private Charset charset() {
        if (charset == null) {
            charset = CodeSetMapping.nativeCharset(orb);
        }
        return charset;
    }

    public boolean read_boolean() {
        // Any nonzero octet reads as true.
        return read_octet() != 0;
    }

    public char read_char() {
        // The octet is zero-extended and not run through the charset, so 0xE9 becomes U+00E9
        // rather than a negative value.
        return (char) (read_octet() & 0xff);
    }

    /** GIOP 1.2: octet length and UTF-16 bytes (big endian unless a byte order mark says otherwise). */
    public char read_wchar() {
        if (giopMinor >= 2) {
            // The length is one octet, 0 to 255.
            byte[] data = new byte[read_octet() & 0xff];
            read_octet_array(data, 0, data.length);
            // Java's UTF-16 decoder follows a byte order mark and defaults to big endian; the
            // result must be exactly one char, so empty data or a surrogate pair gives MARSHAL.
            String s = new String(data, StandardCharsets.UTF_16);
            if (s.length() != 1) {
                throw new MARSHAL("Bad wchar of " + data.length + " octets", 1330446344,
                    CompletionStatus.COMPLETED_MAYBE);
            }
            return s.charAt(0);
        }
        // Before GIOP 1.2 a wchar is a ushort in the stream's byte order.
        return (char) read_ushort();
    }

    public byte read_octet() {
        need(1, 1);
        return buf[index++];
    }

    public short read_short() {
        return (short) get(2);
    }

    public short read_ushort() {
        // Unsigned reads return the same bits as signed ones; callers mask, as Profile.read does
        // with & 0xffff.
        return read_short();
    }

    public int read_long() {
        return (int) get(4);
    }

    public int read_ulong() {
        return read_long();
    }

    public long read_longlong() {
        return get(8);
    }

    public long read_ulonglong() {
        return read_longlong();
    }

    public float read_float() {
        return Float.intBitsToFloat(read_long());
    }

    public double read_double() {
        return Double.longBitsToDouble(read_longlong());
    }

    /** ulong length including the NUL, then the bytes in the ORB's char code set. */
    public String read_string() {
        int length = read_ulong();
        // A zero length, which has no room for the NUL, is accepted as the empty string.
        if (length == 0) {
            return "";
        }
        need(1, length);
        // length - 1 leaves out the NUL while index moves past it. Example: "hi" arrives as length
        // 3, then 'h', 'i', 0.
        String s = new String(buf, index, length - 1, charset());
        index += length;
        return s;
    }

    /** A packed decimal (see CDROutputStream.writeFixed) up to its sign, as a whole number. */
    public BigDecimal read_fixed() {
        // Each octet holds two decimal digits as nibbles, and the last holds one digit and a sign
        // nibble; no scale is carried. Example: 0x12 0x3D gives digits 1, 2, 3 and sign D, so
        // -123; any other sign nibble above 9 is positive.
        StringBuilder digits = new StringBuilder();
        for (;;) {
            int octet = read_octet() & 0xff;
            digits.append(octet >> 4);
            // The high nibble is appended first because even the last octet's high nibble is a
            // digit.
            if ((octet & 0xf) > 9) {
                BigInteger v = new BigInteger(digits.toString());
                return new BigDecimal((octet & 0xf) == 0xd ? v.negate() : v);
            }
            digits.append(octet & 0xf);
        }
    }

    /** GIOP 1.2: ulong octet count and UTF-16 bytes; before: ulong char count with NUL, 2-byte chars. */
    public String read_wstring() {
        int length = read_ulong();
        if (giopMinor >= 2) {
            need(1, length);
            // In GIOP 1.2 the length counts octets and there is no terminator.
            String s = new String(buf, index, length, StandardCharsets.UTF_16);
            index += length;
            return s;
        }
        if (length == 0) {
            return "";
        }
        // The length counts chars including the terminating one. Example: length 3 needs 6 bytes
        // and yields 2 chars plus the terminator. A negative or oversized length becomes -1 so
        // need fails instead of 2 * length overflowing.
        need(2, (length < 0 || length > end - start) ? -1 : 2 * length);
        char[] chars = new char[length - 1];
        read_wchar_array(chars, 0, chars.length);
        // Consumes and discards the terminating wide char.
        read_ushort();
        return new String(chars);
    }

    public void read_boolean_array(boolean[] value, int offset, int length) {
        for (int i = 0; i < length; i++) {
            value[offset + i] = read_boolean();
        }
    }

    public void read_char_array(char[] value, int offset, int length) {
        for (int i = 0; i < length; i++) {
            value[offset + i] = read_char();
        }
    }

    public void read_wchar_array(char[] value, int offset, int length) {
        for (int i = 0; i < length; i++) {
            value[offset + i] = read_wchar();
        }
    }

    public void read_octet_array(byte[] value, int offset, int length) {
        // One bounds check and a bulk copy, with no alignment.
        need(1, length);
        System.arraycopy(buf, index, value, offset, length);
        index += length;
    }

    public void read_short_array(short[] value, int offset, int length) {
        for (int i = 0; i < length; i++) {
            value[offset + i] = read_short();
        }
    }

    public void read_ushort_array(short[] value, int offset, int length) {
        read_short_array(value, offset, length);
    }

    public void read_long_array(int[] value, int offset, int length) {
        for (int i = 0; i < length; i++) {
            value[offset + i] = read_long();
        }
    }

    public void read_ulong_array(int[] value, int offset, int length) {
        read_long_array(value, offset, length);
    }

    public void read_longlong_array(long[] value, int offset, int length) {
        for (int i = 0; i < length; i++) {
            value[offset + i] = read_longlong();
        }
    }

    public void read_ulonglong_array(long[] value, int offset, int length) {
        read_longlong_array(value, offset, length);
    }

    public void read_float_array(float[] value, int offset, int length) {
        for (int i = 0; i < length; i++) {
            value[offset + i] = read_float();
        }
    }

    public void read_double_array(double[] value, int offset, int length) {
        for (int i = 0; i < length; i++) {
            value[offset + i] = read_double();
        }
    }

    /** Reads an IOR; the null IOR gives null, any other is resolved by the ORB. */
    public org.omg.CORBA.Object read_Object() {
        // The IOR constructor reads the whole reference from this stream.
        IOR ior = new IOR(orb, this);
        if (ior.isNull()) {
            return null;
        }
        // The ORB must be a com.ibm.rmi.corba.ORB here, or the cast throws.
        return ((com.ibm.rmi.corba.ORB) orb).IORToObject(ior);
    }

    public TypeCode read_TypeCode() {
        return TypeCodeImpl.readTypeCode(this);
    }

    public Any read_any() {
        AnyImpl any = new AnyImpl((com.ibm.rmi.corba.ORB) orb);
        // The TypeCode comes first on the wire and tells read_value how to decode the value after
        // it.
        any.read_value(this, read_TypeCode());
        return any;
    }

    /** A principal is its name as an octet sequence. */
    public Principal read_Principal() {
        int length = read_ulong();
        // Checking before allocating means a huge bogus length gives MARSHAL rather than a huge
        // array.
        need(1, length);
        final byte[] data = new byte[length];
        read_octet_array(data, 0, data.length);
        return new Principal() {
            // The anonymous Principal keeps the array it was read into, and name(byte[]) replaces
            // it.
            private byte[] name = data;

            public byte[] name() {
                return name;
            }

            public void name(byte[] value) {
                name = value;
            }
        };
    }
}
