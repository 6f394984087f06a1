/*
 * Exercises ORBs started through TestOrbs from end to end: CDR streams and their buffer pools;
 * connecting, registering and disconnecting servants; stringified, file URL and corbaloc
 * references; and partner version and code set settings. Each test starts its own ORBs and
 * destroys them in a finally block, so listeners and pools do not carry over into the next test.
 * The servant and ior helpers give every test a bare object whose IOR can be compared by value.
 * url builds chains of files for the reference resolver to follow.
 */
package com.ibm.rmi.corba;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.CORBA.iiop.*;
import com.ibm.rmi.IOR;
import com.ibm.rmi.util.PartnerVersionUtil;
import java.io.File;
import java.math.BigDecimal;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import org.junit.jupiter.api.Test;
import org.omg.CORBA.*;
import org.omg.CORBA.portable.*;

class StreamAndReferenceTest {

    /**
     * Builds an unconnected servant with a single repository id. The first test writes one to a
     * stream before connecting it and later reads its IOR, so writing it must leave it with a
     * delegate.
     */
    static ObjectImpl servant() {
        return new ObjectImpl() {
            public String[] _ids() {
                return new String[] {"IDL:test/Echo:1.0"};
            }
        };
    }

    /**
     * Reaches the IOR by casting the delegate to ClientSubcontract and marshalling it, so the
     * object must already have a delegate of that kind.
     */
    static IOR ior(org.omg.CORBA.Object o) {
        return (IOR) ((ClientSubcontract) ((ObjectImpl) o)._get_delegate()).marshal();
    }

