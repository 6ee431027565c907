package com.af.v4.system.common.jpa.dialect;

import com.af.v4.system.common.core.exception.ServiceException;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.hibernate.dialect.Dialect;
import org.hibernate.dialect.DmDialect;
import org.hibernate.dialect.MariaDBDialect;
import org.hibernate.dialect.OracleDialect;
import org.hibernate.dialect.PostgreSQLDialect;
import org.hibernate.engine.jdbc.dialect.spi.DatabaseMetaDataDialectResolutionInfoAdapter;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.mockito.Mockito.withSettings;

class MyDialectResolverTest {
    private final MyDialectResolver resolver = new MyDialectResolver();

    @Test
    void resolvesLocalDatabases() throws SQLException {
        // Needs MariaDB and PostgreSQL running locally with these accounts, or the test fails on
        // connecting.
        try (Connection mariadb = DriverManager.getConnection("jdbc:mariadb://localhost:3306/test", "root", "");
             Connection postgres = DriverManager.getConnection("jdbc:postgresql://localhost:5432/test", "postgres", "")) {
            // Resolved from real driver metadata rather than mocks.
            assertEquals(MariaDBDialect.class, resolve(mariadb.getMetaData()).getClass());
            assertEquals(PostgreSQLDialect.class, resolve(postgres.getMetaData()).getClass());
        }
    }

    @Test
    void resolvesByProductAndVersion() throws SQLException {
        assertEquals(MyOpenGaussDialect.class, resolve("org.opengauss.jdbc.PgDatabaseMetaData", "openGauss", "5.0", 5).getClass());
        // SQL Server major 10 gets the 2008 dialect and major 15 the 2016 dialect.
        assertEquals(SQLServer2008Dialect.class, resolve("mssql", "Microsoft SQL Server", "10.50", 10).getClass());
        assertEquals(SQLServer2016Dialect.class, resolve("mssql", "Microsoft SQL Server", "15.00", 15).getClass());
        // Oracle 11 gets the ROWNUM paging dialect, while 19 keeps Hibernate's own.
        assertEquals(Oracle11Dialect.class, resolve("oracle", "Oracle", "Oracle Database 11g Release 11.2.0.4.0", 11).getClass());
        assertEquals(OracleDialect.class, resolve("oracle", "Oracle", "Oracle Database 19c Release 19.0.0.0.0", 19).getClass());
        assertEquals(DmDialect.class, resolve("dm", "DmDBMS", "8.1", 8).getClass());
        assertEquals(MyClickHouseDialect.class, resolve("clickhouse", "ClickHouse", "23.8", 23).getClass());
        // Unknown products throw instead of falling back to a default dialect, and carry code 506.
        ServiceException unknown = assertThrows(ServiceException.class, () -> resolve("informix", "Informix", "14.10", 14));
        assertEquals(506, unknown.getCode());
    }

    private Dialect resolve(DatabaseMetaData metaData) {
        // Wraps the metadata as the resolution info Hibernate passes to resolvers.
        return resolver.resolveDialect(new DatabaseMetaDataDialectResolutionInfoAdapter(metaData));
    }

    // 元数据的 toString 即 mock 的名称
    private Dialect resolve(String metaDataName, String product, String version, int major) throws SQLException {
        // Deep stubs give metadata calls that are not stubbed a default or a nested mock instead
        // of failing.
        DatabaseMetaData metaData = mock(DatabaseMetaData.class, withSettings().name(metaDataName).defaultAnswer(RETURNS_DEEP_STUBS));
        when(metaData.getDatabaseProductName()).thenReturn(product);
        when(metaData.getDatabaseProductVersion()).thenReturn(version);
        when(metaData.getDatabaseMajorVersion()).thenReturn(major);
        return resolve(metaData);
    }
}
