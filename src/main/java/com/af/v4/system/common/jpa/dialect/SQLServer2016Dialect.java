/*
 * SQL Server dialect that paginates with the shared SQLServer2012LimitHandler instance, which
 * relies on OFFSET and FETCH syntax.
 */
package com.af.v4.system.common.jpa.dialect;

import org.hibernate.dialect.SQLServerDialect;
import org.hibernate.dialect.pagination.LimitHandler;
import org.hibernate.dialect.pagination.SQLServer2012LimitHandler;

public class SQLServer2016Dialect extends SQLServerDialect {
    @Override
    public LimitHandler getLimitHandler() {
        return SQLServer2012LimitHandler.INSTANCE;
    }
}
