/*
 * Hibernate dialect built on the generic Dialect, which paginates with LIMIT and OFFSET clauses
 * via a shared handler.
 */
package com.af.v4.system.common.jpa.dialect;

import org.hibernate.dialect.Dialect;
import org.hibernate.dialect.pagination.LimitHandler;
import org.hibernate.dialect.pagination.LimitOffsetLimitHandler;

public class MyClickHouseDialect extends Dialect {
    @Override
    public LimitHandler getLimitHandler() {
        return LimitOffsetLimitHandler.INSTANCE;
    }
}
