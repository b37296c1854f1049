/*
 * Stand-in for the platform's page of results, the same shape as the CMDB's page.
 */
package com.torvaren.itone.pojo;

public class Page<T> extends com.torvaren.ione.v2.pojo.Page<T> {
}
