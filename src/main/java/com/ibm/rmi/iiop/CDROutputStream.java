package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.rmi.IOR;
import com.ibm.rmi.corba.TypeCodeImpl;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.DATA_CONVERSION;
import org.omg.CORBA.Principal;
import org.omg.CORBA.TypeCode;

/**
 * Big-endian CDR output stream. Alignment is counted from index 0 of the stream, so a GIOP
 * message (header included) or an encapsulation (endian octet included) aligns correctly.
 * The buffer comes from the ORB's buffer pool when it has one and goes back on releaseBuffer().
 */
public class CDROutputStream extends com.ibm.CORBA.iiop.CDROutputStream {

    protected org.omg.CORBA.ORB orb;
    protected int giopMinor;
    protected byte[] buf;
    protected int index;

    /** The pool the current buffer came from, null when it was allocated. */
    private BufferPool bufPool;
    private Charset charset;

    public static int getDefaultBufferSize() {
        return 1024;
    }

    public CDROutputStream(org.omg.CORBA.ORB orb) {
        this(orb, 2);
    }

    public CDROutputStream(org.omg.CORBA.ORB orb, int giopMinor) {
        this.orb = orb;
        this.giopMinor = giopMinor;
        BufferPool pool = (orb instanceof com.ibm.rmi.corba.ORB)
            ? ((com.ibm.rmi.corba.ORB) orb).getBufferPool() : null;
        if (pool != null) {
            buf = pool.getBuffer();
            bufPool = pool;
        } else {
            buf = new byte[getDefaultBufferSize()];
        }
    }

    public int getGIOPMinor() {
        return giopMinor;
    }

    /** Writes the byte order octet of an encapsulation: big endian. */
    public void putEndian() {
        write_boolean(false);
    }

    public byte[] toByteArray() {
        byte[] data = new byte[index];
        System.arraycopy(buf, 0, data, 0, index);
        return data;
    }

    /** Gives a pooled buffer back to its pool (once) and leaves the stream empty. */
    public void releaseBuffer() {
        if (bufPool != null) {
            bufPool.returnBuffer(buf);
            bufPool = null;
        }
        buf = new byte[0];
        index = 0;
    }

    public int getPosition() {
        return index;
    }

    public void align(int boundary) {
        int pad = (boundary - (index % boundary)) % boundary;
        reserve(pad);
        for (int i = 0; i < pad; i++) {
            buf[index++] = 0;
        }
    }

    /** Makes room for n more bytes, taking a large data buffer or a new one when needed. */
    private void reserve(int n) {
        int needed = index + n;
        if (needed <= buf.length) {
            return;
        }
        byte[] larger;
        BufferPool pool = null;
        BufferPool large = (orb instanceof com.ibm.rmi.corba.ORB)
            ? ((com.ibm.rmi.corba.ORB) orb).getLargeDataBufferPool() : null;
        if (large != null && needed <= large.getBufferSize()) {
            larger = large.getBuffer();
            pool = large;
        } else {
            larger = new byte[Math.max(Math.max(buf.length * 2, needed), getDefaultBufferSize())];
        }
        System.arraycopy(buf, 0, larger, 0, index);
        if (bufPool != null) {
            bufPool.returnBuffer(buf);
        }
        buf = larger;
        bufPool = pool;
    }

    private void alignAndReserve(int boundary, int n) {
        align(boundary);
        reserve(n);
    }

    /** The Java charset of the ORB's native char code set. */
    private Charset charset() {
        if (charset == null) {
            charset = CodeSetMapping.nativeCharset(orb);
        }
        return charset;
    }

    public org.omg.CORBA.portable.InputStream create_input_stream() {
        return new CDRInputStream(orb, toByteArray(), 0, index, false, giopMinor);
    }

    public org.omg.CORBA.ORB orb() {
        return orb;
    }

    public void write_boolean(boolean value) {
        write_octet((byte) (value ? 1 : 0));
    }

    /** A char is one octet of the char code set: up to 0xFF in ISO-8859-1, 0x7F in UTF-8. */
    public void write_char(char value) {
        int max = charset().equals(StandardCharsets.UTF_8) ? 0x7F : 0xFF;
        if (value > max) {
            throw new DATA_CONVERSION("char 0x" + Integer.toHexString(value) + " does not fit "
                + charset().name(), 1330446337, CompletionStatus.COMPLETED_NO);
        }
        write_octet((byte) value);
    }

    /** GIOP 1.2: octet length and UTF-16BE bytes; before: one 2-byte code unit. */
    public void write_wchar(char value) {
        if (giopMinor >= 2) {
            write_octet((byte) 2);
            write_octet((byte) (value >>> 8));
            write_octet((byte) value);
        } else {
            write_ushort((short) value);
        }
    }

    public void write_octet(byte value) {
        reserve(1);
        buf[index++] = value;
    }

    public void write_short(short value) {
        alignAndReserve(2, 2);
        buf[index++] = (byte) (value >>> 8);
        buf[index++] = (byte) value;
    }

    public void write_ushort(short value) {
        write_short(value);
    }

    public void write_long(int value) {
        alignAndReserve(4, 4);
        putInt(value);
    }

    private void putInt(int value) {
        buf[index++] = (byte) (value >>> 24);
        buf[index++] = (byte) (value >>> 16);
        buf[index++] = (byte) (value >>> 8);
        buf[index++] = (byte) value;
    }

