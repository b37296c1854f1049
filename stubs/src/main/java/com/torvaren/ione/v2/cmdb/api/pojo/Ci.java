/*
 * Stand-in for the CMDB's configuration item: a plain map of snake_case attribute keys
 * (id, type, status, finger, name, display_name, domain, create_user, ...), with typed views.
 * A translated REFERENCE/LOOKUP value is a map {id, display_name}; getString gives its id.
 */
package com.torvaren.ione.v2.cmdb.api.pojo;

import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.JSONToken;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.parser.deserializer.JavaBeanDeserializer;
import com.alibaba.fastjson.util.TypeUtils;

import java.lang.reflect.Type;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Ci extends HashMap<String, Object> {

    static {
        // fastjson converts a JSONObject to a Map subclass only through a registered bean codec
        ParserConfig.getGlobalInstance().putDeserializer(Ci.class, new Codec(Ci.class));
        ParserConfig.getGlobalInstance().putDeserializer(Relation.class, new Codec(Relation.class));
    }

    public Ci() {
    }

    public Ci(Map<String, ?> source) {
        super(source);
    }

    public String getId() {
        return getString("id");
    }

    public void setId(String id) {
        put("id", id);
    }

    public String getType() {
        return getString("type");
    }

    public void setType(String type) {
        put("type", type);
    }

    public String getName() {
        return getString("name");
    }

    public void setName(String name) {
        put("name", name);
    }

    public String getDisplayName() {
        return getString("display_name");
    }

    public void setDisplayName(String displayName) {
        put("display_name", displayName);
    }

    public String getDomain() {
        return getString("domain");
    }

    public void setDomain(String domain) {
        put("domain", domain);
    }

    public String getCode() {
        return getString("code");
    }

    public String getFinger() {
        return getString("finger");
    }

    public void setFinger(String finger) {
        put("finger", finger);
    }

    public void setStatus(String status) {
        put("status", status);
    }

    public void setCreateUser(String user) {
        put("create_user", user);
    }

    public void setModifyUser(String user) {
        put("modify_user", user);
    }

    public void setCreateTime(Date time) {
        put("create_time", time);
    }

    public void setModifyTime(Date time) {
        put("modify_time", time);
    }

    public String getString(String key) {
        Object value = get(key);
        if (value instanceof Map) {
            value = ((Map<?, ?>) value).get("id");
        }
        return value == null ? null : value.toString();
    }

    public Boolean getBoolean(String key) {
        Object value = get(key);
        if (value == null || value instanceof Boolean) {
            return (Boolean) value;
        }
        return "true".equalsIgnoreCase(value.toString());
    }

    public Integer getInteger(String key) {
        return TypeUtils.castToInt(get(key));
    }

    public Date getDate(String key) {
        return TypeUtils.castToDate(get(key));
    }

    public Map<String, Object> getMap(String key) {
        return getCi(key);
    }

    public String getMapDisplayName(String key) {
        Object value = get(key);
        if (value instanceof Map) {
            Object name = ((Map<?, ?>) value).get("display_name");
            return name == null ? null : name.toString();
        }
        return value == null ? null : value.toString();
    }

    @SuppressWarnings("unchecked")
    public Ci getCi(String key) {
        Object value = get(key);
        if (value == null || value instanceof Ci) {
            return (Ci) value;
        }
        return new Ci((Map<String, ?>) value);
    }

    /**
     * fastjson codec, so that a JSONObject converts to a Ci (or Relation) too, not only parsed text.
     */
    private static class Codec extends JavaBeanDeserializer {
        Codec(Class<? extends Ci> type) {
            super(ParserConfig.getGlobalInstance(), type);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T deserialze(DefaultJSONParser parser, Type type, Object fieldName) {
            Map<String, Object> map = parser.parseObject();
            return map == null ? null : (T) createInstance(map, parser.getConfig());
        }

        @Override
        public Object createInstance(Map<String, Object> map, ParserConfig config) {
            Ci ci = (Ci) createInstance(null, clazz);
            ci.putAll(map);
            return ci;
        }

        @Override
        public int getFastMatchToken() {
            return JSONToken.LBRACE;
        }
    }
}