    @Test
    void streamsRoundTripInBothByteOrdersAndUseThePools() {
        // The two sizes matter for the pool checks at the end, where a 5000-octet write outgrows
        // the 4096 fragment size.
        var orb = TestOrbs.init("com.ibm.CORBA.FragmentSize", "4096",
            "com.ibm.CORBA.LargeDataBufferSize", "65536");
        try {
            ObjectImpl s = servant();
            OutputStream out = orb.create_output_stream();
            // Unsigned kinds get negative values so that the reads check the raw bit patterns
            // survive; for example, write_ulong(-6) reads back as -6.
            out.write_boolean(true); out.write_char('c'); out.write_wchar('\u20ac'); out.write_octet((byte) -2);
            out.write_short((short) -3); out.write_ushort((short) -4); out.write_long(-5); out.write_ulong(-6);
            out.write_longlong(-7L); out.write_ulonglong(-8L); out.write_float(1.5f); out.write_double(-2.25);
            out.write_string("h\u00e9llo"); out.write_wstring("w\u20acs");
            out.write_boolean_array(new boolean[] {true}, 0, 1); out.write_char_array(new char[] {'a'}, 0, 1);
            out.write_wchar_array(new char[] {'\u00e9'}, 0, 1); out.write_octet_array(new byte[] {1}, 0, 1);
            out.write_short_array(new short[] {3}, 0, 1); out.write_long_array(new int[] {7}, 0, 1);
            out.write_longlong_array(new long[] {11}, 0, 1);
            out.write_float_array(new float[] {1.25f}, 0, 1); out.write_double_array(new double[] {3.5}, 0, 1);
            // A null reference is marshalled too, and read_Object must give null back for it.
            out.write_Object(s); out.write_Object(null);
            InputStream in = out.create_input_stream();
            assertTrue(in.read_boolean()); assertEquals('c', in.read_char()); assertEquals('\u20ac', in.read_wchar());
            assertEquals(-2, in.read_octet()); assertEquals(-3, in.read_short()); assertEquals(-4, in.read_ushort());
            assertEquals(-5, in.read_long()); assertEquals(-6, in.read_ulong()); assertEquals(-7L, in.read_longlong());
            assertEquals(-8L, in.read_ulonglong()); assertEquals(1.5f, in.read_float()); assertEquals(-2.25, in.read_double());
            assertEquals("h\u00e9llo", in.read_string()); assertEquals("w\u20acs", in.read_wstring());
            boolean[] z = {false}; char[] c = {0, 0}; byte[] b = {0}; short[] h = {0}; int[] i = {0};
            long[] l = {0}; float[] f = {0}; double[] d = {0};
            // c has two slots: the char array fills slot 0 and the wchar array fills slot 1, which
            // gives [a, é] in the expected text.
            in.read_boolean_array(z, 0, 1); in.read_char_array(c, 0, 1); in.read_wchar_array(c, 1, 1);
            in.read_octet_array(b, 0, 1); in.read_short_array(h, 0, 1); in.read_long_array(i, 0, 1);
            in.read_longlong_array(l, 0, 1); in.read_float_array(f, 0, 1); in.read_double_array(d, 0, 1);
            assertEquals("[[true], [a, \u00e9], [1], [3], [7], [11], [1.25], [3.5]]",
                Arrays.deepToString(new java.lang.Object[] {z, c, b, h, i, l, f, d}));
            assertEquals(ior(s), ior(in.read_Object()));
            assertNull(in.read_Object());
            // Every value has been read, so one more octet runs past the end and raises MARSHAL.
            assertThrows(MARSHAL.class, in::read_octet);
            // The euro sign cannot be written as a narrow char, so both a lone char and a string
            // holding one fail with DATA_CONVERSION; the two paths must report the same minor code
            // and completion status.
            DATA_CONVERSION charError = assertThrows(DATA_CONVERSION.class, () -> out.write_char('\u20ac'));
            DATA_CONVERSION stringError = assertThrows(DATA_CONVERSION.class, () -> out.write_string("price 5\u20ac"));
            assertEquals(charError.minor, stringError.minor);
            assertEquals(charError.completed, stringError.completed);
            // Worked CDR fixed example: digits are packed two per octet, followed by a sign nibble
            // (D for negative, C for positive) and led by a zero nibble when needed to fill whole
            // octets. -12.34 has digits 1234 plus D, five nibbles, giving 01 23 4d; 123 has digits
            // 123 plus C, giving 12 3c. No scale is written.
            CDROutputStream fixed = orb.newOutputStream();
            fixed.write_fixed(new BigDecimal("-12.34"));
            fixed.write_fixed(new BigDecimal("123"));
            assertArrayEquals(new byte[] {0x01, 0x23, 0x4d, 0x12, 0x3c}, fixed.toByteArray());
            InputStream fin = fixed.create_input_stream();
            // read_fixed returns the digits without a scale, here -1234, so moving the point two
            // places restores -12.34; 123 has scale 0 and needs no shift.
            assertEquals(new BigDecimal("-12.34"), fin.read_fixed().movePointLeft(2));
            assertEquals(new BigDecimal("123"), fin.read_fixed());

            // Hand-built little-endian encapsulation of 31 octets. Octet 1 at offset 0 is the
            // byte-order flag for little-endian, and octet 0 pads the short to offset 2. The int
            // follows at 4, the long at 8, the double at 16, the string length 3 at 24, and h, i,
            // NUL at 28 to 30.
            ByteBuffer le = ByteBuffer.allocate(31).order(ByteOrder.LITTLE_ENDIAN).put((byte) 1).put((byte) 0)
                .putShort((short) -3).putInt(-5).putLong(-7L).putDouble(-2.25).putInt(3).put(new byte[] {'h', 'i', 0});
            InputStream lin = orb.newInputStream(le.array(), 31, false);
            // The first read is the short, so the stream itself consumes the byte-order octet and
            // the padding; -3 then comes from offset 2.
            assertEquals(-3, lin.read_short()); assertEquals(-5, lin.read_long()); assertEquals(-7L, lin.read_longlong());
            assertEquals(-2.25, lin.read_double()); assertEquals("hi", lin.read_string());
            // After the string all 31 octets are used, so reading a further long raises MARSHAL.
            assertThrows(MARSHAL.class, lin::read_long);

            // Takes a buffer from the ordinary pool and returns it, so it is next in line for the
            // stream created below.
            var pool = orb.getBufferPool();
            byte[] mine = pool.getBuffer();
            pool.returnBuffer(mine);
            CDROutputStream po = orb.newOutputStream();
            // 5000 octets plus one more outgrow the stream's first buffer. The identity check
            // below shows that this first buffer went back to the ordinary pool once the data
            // moved on.
            po.write_octet_array(new byte[5000], 0, 5000);
            po.write_octet((byte) 9);
            assertTrue(mine == pool.getBuffer());
            // releaseBuffer hands the grown buffer to the large-data pool, so the next buffer
            // taken from that pool still holds the octet 9 at index 5000.
            po.releaseBuffer();
            assertEquals(9, orb.getLargeDataBufferPool().getBuffer()[5000]);
        } finally {
            orb.destroy();
        }
    }

