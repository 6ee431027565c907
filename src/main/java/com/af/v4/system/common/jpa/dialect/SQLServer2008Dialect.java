/*
 * SQL Server dialect that paginates with Hibernate's SQLServer2005LimitHandler, creating a new
 * handler on every call.
 */
package com.af.v4.system.common.jpa.dialect;

import org.hibernate.dialect.SQLServerDialect;
import org.hibernate.dialect.pagination.LimitHandler;
import org.hibernate.dialect.pagination.SQLServer2005LimitHandler;

public class SQLServer2008Dialect extends SQLServerDialect {
    @Override
    public LimitHandler getLimitHandler() {
        return new SQLServer2005LimitHandler();
    }
}
