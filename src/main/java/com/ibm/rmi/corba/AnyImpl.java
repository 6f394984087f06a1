/*
 * Keeps an Any's TypeCode with its value in one of two forms: a Java object in value, an encoding
 * in stream, or both after insert_Streamable. Inserts go through put or hold, which replace type
 * and value together; extracts go through get, which demands the exact kind and decodes from
 * stream when there is one. read_value and write_value move the value between CDR streams, copying
 * kinds without a Java form TypeCode-driven. Setting the type alone through type(t) discards any
 * value, so create_output_stream has to come after it, not before.
 */
package com.ibm.rmi.corba;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.Principal;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.Streamable;

/**
 * Any implementation. A primitive, string, object reference, TypeCode, Any or Principal is
 * kept as its Java value; any other value is kept encoded in a CDR stream (from read_value or
 * create_output_stream) and copied in and out TypeCode-driven. A value inserted as a Streamable
 * is kept encoded, with its Holder as the Java value.
 */
public class AnyImpl extends Any {
    private final ORB orb;
    /**
     * Until a value or type is given the Any is tk_null, which write_value accepts with nothing to
     * write.
     */
    private TypeCode type = TypeCodeImpl.get_primitive_tc(TCKind.tk_null);
    /** Whether a value was given (by insert, read_value or create_output_stream). */
    private boolean set;
    /**
     * The Java value; null when the value is held only encoded.
     */
    private Object value;
    /** The encoded value, when it came as a stream. */
    private com.ibm.rmi.iiop.CDROutputStream stream;

    public AnyImpl(ORB orb) {
        this.orb = orb;
    }

    /** Equal when the types are equal and the values read TypeCode-driven are equal. */
    public boolean equal(Any a) {
        // Same object: no streams are built.
        if (a == this) {
            return true;
        }
        // Both values are written out and compared by reading them against this Any's TypeCode; an
        // Any of a non-null kind holding no value makes create_input_stream throw BAD_OPERATION.
        return type.equal(a.type()) && TypeCodeImpl.equalValue(type, create_input_stream(), a.create_input_stream());
    }

    public TypeCode type() {
        return type;
    }

    /** Sets the type and clears the value. */
    public void type(TypeCode t) {
        type = t;
        // Also clears set, so every extract throws BAD_OPERATION until a value is given again.
        set = false;
        value = null;
        stream = null;
    }

    /** Kinds whose values are kept as Java values. */
    private static boolean isValueKind(int k) {
        // With the standard TCKind numbering this covers short through objref (any, TypeCode and
        // Principal included), string, and longlong through wstring except longdouble; fixed,
        // structs, sequences and the like are kept encoded.
        return k >= TCKind._tk_short && k <= TCKind._tk_objref || k == TCKind._tk_string
            || k >= TCKind._tk_longlong && k <= TCKind._tk_wstring && k != TCKind._tk_longdouble;
    }

    public void read_value(InputStream is, TypeCode t) {
        int k = t.kind().value();
        type = t;
        set = true;
        // Value kinds become Java objects and drop any earlier encoding; other kinds are copied
        // into a fresh stream that becomes the only form of the value.
        if (isValueKind(k)) {
            stream = null;
            value = read(k, is);
        } else {
            value = null;
            stream = new com.ibm.rmi.iiop.CDROutputStream(orb);
            TypeCodeImpl.copyValue(t, is, stream);
        }
    }

    public void write_value(OutputStream os) {
        int k = type.kind().value();
        // An encoding wins over value, so a Streamable's bytes are written rather than its Holder.
        if (stream != null) {
            TypeCodeImpl.copyValue(type, stream.create_input_stream(), os);
        } else if (set && isValueKind(k)) {
            write(k, os, value);
        } else if (k != TCKind._tk_null && k != TCKind._tk_void) {
            throw new BAD_OPERATION("The Any has no value", 0, CompletionStatus.COMPLETED_NO);
        }
    }

    /** A stream whose contents become the value, read when the Any is next read. */
    public OutputStream create_output_stream() {
        // The type is left as it is: set it with type(t) before this call, since type(t)
        // afterwards discards this stream.
        stream = new com.ibm.rmi.iiop.CDROutputStream(orb);
        value = null;
        set = true;
        return stream;
    }