    @Test
    void connectRegisterAndDisconnectExportAndWithdrawObjects() throws Exception {
        // The listener port is chosen in advance so that ior(c) can be checked against it; the
        // bootstrap port is a second free port.
        int port = TestOrbs.freePort();
        Properties props = new Properties();
        // Properties.putAll accepts the non-string ObjectResolver value, which setProperty could
        // not take.
        props.putAll(Map.of("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB", "com.ibm.CORBA.LocalHost", "127.0.0.1",
            "com.ibm.CORBA.BootstrapHost", "127.0.0.1", "com.ibm.CORBA.BootstrapPort", "" + TestOrbs.freePort(),
            "com.ibm.CORBA.ListenerPort", "" + port, "com.ibm.CORBA.enableClientCallbacks", "true",
            "com.ibm.CORBA.ObjectResolver", new ObjectResolver() { }));
        // plain uses only the loopback defaults from TestOrbs, while orb carries the listener
        // port, callbacks and resolver settings above.
        var plain = TestOrbs.init();
        var orb = (com.ibm.CORBA.iiop.ORB) org.omg.CORBA.ORB.init(new String[0], props);
        try {
            ObjectImpl s = servant();
            plain.connect(s);
            Profile p = ior(s).getProfile();
            assertEquals("IDL:test/Echo:1.0", ior(s).getTypeId());
            assertEquals("127.0.0.1", p.getHost());
            // Opening a socket to the profile's port shows that connecting started a listener
            // there.
            new Socket("127.0.0.1", p.getPort()).close();
            com.ibm.rmi.SubcontractRegistry reg = (com.ibm.rmi.SubcontractRegistry) plain.getSubcontractRegistry();
            // Connecting an already connected servant again must keep the same object key.
            plain.connect(s);
            assertEquals(p.getObjectKeyObject(), ior(s).getProfile().getObjectKeyObject());
            ObjectImpl x = servant();
            orb.connect(x);                  // numbered 0 in orb, as s is in plain
            // x belongs to orb, so disconnecting it through plain must leave both s's registration
            // and x's delegate unchanged.
            plain.disconnect(x);
            assertSame(s, reg.getServant(p.getObjectKeyObject()));
            assertFalse(x._get_delegate() instanceof DisconnectedDelegate);
            // Disconnecting through the owning ORB swaps in a DisconnectedDelegate and removes the
            // servant from the registry under its key.
            plain.disconnect(s);
            assertTrue(s._get_delegate() instanceof DisconnectedDelegate);
            assertNull(reg.getServant(p.getObjectKeyObject()));
            // Registering a fresh servant on the profile taken from the now disconnected s raises
            // OBJ_ADAPTER.
            assertThrows(OBJ_ADAPTER.class, () -> plain.register(servant(), p));

            ObjectImpl c = servant(), r0 = servant(), r1 = servant(), r2 = servant(), cb = servant();
            orb.connect(c);
            assertEquals(port, ior(c).getProfile().getPort());
            Profile prof = orb.getTransportManager().getServerIIOPProfile();
            // Covers the three register overloads: without a key, the object key carries
            // subcontract id 1; with raw bytes or a UserKeyImpl, those bytes come back as the user
            // key.
            orb.register(r0, prof);
            orb.register(r1, "k1".getBytes(), prof);
            orb.register(r2, new UserKeyImpl("k2".getBytes()), prof);
            ObjectKey k1 = ior(r1).getProfile().getObjectKeyObject();
            assertEquals(1, ior(r0).getProfile().getObjectKeyObject().getSubcontractId());
            assertArrayEquals("k1".getBytes(), k1.getUserKey());
            assertArrayEquals("k2".getBytes(), ior(r2).getProfile().getObjectKeyObject().getUserKey());
            // unregister behaves as disconnect does: the servant gets a DisconnectedDelegate and
            // the registry has no servant under the key.
            orb.unregister(r1);
            assertTrue(r1._get_delegate() instanceof DisconnectedDelegate);
            assertNull(((com.ibm.rmi.SubcontractRegistry) orb.getSubcontractRegistry()).getServant(k1));
            // internalConnect gives cb a delegate whose IOR carries no profile.
            orb.internalConnect(cb);
            assertNull(ior(cb).getProfile());
        } finally {
            plain.destroy();
            orb.destroy();
        }
    }

    /**
     * Writes the line plus a newline to f, replacing any content, and returns the file's URL, so
     * that one file can point to another.
     */
    static String url(File f, String line) throws Exception {
        Files.write(f.toPath(), (line + "\n").getBytes());
        return f.toURI().toURL().toString();
    }

