/*
 * Stand-in for the CMDB's CI service over PostgreSQL (table cmdb_ci; see Store, CiQuery).
 */
package com.torvaren.ione.v2.cmdb.api.impl;

import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;
import com.google.common.base.Preconditions;
import com.torvaren.ione.v2.cmdb.api.ICiService;
import com.torvaren.ione.v2.cmdb.api.pojo.Ci;
import com.torvaren.ione.v2.cmdb.api.pojo.CiComplexCriteria;
import com.torvaren.ione.v2.cmdb.api.pojo.PageCiComplexCriteria;
import com.torvaren.ione.v2.pojo.Page;
import com.torvaren.itone.core.util.Md5Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CiService implements ICiService {

    @Override
    public String create(Ci ci) {
        Preconditions.checkNotNull(ci, "{ci} can't be null !");
        Preconditions.checkNotNull(ci.getType(), "{ci.type} can't be null !");
        if (ci.getFinger() == null) {
            finger(ci);
        }
        if (ci.getFinger() != null) {
            // a CI of the type with this finger (an active one first) is overwritten and active again
            Store.strings("SELECT id FROM cmdb_ci WHERE type = ? AND finger = ? ORDER BY status = 'A' DESC LIMIT 1",
                    ci.getType(), ci.getFinger()).forEach(ci::setId);
        }
        Store.newId(ci);
        ci.putIfAbsent("status", "A");
        return Store.insert("cmdb_ci", Store.CI, ci, "ON CONFLICT (id) DO UPDATE SET type = EXCLUDED.type, "
                + "status = EXCLUDED.status, finger = COALESCE(EXCLUDED.finger, cmdb_ci.finger), "
                + "attributes = cmdb_ci.attributes || EXCLUDED.attributes");
    }

    @Override
    public List<String> batchCreate(List<Ci> cis) {
        List<String> ids = new ArrayList<>(cis.size());
        cis.forEach(ci -> ids.add(create(ci)));
        return ids;
    }

    @Override
    public Integer update(Ci ci) {
        Preconditions.checkNotNull(ci, "{ci} can't be null !");
        Preconditions.checkNotNull(ci.getId(), "{ci.id} can't be null !");
        return Store.update("UPDATE cmdb_ci SET type = COALESCE(?, type), status = COALESCE(?, status), "
                        + "finger = COALESCE(?, finger), attributes = jsonb_strip_nulls(attributes || ?::jsonb) "
                        + "WHERE id = ?", ci.getType(), Store.text(ci.get("status")), ci.getFinger(),
                Store.attributes(ci, Store.CI), ci.getId());
    }

    @Override
    public Integer batchUpdate(List<Ci> cis) {
        return cis.stream().mapToInt(this::update).sum();
    }

    @Override
    public Integer deleteById(String id) {
        return deleteByIds(Collections.singletonList(id));
    }

    @Override
    public Integer deleteByIds(List<String> ids) {
        int count = Store.update("UPDATE cmdb_ci SET status = 'D' WHERE id = ANY(?) AND status <> 'D'", ids);
        Store.update("DELETE FROM cmdb_relation WHERE source = ANY(?) OR destination = ANY(?)", ids, ids);
        return count;
    }

    @Override
    public Ci getById(String ciType, String id) {
        List<Ci> cis = getByIds(ciType, Collections.singletonList(id));
        return cis.isEmpty() ? null : cis.get(0);
    }

    @Override
    public List<Ci> getByIds(String ciType, List<String> ids) {
        return list(ciType, new CiComplexCriteria().andIn("id", ids).setNotTrans());
    }

    @Override
    public Ci getOne(String ciType, CiComplexCriteria criteria) {
        List<Ci> cis = query(ciType, criteria).list(1, 0);
        return cis.isEmpty() ? null : cis.get(0);
    }

    @Override
    public List<Ci> list(String ciType, CiComplexCriteria criteria) {
        return query(ciType, criteria).list(-1, 0);
    }

    @Override
    public Page<Ci> page(String ciType, PageCiComplexCriteria criteria) {
        int size = Math.max(1, criteria.getPageSize());
        int index = Math.max(1, criteria.getPageIndex());
        CiQuery query = query(ciType, criteria);
        int total = (int) query.count();
        List<Ci> data = query.list(size, (index - 1) * size);
        return new Page<>(total, (total + size - 1) / size, size, index, data);
    }

    @Override
    public Long count(String ciType, CiComplexCriteria criteria) {
        return query(ciType, criteria).count();
    }

    @Override
    public <T> List<T> singleAttrValues(String ciType, CiComplexCriteria criteria, Class<T> type) {
        String name = criteria.getAttributes().isEmpty() ? "id" : criteria.getAttributes().get(0);
        List<T> values = new ArrayList<>();
        for (Ci ci : list(ciType, criteria)) {
            Object value = ci.get(name);
            values.add(TypeUtils.cast(value instanceof Map ? ((Map<?, ?>) value).get("id") : value, type,
                    ParserConfig.getGlobalInstance()));
        }
        return values;
    }

    @Override
    public Map<String, Ci> getBaseCiByFingers(List<String> fingers) {
        Map<String, Ci> found = new HashMap<>();
        for (Ci ci : Store.cis("SELECT to_jsonb(t) FROM cmdb_ci t WHERE t.finger = ANY(?) ORDER BY t.status = 'A'",
                fingers)) {
            found.put(ci.getFinger(), ci);
        }
        return found;
    }

    /**
     * Sets the finger Fingers.genFinger gives (MD5 of the unique attribute values joined in attribute
     * order) when the type has unique attributes and each has a value.
     */
    private static void finger(Ci ci) {
        StringBuilder values = new StringBuilder();
        boolean unique = false;
        for (Ci def : new CiAttributeService().queryList(ci.getType())) {
            if (Boolean.TRUE.equals(def.getBoolean("is_unique"))) {
                Object value = ci.get(def.getName());
                if (value == null) {
                    return;
                }
                values.append(value);
                unique = true;
            }
        }
        if (unique) {
            ci.setFinger(Md5Utils.computeMd5(values.toString()));
        }
    }

    private static CiQuery query(String ciType, CiComplexCriteria criteria) {
        return new CiQuery(ciType, criteria == null ? new CiComplexCriteria() : criteria, Store.isRelationType(ciType));
    }
}