    public InputStream create_input_stream() {
        // An encoded value is read straight from its stream; a Java value is first written to a
        // temporary stream.
        if (stream != null) {
            return stream.create_input_stream();
        }
        com.ibm.rmi.iiop.CDROutputStream out = new com.ibm.rmi.iiop.CDROutputStream(orb);
        write_value(out);
        InputStream in = out.create_input_stream();
        out.releaseBuffer();
        return in;
    }

    private static Object read(int k, InputStream in) {
        switch (k) {
        case TCKind._tk_short:
        case TCKind._tk_ushort:
            // Signed and unsigned kinds share a reader, so a ulong of 4294967295 comes back as the
            // Integer -1 with the same bits.
            return Short.valueOf(in.read_short());
        case TCKind._tk_long:
        case TCKind._tk_ulong:
            return Integer.valueOf(in.read_long());
        case TCKind._tk_longlong:
        case TCKind._tk_ulonglong:
            return Long.valueOf(in.read_longlong());
        case TCKind._tk_float:
            return Float.valueOf(in.read_float());
        case TCKind._tk_double:
            return Double.valueOf(in.read_double());
        case TCKind._tk_boolean:
            return Boolean.valueOf(in.read_boolean());
        case TCKind._tk_char:
            return Character.valueOf(in.read_char());
        case TCKind._tk_wchar:
            return Character.valueOf(in.read_wchar());
        case TCKind._tk_octet:
            return Byte.valueOf(in.read_octet());
        case TCKind._tk_string:
            return in.read_string();
        case TCKind._tk_wstring:
            return in.read_wstring();
        case TCKind._tk_objref:
            return in.read_Object();
        case TCKind._tk_TypeCode:
            return in.read_TypeCode();
        case TCKind._tk_any:
            return in.read_any();
        case TCKind._tk_fixed:
            return in.read_fixed();
        default:
            // Of the kinds the callers pass, only tk_Principal ends up here.
            return in.read_Principal();
        }
    }

    private static void write(int k, OutputStream out, Object v) {
        switch (k) {
        case TCKind._tk_short:
        case TCKind._tk_ushort:
            // Unsigned kinds are written from the same signed objects read produces, so their bits
            // pass through unchanged.
            out.write_short(((Short) v).shortValue());
            break;
        case TCKind._tk_long:
        case TCKind._tk_ulong:
            out.write_long(((Integer) v).intValue());
            break;
        case TCKind._tk_longlong:
        case TCKind._tk_ulonglong:
            out.write_longlong(((Long) v).longValue());
            break;
        case TCKind._tk_float:
            out.write_float(((Float) v).floatValue());
            break;
        case TCKind._tk_double:
            out.write_double(((Double) v).doubleValue());
            break;
        case TCKind._tk_boolean:
            out.write_boolean(((Boolean) v).booleanValue());
            break;
        case TCKind._tk_char:
            out.write_char(((Character) v).charValue());
            break;
        case TCKind._tk_wchar:
            out.write_wchar(((Character) v).charValue());
            break;
        case TCKind._tk_octet:
            out.write_octet(((Byte) v).byteValue());
            break;
        case TCKind._tk_string:
            out.write_string((String) v);
            break;
        case TCKind._tk_wstring:
            out.write_wstring((String) v);
            break;
        case TCKind._tk_objref:
            out.write_Object((org.omg.CORBA.Object) v);
            break;
        case TCKind._tk_TypeCode:
            out.write_TypeCode((TypeCode) v);
            break;
        case TCKind._tk_any:
            out.write_any((Any) v);
            break;
        default:
            // Only tk_Principal reaches here: write is called for value kinds, and tk_fixed is
            // never one.
            out.write_Principal((Principal) v);
        }
    }

    private void put(int k, Object v) {
        // Primitive TypeCode for the kind and no encoding, so a stream from create_output_stream
        // or a Streamable is discarded.
        hold(TypeCodeImpl.get_primitive_tc(TCKind.from_int(k)), v, null);
    }

    /** Takes a value of type t: its Java value, its encoding, or both (a Streamable's). */
    private void hold(TypeCode t, Object v, com.ibm.rmi.iiop.CDROutputStream encoded) {
        type = t;
        value = v;
        stream = encoded;
        set = true;
    }

