/*
 * Maps a JDBC URL to a database kind by prefix, and each kind carries the jdialects Dialect used
 * for its SQL.
 */
package com.af.v4.system.common.datasource;

import com.af.v4.system.common.core.exception.ServiceException;

import com.github.drinkjava2.jdialects.Dialect;

// 数据库类型，由 JDBC URL 判断；dialect 用于翻译 SQL
public enum DbType {
    /**
     * MariaDB URLs also resolve to mysql, and openGauss URLs resolve to postgresql below.
     */
    mysql(Dialect.MySQL57Dialect, "jdbc:mysql", "jdbc:mariadb"),
    oracle(Dialect.Oracle10gDialect, "jdbc:oracle"),
    sqlserver(Dialect.SQLServer2008Dialect, "jdbc:sqlserver"),
    postgresql(Dialect.PostgreSQLDialect, "jdbc:postgresql", "jdbc:opengauss"),
    dm(Dialect.DamengDialect, "jdbc:dm"),
    // jdialects 没有 ClickHouse 方言，取 MySQL、Oracle 之外的一种，SQL 原样执行
    clickhouse(Dialect.PostgreSQLDialect, "jdbc:clickhouse");

    public final Dialect dialect;
    private final String[] urlPrefixes;

    DbType(Dialect dialect, String... urlPrefixes) {
        this.dialect = dialect;
        this.urlPrefixes = urlPrefixes;
    }

    public static DbType fromUrl(String url) {
        for (DbType type : values()) {
            for (String prefix : type.urlPrefixes) {
                if (url.startsWith(prefix)) {
                    return type;
                }
            }
        }
        // A URL matching no prefix, such as one starting "jdbc:h2", ends here, and it aborts
        // DynamicDataSource construction when it comes from configuration.
        throw new ServiceException("不支持的数据库: " + url);
    }
}
