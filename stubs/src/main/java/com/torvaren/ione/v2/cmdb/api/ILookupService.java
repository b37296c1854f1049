/*
 * Stand-in for the CMDB's lookup (enumeration) service.
 */
package com.torvaren.ione.v2.cmdb.api;

import com.torvaren.ione.v2.cmdb.api.pojo.Lookup;

import java.util.List;

public interface ILookupService {

    List<Lookup> queryList(String lookupType);
}
