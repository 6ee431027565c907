/*
 * Keeps the PostgreSQL dialect but renders paging through LimitOffsetLimitHandler, which writes a
 * limit clause followed by an offset.
 */
package com.af.v4.system.common.jpa.dialect;

import org.hibernate.dialect.PostgreSQLDialect;
import org.hibernate.dialect.pagination.LimitHandler;
import org.hibernate.dialect.pagination.LimitOffsetLimitHandler;

public class MyOpenGaussDialect extends PostgreSQLDialect {
    @Override
    public LimitHandler getLimitHandler() {
        return LimitOffsetLimitHandler.INSTANCE;
    }
}
