/*
 * Stand-in for the platform cache's store kinds; ORDINARY is the in-process store.
 */
package com.torvaren.ione.v2.cache;

public enum StoreType {
    ORDINARY
}
