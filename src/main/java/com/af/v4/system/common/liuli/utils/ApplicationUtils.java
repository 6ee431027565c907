/*
 * Spring component that returns the properties under the application prefix as a map, binding them
 * again on every call.
 */
package com.af.v4.system.common.liuli.utils;

import java.util.Map;

import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Component
public class ApplicationUtils {
    private final Environment environment;

    public ApplicationUtils(Environment environment) {
        this.environment = environment;
    }

    // 应用配置 application 下的值
    public Map<String, Object> getValues() {
        // orElse returns an empty immutable map when nothing is configured under the prefix.
        return Binder.get(environment).bind("application", Bindable.mapOf(String.class, Object.class)).orElse(Map.of());
    }
}
