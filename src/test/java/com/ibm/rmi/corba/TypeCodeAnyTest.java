/*
 * Each test gets a fresh ORB in the orb field, which destroy closes afterwards. The roundTrip
 * helpers marshal a TypeCode or an Any behind one octet and read it back, so equality after
 * marshalling also covers alignment. struct and union build the shared constructed types used by
 * the TypeCode, Any and Codec tests: an octet followed by a longlong, and a long-discriminated
 * union with a default branch.
 */
package com.ibm.rmi.corba;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.omg.CORBA.*;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.CORBA.portable.Streamable;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecFactory;
import org.omg.IOP.CodecFactoryPackage.UnknownEncoding;
import org.omg.IOP.CodecPackage.FormatMismatch;
import org.omg.IOP.ENCODING_CDR_ENCAPS;
import org.omg.IOP.Encoding;

/** TypeCodes, Anys, the pseudo objects and the Codec of an ORB started as a program does. */
class TypeCodeAnyTest {

    /**
     * JUnit creates a new instance for each test method by default, so each test starts its own
     * ORB and destroy closes it.
     */
    private final com.ibm.CORBA.iiop.ORB orb = TestOrbs.init();

    @AfterEach
    void destroy() {
        orb.destroy();
    }

    /** After an octet, so the TypeCode starts past alignment padding. */
    private TypeCode roundTrip(TypeCode tc) {
        OutputStream out = orb.create_output_stream();
        out.write_octet((byte) 1);
        out.write_TypeCode(tc);
        InputStream in = out.create_input_stream();
        in.read_octet();
        return in.read_TypeCode();
    }

    /**
     * Uses the same one-octet prefix as the TypeCode round trip, so the Any's TypeCode and value
     * are read from an offset that is not aligned.
     */
    private Any roundTrip(Any a) {
        OutputStream out = orb.create_output_stream();
        out.write_octet((byte) 1);
        out.write_any(a);
        InputStream in = out.create_input_stream();
        in.read_octet();
        return in.read_any();
    }

    private TypeCode tc(TCKind k) {
        return orb.get_primitive_tc(k);
    }

    private Any any() {
        return orb.create_any();
    }

    /**
     * The discriminator is a long; label 1 selects member one, and the octet label 0 on other
     * marks it as the default branch, which default_index 1 confirms.
     */
    private TypeCode union() {
        Any one = any();
        one.insert_long(1);
        Any def = any();
        def.insert_octet((byte) 0);
        return orb.create_union_tc("IDL:T/U:1.0", "U", tc(TCKind.tk_long), new UnionMember[] {
            new UnionMember("one", one, tc(TCKind.tk_long), null),
            new UnionMember("other", def, orb.create_string_tc(5), null)});
    }

    /**
     * An octet followed by a longlong, so a marshalled value holds seven padding octets between
     * the two.
     */
    private TypeCode struct() {
        return orb.create_struct_tc("IDL:T/S:1.0", "S", new StructMember[] {
            new StructMember("o", tc(TCKind.tk_octet), null), new StructMember("ll", tc(TCKind.tk_longlong), null)});
    }

