/*
 * Wraps raw bytes, or the bytes of a string, as a ByteSource through SerializableByteSource.
 */
package com.torvaren.ione.v2.security.web.permission.util;

import org.apache.shiro.util.ByteSource;

public class ByteSourceUtil {
	
	public static ByteSource bytes(byte[] bytes){
		return new SerializableByteSource(bytes);
	}
	
	public static ByteSource bytes(String text){
        // getBytes() without a charset uses the platform default encoding.
        return new SerializableByteSource(text.getBytes());
    }
	
}
