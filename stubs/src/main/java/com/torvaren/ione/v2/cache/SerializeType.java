/*
 * Stand-in for the platform cache's value encodings; the in-process store keeps the objects
 * themselves whatever is asked.
 */
package com.torvaren.ione.v2.cache;

public enum SerializeType {
    BINARY
}
