/*
 * Routes JDBC connections among Hikari pools built from the db.datasource properties, choosing a
 * pool by a per-thread name. withDataSource sets that name around one call and then restores the
 * previous value. getDataSource and getDbType read the name and fall back to the default picked in
 * the constructor. Routing happens whenever a connection is fetched, so the thread-local value at
 * that moment decides the database.
 */
package com.af.v4.system.common.datasource;

import com.zaxxer.hikari.HikariDataSource;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;
import javax.sql.DataSource;

import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Primary;
import org.springframework.core.env.Environment;
import org.springframework.jdbc.datasource.LazyConnectionDataSourceProxy;
import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;
import org.springframework.stereotype.Component;

/**
 * 按名称切换的数据源，配置于 db.datasource.名称.url/username/password，第一个为默认数据源
 */
@Component
public class DynamicDataSource extends AbstractRoutingDataSource {
    /**
     * Holds null when this thread has no override, which means the default name applies.
     */
    private static final ThreadLocal<String> CURRENT = new ThreadLocal<>();
    /**
     * Static state filled by the constructor and read by the static accessors without an instance.
     */
    private static final Map<String, DbType> DB_TYPES = new HashMap<>();
    private static String defaultName;

    public DynamicDataSource(Environment environment) {
        Map<String, Settings> settings = Binder.get(environment)
            .bind("db.datasource", Bindable.mapOf(String.class, Settings.class)).get();
        Map<Object, Object> targets = new HashMap<>();
        settings.forEach((name, setting) -> {
            HikariDataSource dataSource = new HikariDataSource();
            dataSource.setJdbcUrl(setting.url());
            dataSource.setUsername(setting.username());
            dataSource.setPassword(setting.password());
            targets.put(name, dataSource);
            // An unsupported URL throws here and stops the bean from being created.
            DB_TYPES.put(name, DbType.fromUrl(setting.url()));
        });
        // The default is whichever key the bound map yields first.
        defaultName = settings.keySet().iterator().next();
        setTargetDataSources(targets);
    }

    // 事务在第一条语句时才取连接，此时的数据源即 SQL 所选
    @Bean
    @Primary
    public DataSource dataSource() {
        return new LazyConnectionDataSourceProxy(this);
    }

    @Override
    protected Object determineCurrentLookupKey() {
        // AbstractRoutingDataSource calls this on each connection request, and the returned name
        // must be a key of targets.
        return getDataSource();
    }

    /**
     * A null name keeps the name already in effect, so withDataSource(null, ...) nested inside
     * withDataSource("pg", ...) still runs on pg. The finally block restores the outer value even
     * when the supplier throws.
     */
    public static <T> T withDataSource(String name, Supplier<T> supplier) {
        String previous = CURRENT.get();
        if (name != null) {
            CURRENT.set(name);
        }
        try {
            return supplier.get();
        } finally {
            CURRENT.set(previous);
        }
    }

    public static String getDataSource() {
        String name = CURRENT.get();
        return name == null ? defaultName : name;
    }

    /**
     * Returns null for a name that was never configured, because the map has no entry for it.
     */
    public static DbType getDbType() {
        return DB_TYPES.get(getDataSource());
    }

    record Settings(String url, String username, String password) {
    }
}
