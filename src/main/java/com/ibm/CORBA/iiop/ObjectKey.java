package com.ibm.CORBA.iiop;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * The object key of a profile. A key made by this ORB holds a magic number, the id of the server
 * subcontract that owns it, the object's number and the user's key; any other key (an INS name,
 * for instance) is kept as raw bytes and has subcontract id -1.
 */
public class ObjectKey {
    private static final int MAGIC = 0x49424d4b;
    private static final int HEADER = 16;

    private final byte[] bytes;
    private final int subcontractId;
    private final long objectId;

    /** Wraps key bytes received from the wire or given by a user. */
    public ObjectKey(byte[] bytes) {
        this.bytes = bytes;
        ByteBuffer b = ByteBuffer.wrap(bytes);
        if (bytes.length >= HEADER && b.getInt(0) == MAGIC) {
            subcontractId = b.getInt(4);
            objectId = b.getLong(8);
        } else {
            subcontractId = -1;
            objectId = -1;
        }
    }

    /** Makes the key of an object exported by this ORB. */
    public ObjectKey(int subcontractId, long objectId, UserKey userKey) {
        byte[] user = (userKey == null) ? new byte[0] : userKey.getBytes();
        this.bytes = ByteBuffer.allocate(HEADER + user.length).putInt(MAGIC).putInt(subcontractId)
            .putLong(objectId).put(user).array();
        this.subcontractId = subcontractId;
        this.objectId = objectId;
    }

    public byte[] getBytes() {
        return bytes;
    }

    /** The id of the server subcontract that made this key, or -1. */
    public int getSubcontractId() {
        return subcontractId;
    }

    public long getObjectId() {
        return objectId;
    }

    /** The user's part of a key made by this ORB. */
    public byte[] getUserKey() {
        return (subcontractId < 0) ? bytes : Arrays.copyOfRange(bytes, HEADER, bytes.length);
    }

    public boolean equals(Object o) {
        return (o instanceof ObjectKey) && Arrays.equals(bytes, ((ObjectKey) o).bytes);
    }

    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    public String toString() {
        return (subcontractId < 0) ? new String(bytes) : "ObjectKey[" + subcontractId + ":" + objectId + "]";
    }
}
