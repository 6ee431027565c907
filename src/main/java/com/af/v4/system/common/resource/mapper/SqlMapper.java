/*
 * Registry of named SQL files. sql.json is read from the classpath when the component is created.
 * getResource looks up a name, reads the file at the entry's path, and pairs that text with the
 * entry's params object.
 */
package com.af.v4.system.common.resource.mapper;

import com.af.v4.system.common.core.exception.ServiceException;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Component;

/**
 * SQL 文件注册表：应用 classpath 下的 sql.json，{"名称": {"path": "SQL文件路径", "params": {...}}}
 */
@Component
public class SqlMapper {
    /**
     * As a field initializer, a missing or malformed sql.json makes bean creation fail.
     */
    private final JSONObject registry = new JSONObject(read("sql.json"));

    public SqlResource getResource(String name) {
        JSONObject entry = registry.optJSONObject(name);
        if (entry == null) {
            throw new ServiceException("未注册的SQL[" + name + "]");
        }
        // The SQL file is read again on every call. An entry without path throws JSONException,
        // and missing params default to a new empty object.
        return new SqlResource(read(entry.getString("path")), entry.optJSONObject("params", new JSONObject()));
    }

    private static String read(String path) {
        try {
            // Paths are resolved on the classpath, and the text is decoded as UTF-8.
            return new ClassPathResource(path).getContentAsString(StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static class SqlResource {
        private final String source;
        private final JSONObject jsonParams;

        public SqlResource(String source, JSONObject jsonParams) {
            this.source = source;
            this.jsonParams = jsonParams;
        }

        public String getSource() {
            return source;
        }

        public JSONObject getJsonParams() {
            return jsonParams;
        }
    }
}