    public void write_ulong(int value) {
        write_long(value);
    }

    public void write_longlong(long value) {
        alignAndReserve(8, 8);
        putInt((int) (value >>> 32));
        putInt((int) value);
    }

    public void write_ulonglong(long value) {
        write_longlong(value);
    }

    public void write_float(float value) {
        write_long(Float.floatToIntBits(value));
    }

    public void write_double(double value) {
        write_longlong(Double.doubleToLongBits(value));
    }

    /**
     * ulong length including the NUL terminator, the bytes in the ORB's char code set, NUL. A char
     * that the code set cannot hold gives DATA_CONVERSION, as in write_char.
     */
    public void write_string(String value) {
        if (value == null) {
            throw new BAD_PARAM("null string", 1330446343, CompletionStatus.COMPLETED_MAYBE);
        }
        if (!charset().newEncoder().canEncode(value)) {
            throw new DATA_CONVERSION("string does not fit " + charset().name(), 1330446337,
                CompletionStatus.COMPLETED_NO);
        }
        byte[] data = value.getBytes(charset());
        write_ulong(data.length + 1);
        write_octet_array(data, 0, data.length);
        write_octet((byte) 0);
    }

    /** GIOP 1.2: ulong octet count and UTF-16BE bytes; before: ulong char count with NUL, 2-byte chars. */
    public void write_wstring(String value) {
        if (value == null) {
            throw new BAD_PARAM("null wstring", 1330446343, CompletionStatus.COMPLETED_MAYBE);
        }
        if (giopMinor >= 2) {
            byte[] data = value.getBytes(StandardCharsets.UTF_16BE);
            write_ulong(data.length);
            write_octet_array(data, 0, data.length);
        } else {
            write_ulong(value.length() + 1);
            for (int i = 0; i < value.length(); i++) {
                write_ushort((short) value.charAt(i));
            }
            write_ushort((short) 0);
        }
    }

    public void write_boolean_array(boolean[] value, int offset, int length) {
        for (int i = 0; i < length; i++) {
            write_boolean(value[offset + i]);
        }
    }

    public void write_char_array(char[] value, int offset, int length) {
        for (int i = 0; i < length; i++) {
            write_char(value[offset + i]);
        }
    }

    public void write_wchar_array(char[] value, int offset, int length) {
        for (int i = 0; i < length; i++) {
            write_wchar(value[offset + i]);
        }
    }

    public void write_octet_array(byte[] value, int offset, int length) {
        reserve(length);
        System.arraycopy(value, offset, buf, index, length);
        index += length;
    }

    public void write_short_array(short[] value, int offset, int length) {
        for (int i = 0; i < length; i++) {
            write_short(value[offset + i]);
        }
    }

    public void write_ushort_array(short[] value, int offset, int length) {
        write_short_array(value, offset, length);
    }

    public void write_long_array(int[] value, int offset, int length) {
        for (int i = 0; i < length; i++) {
            write_long(value[offset + i]);
        }
    }

    public void write_ulong_array(int[] value, int offset, int length) {
        write_long_array(value, offset, length);
    }

    public void write_longlong_array(long[] value, int offset, int length) {
        for (int i = 0; i < length; i++) {
            write_longlong(value[offset + i]);
        }
    }

    public void write_ulonglong_array(long[] value, int offset, int length) {
        write_longlong_array(value, offset, length);
    }

    public void write_float_array(float[] value, int offset, int length) {
        for (int i = 0; i < length; i++) {
            write_float(value[offset + i]);
        }
    }

    public void write_double_array(double[] value, int offset, int length) {
        for (int i = 0; i < length; i++) {
            write_double(value[offset + i]);
        }
    }

    /** The digits of the value's unscaled value, as writeFixed writes them. */
    public void write_fixed(BigDecimal value) {
        BigInteger digits = value.unscaledValue();
        writeFixed(digits, digits.abs().toString().length());
    }

    /**
     * GIOP packed decimal of a whole number with the given count of digits: leading zeros, one
     * more when the count is even, two digits an octet and the sign (0xC plus, 0xD minus) last.
     */
    public void writeFixed(BigInteger value, int digits) {
        String s = value.abs().toString();
        StringBuilder b = new StringBuilder();
        for (int i = s.length(); i < digits / 2 * 2 + 1; i++) {
            b.append('0');
        }
        b.append(s).append(value.signum() < 0 ? 'd' : 'c');
        for (int i = 0; i < b.length(); i += 2) {
            write_octet((byte) Integer.parseInt(b.substring(i, i + 2), 16));
        }
    }

    /** Writes the reference as an IOR; null as the null IOR. */
    public void write_Object(org.omg.CORBA.Object value) {
        if (value == null) {
            IOR.NULL.write(this);
        } else {
            ((IOR) ((com.ibm.rmi.corba.ORB) orb).objectToIOR(value)).write(this);
        }
    }

    public void write_TypeCode(TypeCode value) {
        TypeCodeImpl.writeTypeCode(this, value);
    }

    public void write_any(Any value) {
        write_TypeCode(value.type());
        value.write_value(this);
    }

    /** A principal is its name as an octet sequence. */
    public void write_Principal(Principal value) {
        byte[] name = value.name();
        write_ulong(name.length);
        write_octet_array(name, 0, name.length);
    }
}
