/*
 * Stand-in for the platform's template renderer: ${expr} templates evaluated with commons-jexl3
 * against a map of variables, each template compiled once and cached.
 */
package com.torvaren.itone.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JxltEngine;
import org.apache.commons.jexl3.MapContext;

public enum JexlCache {
    INS;

    private final JxltEngine engine = new JexlBuilder().create().createJxltEngine();
    private final Map<String, JxltEngine.Expression> expressions = new ConcurrentHashMap<>();

    public String template(String template, Map<String, Object> context) {
        JxltEngine.Expression expression = expressions.computeIfAbsent(template, engine::createExpression);
        return String.valueOf(expression.evaluate(new MapContext(context)));
    }
}