    @Test
    void typeCodesAnswerAsTheSpecSaysAndSurviveMarshalling() throws Exception {
        // Primitive TypeCodes are shared instances, and a constructed kind such as tk_struct
        // cannot come from get_primitive_tc.
        assertSame(tc(TCKind.tk_long), tc(TCKind.tk_long));
        assertThrows(BAD_PARAM.class, () -> tc(TCKind.tk_struct));
        TypeCode struct = struct();
        assertEquals("ll", struct.member_name(1));
        assertEquals(TCKind.tk_longlong, struct.member_type(1).kind());
        assertThrows(org.omg.CORBA.TypeCodePackage.Bounds.class, () -> struct.member_name(2));
        // Operations not defined for a kind raise BadKind, for example length on a struct or id on
        // a long.
        assertThrows(BadKind.class, struct::length);
        assertThrows(BadKind.class, struct::discriminator_type);
        assertThrows(BadKind.class, () -> tc(TCKind.tk_long).id());
        TypeCode union = union();
        assertEquals(TCKind.tk_long, union.discriminator_type().kind());
        assertEquals(1, union.default_index());
        assertEquals(1, union.member_label(0).extract_long());
        assertEquals(5, union.member_type(1).length());
        TypeCode en = orb.create_enum_tc("IDL:T/E:1.0", "E", new String[] {"X", "Y"});
        assertEquals("Y", en.member_name(1));
        assertThrows(BadKind.class, () -> en.member_type(0));
        TypeCode seq = orb.create_sequence_tc(3, struct);
        assertSame(struct, seq.content_type());
        assertEquals(3, seq.length());
        assertThrows(BadKind.class, seq::id);
        TypeCode alias = orb.create_alias_tc("IDL:T/A:1.0", "A", seq);
        // An alias is equivalent to the type it names but not equal to it.
        assertTrue(alias.equivalent(seq));
        assertFalse(alias.equal(seq));
        TypeCode value = orb.create_value_tc("IDL:T/V:1.0", "V", VM_TRUNCATABLE.value, null, new ValueMember[] {
            new ValueMember("m", "", "", "", tc(TCKind.tk_long), null, PUBLIC_MEMBER.value)});
        assertEquals(VM_TRUNCATABLE.value, value.type_modifier());
        // A null concrete base gives a tk_null base type.
        assertEquals(TCKind.tk_null, value.concrete_base_type().kind());
        assertEquals(PUBLIC_MEMBER.value, value.member_visibility(0));
        assertThrows(BadKind.class, () -> struct.member_visibility(0));
        TypeCode fixed = orb.create_fixed_tc((short) 9, (short) 2);
        assertEquals(2, fixed.fixed_scale());
        // The compact form drops member names but keeps the repository id, so it stays equivalent
        // to the struct but is not equal to it.
        TypeCode compact = struct.get_compact_typecode();
        assertEquals("", compact.member_name(0));
        assertEquals("IDL:T/S:1.0", compact.id());
        assertTrue(compact.equivalent(struct));
        assertFalse(compact.equal(struct));

        String id = "IDL:T/Node:1.0";
        // create_recursive_tc with the enclosing id stands for the struct itself once the struct
        // is built, so the sequence's content type reports tk_struct.
        TypeCode node = orb.create_struct_tc(id, "Node", new StructMember[] {
            new StructMember("kids", orb.create_sequence_tc(0, orb.create_recursive_tc(id)), null)});
        assertEquals(TCKind.tk_struct, node.member_type(0).content_type().kind());
        assertEquals(id, node.member_type(0).content_type().id());
        TypeCode old = orb.create_struct_tc("IDL:T/Old:1.0", "Old", new StructMember[] {
            new StructMember("next", orb.create_recursive_sequence_tc(0, 1), null)});
        assertEquals("IDL:T/Old:1.0", old.member_type(0).content_type().id());

        TypeCode[] all = {tc(TCKind.tk_null), tc(TCKind.tk_double), tc(TCKind.tk_any), tc(TCKind.tk_TypeCode),
            tc(TCKind.tk_Principal), tc(TCKind.tk_wchar), orb.create_string_tc(5), orb.create_wstring_tc(0),
            struct, union, en, seq, alias, value, fixed, node, old, compact, orb.create_array_tc(4, en),
            orb.create_exception_tc("IDL:T/X:1.0", "X", new StructMember[0]),
            orb.create_interface_tc("IDL:T/I:1.0", "I"), orb.create_native_tc("IDL:T/N:1.0", "N"),
            orb.create_abstract_interface_tc("IDL:T/AI:1.0", "AI"),
            orb.create_value_box_tc("IDL:T/B:1.0", "B", orb.create_wstring_tc(2))};
        // Every kind must come back equal after marshalling; the failure message names the kind by
        // its integer value.
        for (TypeCode t : all) {
            assertTrue(t.equal(roundTrip(t)), t.kind().value() + " after a round trip");
        }
        // Two levels down, the recursive content still names Node after marshalling.
        assertEquals(id, roundTrip(node).member_type(0).content_type().member_type(0).content_type().id());
    }

    /** A servant with one interface; it serves no operation. */
    static class Servant extends ObjectImpl implements InvokeHandler {
        public String[] _ids() {
            return new String[] {"IDL:T/Servant:1.0"};
        }

        public OutputStream _invoke(String op, InputStream in, ResponseHandler handler) {
            throw new BAD_OPERATION(op);
        }
    }

