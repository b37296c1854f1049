/*
 * Wraps a salt byte array so that authentication info holding it can be serialized. The hex and
 * Base64 forms are computed from the same array on each call.
 */
package com.torvaren.ione.v2.security.web.permission.util;

import java.io.Serializable;

import org.apache.shiro.codec.Base64;
import org.apache.shiro.codec.Hex;
import org.apache.shiro.util.ByteSource;

/**
 * 可序列化的 ByteSource（Shiro 的 SimpleByteSource 不可序列化，而认证信息会被序列化缓存）
 */
public class SerializableByteSource implements ByteSource, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The array is kept as given and getBytes returns it unchanged, so later changes to it show
     * through.
     */
    private final byte[] bytes;

    public SerializableByteSource(byte[] bytes) {
        this.bytes = bytes;
    }

    @Override
    public byte[] getBytes() {
        return bytes;
    }

    @Override
    public String toHex() {
        return Hex.encodeToString(bytes);
    }

    @Override
    public String toBase64() {
        return Base64.encodeToString(bytes);
    }

    @Override
    public boolean isEmpty() {
        return bytes == null || bytes.length == 0;
    }

    @Override
    public String toString() {
        return toBase64();
    }
}
