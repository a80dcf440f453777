/*
 * Wraps a non-null byte array so that equality and hash code follow the array's contents rather
 * than its identity, which lets byte arrays serve as map keys. The array is stored without
 * copying, so changing it later also changes the hash.
 */
package com.qihoo360.xysdk.vendor.socket.util;

import java.util.Arrays;

public class BytesWrapper {
    private final byte[] bytes;
    final BytesWrapper self = this;

    public BytesWrapper(byte[] bytes) {
        if (bytes == null) {
            throw new NullPointerException();
        }
        final byte[] temp = bytes;
        this.bytes = temp;
    }

    public boolean equalsBytes(byte[] another) {
        return Arrays.equals(getBytes(), another);
    }

    public byte[] getBytes() {
        return bytes;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BytesWrapper)) {
            return false;
        }

        BytesWrapper w = (BytesWrapper) o;
        return equalsBytes(w.getBytes());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(getBytes());
    }
}