    @Test
    void anyHoldsEveryKindAndHelperWrittenValues() throws Exception {
        Any a = any();
        a.insert_short((short) -2);
        assertEquals(-2, roundTrip(a).extract_short());
        // Extracting a kind other than the one inserted raises BAD_OPERATION.
        assertThrows(BAD_OPERATION.class, a::extract_ushort);
        a.insert_ushort((short) 3);
        assertEquals(3, roundTrip(a).extract_ushort());
        a.insert_long(-4);
        assertEquals(-4, roundTrip(a).extract_long());
        a.insert_ulong(5);
        assertEquals(5, roundTrip(a).extract_ulong());
        a.insert_longlong(-6L);
        assertEquals(-6L, roundTrip(a).extract_longlong());
        a.insert_ulonglong(7L);
        assertEquals(7L, roundTrip(a).extract_ulonglong());
        a.insert_float(1.5f);
        assertEquals(1.5f, roundTrip(a).extract_float());
        a.insert_double(2.5);
        assertEquals(2.5, roundTrip(a).extract_double());
        a.insert_boolean(true);
        assertTrue(roundTrip(a).extract_boolean());
        a.insert_char('c');
        assertEquals('c', roundTrip(a).extract_char());
        a.insert_wchar('\u20ac');
        assertEquals('\u20ac', roundTrip(a).extract_wchar());
        a.insert_octet((byte) 9);
        assertEquals(9, roundTrip(a).extract_octet());
        a.insert_string("s");
        assertEquals("s", roundTrip(a).extract_string());
        a.insert_wstring("w\u20ac");
        assertEquals("w\u20ac", roundTrip(a).extract_wstring());
        a.insert_TypeCode(union());
        assertTrue(union().equal(roundTrip(a).extract_TypeCode()));
        Any inner = any();
        inner.insert_long(8);
        a.insert_any(inner);
        assertEquals(8, roundTrip(a).extract_any().extract_long());
        // a now holds an any, so extracting a long from it directly fails.
        assertThrows(BAD_OPERATION.class, a::extract_long);
        Servant servant = new Servant();
        orb.connect(servant);
        a.insert_Object(servant);
        // Locally the Any keeps the servant itself and takes its type id from _ids; after
        // marshalling, only an equivalent reference comes back.
        assertSame(servant, a.extract_Object());
        assertEquals("IDL:T/Servant:1.0", a.type().id());
        assertTrue(servant._is_equivalent(roundTrip(a).extract_Object()));
        a.insert_fixed(new BigDecimal("-12.50"));
        // Inserting -12.50 derives a fixed type of four digits and scale two.
        assertTrue(orb.create_fixed_tc((short) 4, (short) 2).equal(a.type()));
        assertEquals(new BigDecimal("-12.50"), roundTrip(a).extract_fixed());
        assertTrue(a.equal(roundTrip(a)));
        // With an explicit fixed type of five digits and scale three, 1.5 is stored at scale three
        // and reads back as 1.500; a TypeCode that is not fixed raises BAD_INV_ORDER.
        a.insert_fixed(new BigDecimal("1.5"), orb.create_fixed_tc((short) 5, (short) 3));
        assertEquals(new BigDecimal("1.500"), roundTrip(a).extract_fixed());
        assertThrows(BAD_INV_ORDER.class, () -> a.insert_fixed(BigDecimal.ONE, tc(TCKind.tk_long)));

        // As IDL Helpers do: type, then write to create_output_stream; read from create_input_stream.
        Any s = any();
        // Helper style: set the type first, then write the members in order to the Any's own
        // output stream.
        s.type(struct());
        OutputStream os = s.create_output_stream();
        os.write_octet((byte) 1);
        os.write_longlong(2L);
        Any s2 = roundTrip(s);
        assertTrue(s.equal(s2));
        InputStream is = s2.create_input_stream();
        assertEquals(1, is.read_octet());
        assertEquals(2L, is.read_longlong());
        // The value is a struct, so extracting an octet fails even though the struct starts with
        // one.
        assertThrows(BAD_OPERATION.class, s2::extract_octet);
        Streamable holder = new Streamable() {
            public void _read(InputStream in) {
            }

            public void _write(OutputStream out) {
                out.write_octet((byte) 3);
                out.write_longlong(4L);
            }

            public TypeCode _type() {
                return struct();
            }
        };
        Any h = any();
        // insert_Streamable keeps the holder itself. Marshalling writes the holder's _write output
        // under its _type, so the copy yields the data but no holder.
        h.insert_Streamable(holder);
        assertSame(holder, h.extract_Streamable());
        is = roundTrip(h).create_input_stream();
        assertEquals(3, is.read_octet());
        assertEquals(4L, is.read_longlong());
        assertThrows(BAD_INV_ORDER.class, () -> roundTrip(h).extract_Streamable());
        Any seq = any();
        seq.type(orb.create_sequence_tc(0, tc(TCKind.tk_long)));
        // Writing three longs raw into a sequence Any makes the first one, 2, the length, and 10
        // and 11 the elements, as the reads below show.
        seq.create_output_stream().write_long_array(new int[] {2, 10, 11}, 0, 3);
        assertTrue(seq.equal(roundTrip(seq)));
        is = roundTrip(seq).create_input_stream();
        assertEquals(2, is.read_ulong());
        assertEquals(10, is.read_long());
        Any u = any();
        u.type(union());
        // Discriminator 7 matches no label, so the default member, a string, follows it.
        os = u.create_output_stream();
        os.write_long(7);
        os.write_string("dflt");
        is = roundTrip(u).create_input_stream();
        assertEquals(7, is.read_long());
        assertEquals("dflt", is.read_string());
        Any u2 = any();
        u2.type(union());
        // Discriminator 1 selects member one, a long, here 3; the differing discriminators make u2
        // and u unequal.
        os = u2.create_output_stream();
        os.write_long(1);
        os.write_long(3);
        assertTrue(u2.equal(roundTrip(u2)));
        assertFalse(u2.equal(u));
    }