    /** The value, when the Any holds one of kind k; BAD_OPERATION otherwise. */
    private Object get(int k) {
        // Kinds must match exactly: a value inserted by insert_long is not returned by
        // extract_ulong, and a value typed with an alias TypeCode matches no extract.
        if (!set || type.kind().value() != k) {
            throw new BAD_OPERATION("The Any holds no " + k + " value", 0, CompletionStatus.COMPLETED_NO);
        }
        // An encoding is decoded afresh on each call; after insert_Streamable of an int Holder
        // typed tk_long, extract_long reads the int from the Holder's bytes.
        return (stream != null) ? read(k, stream.create_input_stream()) : value;
    }

    public short extract_short() {
        return ((Short) get(TCKind._tk_short)).shortValue();
    }

    public void insert_short(short s) {
        put(TCKind._tk_short, Short.valueOf(s));
    }

    public int extract_long() {
        return ((Integer) get(TCKind._tk_long)).intValue();
    }

    public void insert_long(int l) {
        put(TCKind._tk_long, Integer.valueOf(l));
    }

    public long extract_longlong() {
        return ((Long) get(TCKind._tk_longlong)).longValue();
    }

    public void insert_longlong(long l) {
        put(TCKind._tk_longlong, Long.valueOf(l));
    }

    public short extract_ushort() {
        return ((Short) get(TCKind._tk_ushort)).shortValue();
    }

    public void insert_ushort(short s) {
        put(TCKind._tk_ushort, Short.valueOf(s));
    }

    public int extract_ulong() {
        return ((Integer) get(TCKind._tk_ulong)).intValue();
    }

    public void insert_ulong(int l) {
        put(TCKind._tk_ulong, Integer.valueOf(l));
    }

    public long extract_ulonglong() {
        return ((Long) get(TCKind._tk_ulonglong)).longValue();
    }

    public void insert_ulonglong(long l) {
        put(TCKind._tk_ulonglong, Long.valueOf(l));
    }

    public float extract_float() {
        return ((Float) get(TCKind._tk_float)).floatValue();
    }

    public void insert_float(float f) {
        put(TCKind._tk_float, Float.valueOf(f));
    }

    public double extract_double() {
        return ((Double) get(TCKind._tk_double)).doubleValue();
    }

    public void insert_double(double d) {
        put(TCKind._tk_double, Double.valueOf(d));
    }

    public boolean extract_boolean() {
        return ((Boolean) get(TCKind._tk_boolean)).booleanValue();
    }

    public void insert_boolean(boolean b) {
        put(TCKind._tk_boolean, Boolean.valueOf(b));
    }

    public char extract_char() {
        return ((Character) get(TCKind._tk_char)).charValue();
    }

    public void insert_char(char c) {
        put(TCKind._tk_char, Character.valueOf(c));
    }

    public char extract_wchar() {
        return ((Character) get(TCKind._tk_wchar)).charValue();
    }

    public void insert_wchar(char c) {
        put(TCKind._tk_wchar, Character.valueOf(c));
    }

    public byte extract_octet() {
        return ((Byte) get(TCKind._tk_octet)).byteValue();
    }

    public void insert_octet(byte b) {
        put(TCKind._tk_octet, Byte.valueOf(b));
    }

    public Any extract_any() {
        return (Any) get(TCKind._tk_any);
    }

    public void insert_any(Any a) {
        put(TCKind._tk_any, a);
    }

    public org.omg.CORBA.Object extract_Object() {
        return (org.omg.CORBA.Object) get(TCKind._tk_objref);
    }

    /** Types the reference with its most derived id when it has one, else as CORBA::Object. */
    public void insert_Object(org.omg.CORBA.Object o) {
        // Only an ObjectImpl reports ids; a null reference or any other implementation is typed as
        // CORBA::Object.
        String[] ids = (o instanceof ObjectImpl) ? ((ObjectImpl) o)._ids() : null;
        // ids[0] becomes the repository id, with an empty name.
        TypeCode t = (ids != null && ids.length > 0)
            ? new TypeCodeImpl(orb, TCKind._tk_objref, ids[0], "")
            : new TypeCodeImpl(orb, TCKind._tk_objref, "IDL:omg.org/CORBA/Object:1.0", "Object");
        insert_Object(o, t);
    }

    public void insert_Object(org.omg.CORBA.Object o, TypeCode t) {
        // An alias of an objref type is refused as well, since only the outermost kind is checked.
        if (t.kind().value() != TCKind._tk_objref) {
            throw new BAD_PARAM("Not an object reference TypeCode", 0, CompletionStatus.COMPLETED_NO);
        }
        hold(t, o, null);
    }