    @Test
    void stringifiedReferencesResolve() throws Exception {
        var orb = TestOrbs.init();
        var other = TestOrbs.init();
        File dir = Files.createTempDirectory("ior").toFile();
        try {
            ObjectImpl s = servant(), o = servant();
            String str = orb.object_to_string(s), ostr = other.object_to_string(o);
            // A reference stringified by another ORB resolves here to an equal IOR.
            assertEquals(ior(o), ior(orb.string_to_object(ostr)));
            // The string for a null reference resolves back to null.
            assertNull(orb.string_to_object(orb.object_to_string(null)));
            // A LocalObject cannot be stringified and raises MARSHAL.
            assertThrows(MARSHAL.class, () -> orb.object_to_string(new LocalObject()));
            assertEquals(ior(s), ior(orb.IORToObject(orb.objectToIOR(s))));

            // Chain of files: file 1 holds the IOR string, file 2 holds the URL of file 1, and
            // file 3 holds the URL of file 2. Following two hops resolves, while three hops raise
            // BAD_PARAM.
            String u1 = url(new File(dir, "1"), str), u2 = url(new File(dir, "2"), u1), u3 = url(new File(dir, "3"), u2);
            assertEquals(ior(s), ior(orb.string_to_object(u2)));
            assertThrows(BAD_PARAM.class, () -> orb.string_to_object(u3));

            Profile p = ior(s).getProfile();
            // Percent-escapes every byte of the object key; for example, byte 0x0a becomes %0a, so
            // binary keys survive inside the corbaloc URL.
            StringBuilder key = new StringBuilder();
            for (byte x : p.getObjectKeyObject().getBytes()) {
                key.append(String.format("%%%02x", x & 0xff));
            }
            Profile loc = ior(orb.string_to_object("corbaloc:iiop:127.0.0.1:" + p.getPort() + "/" + key)).getProfile();
            assertEquals(p.getObjectKeyObject(), loc.getObjectKeyObject());
            assertEquals(p.getPort(), loc.getPort());
            // corbaloc:rir looks the name up among the initial references, so it has to be
            // registered first.
            orb.register_initial_reference("EchoRef", s);
            assertEquals(ior(s), ior(orb.string_to_object("corbaloc:rir:/EchoRef")));
            // Malformed hex after IOR: and an unknown scheme both raise BAD_PARAM.
            assertThrows(BAD_PARAM.class, () -> orb.string_to_object("IOR:zz"));
            assertThrows(BAD_PARAM.class, () -> orb.string_to_object("nosuchscheme:x"));
        } finally {
            orb.destroy();
            other.destroy();
        }
    }

    /**
     * Partner version with the given major and minor and an extended part of 0.
     */
    static PartnerVersion pv(int major, int minor) {
        return new PartnerVersion() {
            public short getPartnerMajor() { return (short) major; }
            public short getPartnerMinor() { return (short) minor; }
            public short getPartnerExtended() { return 0; }
        };
    }

    @Test
    void partnerVersionAndCodeSets() {
        // The UTF8 and UTF16 settings decide the native char and wchar code sets that are checked
        // against the code set component below.
        var orb = TestOrbs.init("com.ibm.CORBA.ORBCharEncoding", "UTF8",
            "com.ibm.CORBA.ORBWCharDefault", "UTF16");
        try {
            short major = PartnerVersionUtil.getORB_MAJOR(), minor = PartnerVersionUtil.getORB_MINOR();
            // The version packs major into the high 16 bits and minor into the low 16; for
            // example, major 1 and minor 2 give 0x00010002.
            assertEquals(major << 16 | minor, orb.getPartnerVersion());
            // The service context data is an 8-octet encapsulation: the byte-order flag at offset
            // 0, one pad octet, the extended version as a ushort at 2, and the packed version as a
            // ulong at 4.
            byte[] ctx = orb.getPartnerServiceCtx().getData();
            assertEquals(8, ctx.length);
            InputStream in = orb.newInputStream(ctx, 8, false);
            assertEquals(orb.getPartnerExtended(), in.read_ushort());
            assertEquals(orb.getPartnerVersion(), in.read_ulong());

            CodeSetComponentInfo cs = orb.getCodeSetComponentInfo();
            assertEquals(0x05010001, cs.getCharCodeSet());
            assertEquals(0x00010109, cs.getWCharCodeSet());
            OutputStream out = orb.create_output_stream();
            // é takes two octets in UTF-8, so with the terminating NUL the string length written
            // is 3.
            out.write_string("\u00e9");
            assertEquals(3, out.create_input_stream().read_ulong());

            // The CodeBase IOR given for the ORB's own version must equal the one given for a
            // partner with a higher minor.
            IOR a = (IOR) orb.getServantIOR(pv(major, minor));
            assertEquals("IDL:omg.org/SendingContext/CodeBase:1.0", a.getTypeId());
            assertEquals(a, orb.getServantIOR(pv(major, minor + 1)));
        } finally {
            orb.destroy();
        }
    }
}
