package com.ibm.rmi.iiop;

import java.util.ArrayDeque;

/**
 * A pool of byte buffers of one size. Output streams take their buffer from it and give it
 * back when they are done; at most capacity buffers are kept.
 */
public class BufferPool {

    private final String name;
    private final int bufferSize;
    private final int capacity;
    private final ArrayDeque<byte[]> free = new ArrayDeque<byte[]>();

    public BufferPool(String name, int bufferSize, int capacity) {
        this.name = name;
        this.bufferSize = bufferSize;
        this.capacity = capacity;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    /** Returns a pooled buffer, or a new one when the pool is empty. */
    public synchronized byte[] getBuffer() {
        byte[] buffer = free.poll();
        return (buffer != null) ? buffer : new byte[bufferSize];
    }

    /** Keeps the buffer for reuse if it has the pool's size and the pool is not full. */
    public synchronized void returnBuffer(byte[] buffer) {
        if (buffer != null && buffer.length == bufferSize && free.size() < capacity) {
            free.push(buffer);
        }
    }

    public String toString() {
        return name + "[" + bufferSize + "]";
    }
}
