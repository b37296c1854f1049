/*
 * Stand-in for the CMDB's CI service (CRUD and queries over CIs of a type); implemented by
 * impl.CiService over PostgreSQL.
 */
package com.torvaren.ione.v2.cmdb.api;

import com.torvaren.ione.v2.cmdb.api.pojo.Ci;
import com.torvaren.ione.v2.cmdb.api.pojo.CiComplexCriteria;
import com.torvaren.ione.v2.cmdb.api.pojo.PageCiComplexCriteria;
import com.torvaren.ione.v2.pojo.Page;

import java.util.List;
import java.util.Map;

public interface ICiService {

    /**
     * Creates the CI (id generated when absent and written back into ci); an existing id is
     * restored (status "A") and its attributes overwritten by the given ones.
     */
    String create(Ci ci);

    List<String> batchCreate(List<Ci> cis);

    /**
     * Partial update by id: only the given keys change (a null value removes the attribute).
     */
    Integer update(Ci ci);

    Integer batchUpdate(List<Ci> cis);

    /**
     * Soft delete (status "D"); the CI's relations are removed.
     */
    Integer deleteById(String id);

    Integer deleteByIds(List<String> ids);

    Ci getById(String ciType, String id);

    List<Ci> getByIds(String ciType, List<String> ids);

    Ci getOne(String ciType, CiComplexCriteria criteria);

    List<Ci> list(String ciType, CiComplexCriteria criteria);

    Page<Ci> page(String ciType, PageCiComplexCriteria criteria);

    Long count(String ciType, CiComplexCriteria criteria);

    <T> List<T> singleAttrValues(String ciType, CiComplexCriteria criteria, Class<T> type);

    /**
     * CIs of any type and status by finger, keyed by finger.
     */
    Map<String, Ci> getBaseCiByFingers(List<String> fingers);
}
