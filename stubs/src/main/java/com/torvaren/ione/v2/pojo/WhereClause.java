/*
 * Stand-in for the CMDB's shared where-tree (com.torvaren.ione.v2.pojo), used by the CMDB stand-in's
 * queries. JSON shapes: {"simple":{"name","op","value"}}, {"and":[clause, ...]}, {"or":[clause, ...]};
 * the deserializer picks the subclass by the key.
 */
package com.torvaren.ione.v2.pojo;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONType;
import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.JSONToken;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.parser.deserializer.JavaBeanDeserializer;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

@JSONType(deserializer = WhereClause.Codec.class)
public abstract class WhereClause {

    /**
     * AND of the given clauses, nulls skipped; a single remaining clause is returned as it is.
     */
    public static WhereClause and(WhereClause... clauses) {
        AndWhereClause and = new AndWhereClause();
        for (WhereClause clause : clauses) {
            if (clause != null) {
                and.add(clause);
            }
        }
        if (and.getAnd().isEmpty()) {
            return null;
        }
        return and.getAnd().size() == 1 ? and.getAnd().get(0) : and;
    }

    /**
     * Rebuilds a clause from its JSON form (a JSONObject/Map) or returns the clause given.
     */
    public static WhereClause of(Object json) {
        if (json == null || json instanceof WhereClause) {
            return (WhereClause) json;
        }
        JSONObject o = json instanceof JSONObject ? (JSONObject) json : (JSONObject) JSON.toJSON(json);
        if (o.containsKey("simple")) {
            ClauseCondition c = o.getObject("simple", ClauseCondition.class);
            return new SimpleWhereClause(c.getName(), c.getOp(), c.getValue());
        }
        String key = o.containsKey("and") ? "and" : "or";
        List<Object> items = o.getJSONArray(key);
        if (items == null) {
            throw new JSONException("not a where clause: " + o);
        }
        WhereClause[] clauses = items.stream().map(WhereClause::of).toArray(WhereClause[]::new);
        return "and".equals(key) ? new AndWhereClause().add(clauses) : new OrWhereClause().add(clauses);
    }

    /**
     * fastjson codec: a JavaBeanDeserializer so that both parsing and JSONObject conversion use it.
     */
    public static class Codec extends JavaBeanDeserializer {
        public Codec() {
            super(ParserConfig.getGlobalInstance(), WhereClause.class);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T deserialze(DefaultJSONParser parser, Type type, Object fieldName) {
            return (T) of(parser.parse(fieldName));
        }

        @Override
        public Object createInstance(Map<String, Object> map, ParserConfig config) {
            return of(map);
        }

        @Override
        public int getFastMatchToken() {
            return JSONToken.LBRACE;
        }
    }
}
