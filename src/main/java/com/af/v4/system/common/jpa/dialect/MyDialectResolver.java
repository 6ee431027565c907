/*
 * Chooses the Hibernate dialect for a database from its reported name, version and metadata, and
 * returns the first match. If nothing matches, it throws ServiceException with code 506, naming
 * the current data source.
 */
package com.af.v4.system.common.jpa.dialect;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.datasource.DynamicDataSource;

import org.hibernate.dialect.Database;
import org.hibernate.dialect.Dialect;
import org.hibernate.dialect.DmDialect;
import org.hibernate.engine.jdbc.dialect.spi.DialectResolutionInfo;
import org.hibernate.engine.jdbc.dialect.spi.DialectResolver;

public final class MyDialectResolver implements DialectResolver {
    @Override
    public Dialect resolveDialect(DialectResolutionInfo info) {

        // These case-sensitive substring checks on the product name run before the enum scan, so
        // they take precedence over any generic match.
        if (info.getDatabaseName().contains("ClickHouse")) {
            return new MyClickHouseDialect(); // ClickHouse
        }

        if (info.getDatabaseName().contains("Dm")) {
            return new DmDialect(); // 达梦
        }

        // Database constants are tried in enum order, and the first one that returns a dialect
        // decides.
        for (Database database : Database.values()) {
            if (database == Database.SQLSERVER && database.matchesResolutionInfo(info)) {
                // 按数据库主版本号选择方言
                if (info.getDatabaseMajorVersion() <= 10) {
                    return new SQLServer2008Dialect(); // sqlServer2008
                } else {
                    return new SQLServer2016Dialect();
                }
            }

            if (database == Database.ORACLE) {
                if (info.getDatabaseVersion().startsWith("Oracle Database 11g")) {
                    return new Oracle11Dialect(); // Oracle 11g
                }
            } else if (database == Database.POSTGRESQL) {
                // When the string form of the connection metadata contains org.opengauss, the
                // PostgreSQL case gets the openGauss dialect instead.
                if (info.getDatabaseMetadata().toString().contains("org.opengauss")) {
                    return new MyOpenGaussDialect(); // openGauss
                }
            }
            if (database.matchesResolutionInfo(info)) {
                return database.createDialect(info);
            }

        }

        throw new ServiceException("数据源[" + DynamicDataSource.getDataSource() + "]方言不支持！", 506);
    }
}
