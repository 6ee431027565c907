/*
 * Oracle dialect that paginates with Hibernate's legacy Oracle limit handler, built from this
 * dialect's own database version on each call.
 */
package com.af.v4.system.common.jpa.dialect;

import org.hibernate.dialect.OracleDialect;
import org.hibernate.dialect.pagination.LegacyOracleLimitHandler;
import org.hibernate.dialect.pagination.LimitHandler;

public class Oracle11Dialect extends OracleDialect {
    @Override
    public LimitHandler getLimitHandler() {
        return new LegacyOracleLimitHandler(getVersion());
    }
}
