/*
 * Hibernate passes every native SQL string through inspect before running it. When the current
 * data source's dialect belongs to the MySQL or Oracle family, the SQL is first rewritten by that
 * dialect's trans method, then logged and returned.
 */
package com.af.v4.system.common.jpa.action;

import com.af.v4.system.common.datasource.DynamicDataSource;

import org.hibernate.resource.jdbc.spi.StatementInspector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class MonitorInterceptor implements StatementInspector {
    private static final Logger LOGGER = LoggerFactory.getLogger(MonitorInterceptor.class);

    @Override
    public String inspect(String sql) {
        if (DynamicDataSource.getDbType().dialect.isMySqlFamily() || DynamicDataSource.getDbType().dialect.isOracleFamily()) {
            sql = DynamicDataSource.getDbType().dialect.trans(sql);
        }

        LOGGER.info("执行原生SQL：{\n{}\n}", sql);
        return sql;
    }
}
