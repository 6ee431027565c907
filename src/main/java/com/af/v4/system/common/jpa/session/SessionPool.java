/*
 * Hands out Hibernate sessions for the data source name DynamicDataSource reports on the calling
 * thread. One SessionFactory is built per name and cached. Every factory uses the same injected
 * DataSource, so the routed data source decides the actual database when a connection is fetched.
 */
package com.af.v4.system.common.jpa.session;

import com.af.v4.system.common.datasource.DynamicDataSource;
import com.af.v4.system.common.jpa.action.MonitorInterceptor;
import com.af.v4.system.common.jpa.dialect.MyDialectResolver;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.sql.DataSource;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.AvailableSettings;
import org.springframework.jdbc.datasource.TransactionAwareDataSourceProxy;
import org.springframework.orm.hibernate5.LocalSessionFactoryBuilder;
import org.springframework.stereotype.Component;

/**
 * 每个数据源一个 SessionFactory，首次使用时创建，Session 绑定当前 Spring 事务
 */
@Component
public class SessionPool {
    private final Map<String, SessionFactory> sessionFactories = new ConcurrentHashMap<>();
    private final DataSource dataSource;
    private final MonitorInterceptor monitorInterceptor;

    public SessionPool(DataSource dataSource, MonitorInterceptor monitorInterceptor) {
        // The proxy makes Hibernate use the connection of the active Spring transaction instead of
        // opening its own.
        this.dataSource = new TransactionAwareDataSourceProxy(dataSource);
        this.monitorInterceptor = monitorInterceptor;
    }

    public Session getSession() {
        // computeIfAbsent on a ConcurrentHashMap builds each factory at most once, even when
        // several threads make the first call together.
        return sessionFactories.computeIfAbsent(DynamicDataSource.getDataSource(), name -> {
            LocalSessionFactoryBuilder builder = new LocalSessionFactoryBuilder(dataSource);
            // Dialect detection is delegated to the named resolver class.
            builder.setProperty(AvailableSettings.DIALECT_RESOLVERS, MyDialectResolver.class.getName());
            // Lets Hibernate flush writes when no transaction is active.
            builder.setProperty(AvailableSettings.ALLOW_UPDATE_OUTSIDE_TRANSACTION, "true");
            // Every SQL statement passes through monitorInterceptor before it is executed.
            builder.setStatementInspector(monitorInterceptor);
            return builder.buildSessionFactory();
        }).getCurrentSession();
    }
}
