/*
 * Stand-in for the CMDB's marker interface of attribute-name holders (no member is used here).
 */
package com.torvaren.ione.v2.cmdb.api.pojo;

public interface AttributeName {
}