    /** The value as a whole number of its TypeCode's scale, read back at that scale. */
    public BigDecimal extract_fixed() {
        // get decodes the stored whole number with read_fixed; moving the point left by the scale
        // restores it, so 1234 at scale 2 gives 12.34.
        BigDecimal digits = (BigDecimal) get(TCKind._tk_fixed);
        try {
            return digits.movePointLeft(type.fixed_scale());
        } catch (BadKind e) {
            throw new BAD_OPERATION(e.toString(), 0, CompletionStatus.COMPLETED_NO);
        }
    }

    /** Typed with the value's precision and scale. */
    public void insert_fixed(BigDecimal v) {
        // 12.345 gives precision 5 and scale 3, a type that holds it exactly.
        insert_fixed(v, orb.create_fixed_tc((short) v.precision(), (short) v.scale()));
    }

    /** Written at the TypeCode's scale; BAD_INV_ORDER when t is no fixed type that holds v. */
    public void insert_fixed(BigDecimal v, TypeCode t) {
        // Only BadKind is caught below, so the size check's BAD_INV_ORDER passes through as
        // thrown.
        try {
            // Extra decimal places are truncated toward zero: 12.345 into a fixed with 5 digits
            // and scale 2 becomes 1234.
            BigInteger digits = v.movePointRight(t.fixed_scale()).toBigInteger();
            // Counts the digits of the whole number, sign excluded; 123456 at scale 0 has 6 and is
            // refused by a 5-digit type.
            if (digits.abs().toString().length() > t.fixed_digits()) {
                throw new BAD_INV_ORDER(v + " does not fit the fixed type", 0, CompletionStatus.COMPLETED_NO);
            }
            com.ibm.rmi.iiop.CDROutputStream out = new com.ibm.rmi.iiop.CDROutputStream(orb);
            out.writeFixed(digits, t.fixed_digits());
            // The encoding alone holds the value; value stays null.
            hold(t, null, out);
        } catch (BadKind e) {
            throw new BAD_INV_ORDER("Not a fixed TypeCode", 0, CompletionStatus.COMPLETED_NO);
        }
    }

    /** Takes the Holder's type and its value as its _write gives it; the Holder is kept. */
    public void insert_Streamable(Streamable s) {
        com.ibm.rmi.iiop.CDROutputStream out = new com.ibm.rmi.iiop.CDROutputStream(orb);
        // Encoded once, now: later changes to the Holder show through extract_Streamable but not
        // through write_value or the typed extracts.
        s._write(out);
        hold(s._type(), s, out);
    }

    /** The Holder given to insert_Streamable; BAD_INV_ORDER when the value came another way. */
    public Streamable extract_Streamable() {
        // Both parts are needed: only insert_Streamable stores an encoding together with a
        // Streamable value.
        if (stream == null || !(value instanceof Streamable)) {
            throw new BAD_INV_ORDER("The Any holds no Streamable", 0, CompletionStatus.COMPLETED_NO);
        }
        return (Streamable) value;
    }

    /** Value types are not marshalled by this ORB. */
    public java.io.Serializable extract_Value() {
        throw new NO_IMPLEMENT("Value types in an Any", 0, CompletionStatus.COMPLETED_NO);
    }

    public void insert_Value(java.io.Serializable v) {
        throw new NO_IMPLEMENT("Value types in an Any", 0, CompletionStatus.COMPLETED_NO);
    }

    public void insert_Value(java.io.Serializable v, TypeCode t) {
        throw new NO_IMPLEMENT("Value types in an Any", 0, CompletionStatus.COMPLETED_NO);
    }

    public String extract_string() {
        return (String) get(TCKind._tk_string);
    }

    public void insert_string(String s) {
        put(TCKind._tk_string, s);
    }

    public String extract_wstring() {
        return (String) get(TCKind._tk_wstring);
    }

    public void insert_wstring(String s) {
        put(TCKind._tk_wstring, s);
    }

    public TypeCode extract_TypeCode() {
        return (TypeCode) get(TCKind._tk_TypeCode);
    }

    public void insert_TypeCode(TypeCode t) {
        put(TCKind._tk_TypeCode, t);
    }

    public Principal extract_Principal() {
        return (Principal) get(TCKind._tk_Principal);
    }

    /**
     * A Principal is kept as a Java object and written back with write_Principal.
     */
    public void insert_Principal(Principal p) {
        put(TCKind._tk_Principal, p);
    }
}
