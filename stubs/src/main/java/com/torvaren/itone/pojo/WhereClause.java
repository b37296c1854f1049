/*
 * Stand-in for the platform's query where-tree. JSON shapes: {"simple":{"name","op","value"}},
 * {"and":[clause, ...]}, {"or":[clause, ...]}; the deserializer picks the subclass by the key.
 */
package com.torvaren.itone.pojo;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONType;
import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.JSONToken;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

@JSONType(deserializer = WhereClause.Deserializer.class)
public abstract class WhereClause {

    public static final class Deserializer implements ObjectDeserializer {
        @Override
        @SuppressWarnings("unchecked")
        public <T> T deserialze(DefaultJSONParser parser, Type type, Object fieldName) {
            Object value = parser.parse(fieldName);
            if (value != null && !(value instanceof JSONObject)) {
                throw new JSONException("a where clause is a JSON object, not " + value);
            }
            return (T) fromJson((JSONObject) value);
        }

        @Override
        public int getFastMatchToken() {
            return JSONToken.LBRACE;
        }

        private static WhereClause fromJson(JSONObject json) {
            if (json == null) {
                return null;
            }
            if (json.containsKey("simple")) {
                return new SimpleWhereClause(json.getObject("simple", ClauseCondition.class));
            }
            if (json.containsKey("and")) {
                return new AndWhereClause(children(json.getJSONArray("and")));
            }
            if (json.containsKey("or")) {
                return new OrWhereClause(children(json.getJSONArray("or")));
            }
            throw new JSONException("a where clause has one of the keys simple, and, or: " + json);
        }

        private static List<WhereClause> children(JSONArray array) {
            List<WhereClause> clauses = new ArrayList<>();
            if (array != null) {
                for (int i = 0; i < array.size(); i++) {
                    clauses.add(fromJson(array.getJSONObject(i)));
                }
            }
            return clauses;
        }
    }
}