    @Test
    void pseudoObjects() throws Exception {
        Any v = any();
        // The 2 is only an initial size; three items are added.
        NVList list = orb.create_list(2);
        list.add(ARG_IN.value);
        list.add_item("b", ARG_OUT.value);
        list.add_value("c", v, ARG_INOUT.value);
        assertEquals(3, list.count());
        assertSame(v, list.item(2).value());
        assertEquals(ARG_INOUT.value, list.item(2).flags());
        // Removing item 0 shifts the rest down, so b comes first and index 2 is now out of bounds.
        list.remove(0);
        assertEquals("b", list.item(0).name());
        assertThrows(Bounds.class, () -> list.item(2));
        assertThrows(Bounds.class, () -> list.remove(-1));
        NamedValue nv = orb.create_named_value("n", v, ARG_OUT.value);
        assertEquals("n", nv.name());
        assertSame(v, nv.value());
        ExceptionList el = orb.create_exception_list();
        el.add(struct());
        assertEquals("IDL:T/S:1.0", el.item(0).id());
        el.remove(0);
        assertThrows(Bounds.class, () -> el.item(0));
        ContextList cl = orb.create_context_list();
        cl.add("ctx");
        assertEquals("ctx", cl.item(0));
        assertThrows(Bounds.class, () -> cl.remove(1));
        Environment env = orb.create_environment();
        env.exception(new UNKNOWN());
        assertTrue(env.exception() instanceof UNKNOWN);
        env.clear();
        assertNull(env.exception());
        // These ORB operations raise NO_IMPLEMENT.
        assertThrows(NO_IMPLEMENT.class, () -> orb.create_operation_list(null));
        assertThrows(NO_IMPLEMENT.class, orb::get_default_context);
        assertThrows(NO_IMPLEMENT.class, orb::get_current);
        assertThrows(NO_IMPLEMENT.class, orb::work_pending);
        assertThrows(NO_IMPLEMENT.class, orb::perform_work);
    }

    @Test
    void codecEncodesAnysAndValues() throws Exception {
        CodecFactory factory = (CodecFactory) orb.resolve_initial_references("CodecFactory");
        // CDR encapsulation version 1 gives a codec for minors 0, 1 and 2; minor 3 and format 1
        // are rejected after the loop.
        for (byte minor = 0; minor <= 2; minor++) {
            Codec codec = factory.create_codec(new Encoding(ENCODING_CDR_ENCAPS.value, (byte) 1, minor));
            Any s = any();
            s.type(struct());
            OutputStream os = s.create_output_stream();
            os.write_octet((byte) 3);
            os.write_longlong(-1L);
            // encode carries the TypeCode along with the value, while encode_value writes only the
            // value, so decoding it needs struct() passed in.
            assertTrue(s.equal(codec.decode(codec.encode(s))));
            assertTrue(s.equal(codec.decode_value(codec.encode_value(s), struct())));
            Any w = any();
            w.insert_wstring("w\u20ac");
            assertEquals("w\u20ac", codec.decode_value(codec.encode_value(w), w.type()).extract_wstring());
            // Three octets are too short for an encapsulated Any, and two octets are too short for
            // an octet plus a longlong, so both raise FormatMismatch.
            assertThrows(FormatMismatch.class, () -> codec.decode(new byte[] {0, 0, 0}));
            assertThrows(FormatMismatch.class, () -> codec.decode_value(new byte[] {0, 3}, struct()));
        }
        assertThrows(UnknownEncoding.class, () -> factory.create_codec(new Encoding((short) 1, (byte) 1, (byte) 0)));
        assertThrows(UnknownEncoding.class,
            () -> factory.create_codec(new Encoding(ENCODING_CDR_ENCAPS.value, (byte) 1, (byte) 3)));
    }
}
