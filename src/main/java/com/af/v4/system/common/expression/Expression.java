/*
 * Fills {name} and {a.b} placeholders in a template with values found by walking nested maps in
 * params, and throws when any path has no value.
 */
package com.af.v4.system.common.expression;

import com.af.v4.system.common.core.exception.ServiceException;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// 模板解析：{name}、{a.b} 取参数中该路径的值
public final class Expression {
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{([\\w.]+)}");

    private Expression() {
    }

    public static Object run(String source, Map<String, Object> params) {
        return PLACEHOLDER.matcher(source).replaceAll(match -> {
            Object value = params;
            for (String key : match.group(1).split("\\.")) {
                // Stepping through a value that is not a Map gives null, so {a.b} where a is "x"
                // counts as missing, and so does a null params.
                value = value instanceof Map<?, ?> map ? map.get(key) : null;
            }
            if (value == null) {
                throw new ServiceException("模板参数[" + match.group(1) + "]没有值");
            }
            // quoteReplacement keeps $ and \ in values literal instead of treating them as group
            // references.
            return Matcher.quoteReplacement(value.toString());
        });
    }
}
