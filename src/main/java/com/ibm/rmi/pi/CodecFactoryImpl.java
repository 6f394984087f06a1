/*
 * Builds Codecs that turn Anys into CDR encapsulation bytes and back. create_codec checks the
 * requested encoding and fixes the GIOP minor version each CdrCodec writes and reads with;
 * encoding writes the byte-order octet and then the data, and decoding checks that octet in open
 * before reading.
 */
package com.ibm.rmi.pi;

import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.rmi.corba.AnyImpl;
import com.ibm.rmi.iiop.CDROutputStream;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_TYPECODE;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TypeCode;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecFactory;
import org.omg.IOP.CodecFactoryPackage.UnknownEncoding;
import org.omg.IOP.CodecPackage.FormatMismatch;
import org.omg.IOP.CodecPackage.TypeMismatch;
import org.omg.IOP.ENCODING_CDR_ENCAPS;
import org.omg.IOP.Encoding;

/**
 * Gives Codecs for CDR encapsulations of GIOP 1.0 to 1.2.
 */
public class CodecFactoryImpl extends LocalObject implements CodecFactory {
    private final com.ibm.rmi.corba.ORB orb;

    public CodecFactoryImpl(com.ibm.rmi.corba.ORB orb) {
        this.orb = orb;
    }

    public Codec create_codec(Encoding enc) throws UnknownEncoding {
        // Only CDR encapsulation 1.0, 1.1 and 1.2 pass; for example 1.3, or a major version of 2,
        // gives UnknownEncoding.
        if (enc.format != ENCODING_CDR_ENCAPS.value || enc.major_version != 1 || enc.minor_version < 0
            || enc.minor_version > 2) {
            throw new UnknownEncoding("Encoding " + enc.format + " " + enc.major_version + "." + enc.minor_version);
        }
        return new CdrCodec(orb, enc.minor_version);
    }

    /** Encodes Anys and values as CDR encapsulations of one GIOP minor version. */
    private static final class CdrCodec extends LocalObject implements Codec {
        private final com.ibm.rmi.corba.ORB orb;
        private final int minor;

        CdrCodec(com.ibm.rmi.corba.ORB orb, int minor) {
            this.orb = orb;
            this.minor = minor;
        }

        public byte[] encode(Any data) {
            return encode(data, true);
        }

        public byte[] encode_value(Any data) {
            return encode(data, false);
        }

        private byte[] encode(Any data, boolean withType) {
            CDROutputStream out = new CDROutputStream(orb, minor);
            // The byte-order octet comes first so the reader can learn the byte order.
            out.putEndian();
            // With the type, the TypeCode precedes the value; without it only the value is
            // written, so decode_value needs the TypeCode from its caller.
            if (withType) {
                out.write_any(data);
            } else {
                data.write_value(out);
            }
            // The bytes are taken before releaseBuffer gives up the stream's buffer.
            byte[] bytes = out.toByteArray();
            out.releaseBuffer();
            return bytes;
        }

        public Any decode(byte[] data) throws FormatMismatch {
            try {
                return open(data).read_any();
            } catch (SystemException e) {
                // Any system exception while reading counts as malformed data.
                throw new FormatMismatch(e.toString());
            }
        }

        /** TypeMismatch when tc cannot describe a value, FormatMismatch when the data is bad. */
        public Any decode_value(byte[] data, TypeCode tc) throws FormatMismatch, TypeMismatch {
            CDRInputStream in = open(data);
            AnyImpl any = new AnyImpl(orb);
            try {
                any.read_value(in, tc);
            } catch (BAD_TYPECODE | NO_IMPLEMENT e) {
                throw new TypeMismatch(e.toString());
            } catch (SystemException e) {
                throw new FormatMismatch(e.toString());
            }
            return any;
        }

        /** A stream over an encapsulation, past its byte order octet. */
        private CDRInputStream open(byte[] data) throws FormatMismatch {
            // The first octet is the byte-order flag and must be 0 or 1; null or empty data is
            // rejected too.
            if (data == null || data.length == 0 || (data[0] & 0xff) > 1) {
                throw new FormatMismatch("Not a CDR encapsulation");
            }
            CDRInputStream in = new CDRInputStream(orb, data, 0, data.length, false, minor);
            in.consumeEndian();
            return in;
        }
    }
}
