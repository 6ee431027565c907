/*
 * Runs named native SQL on a session taken from SessionPool. query wraps the SQL in an
 * InnerSQLCall, which binds named parameters, applies paging and the row transformer, and returns
 * a JSONArray; exec runs an update and returns its row count. Both go through sqlMonitor, which
 * requires a name, runs the work on the requested data source and logs the parameters and elapsed
 * time.
 */
package com.af.v4.system.common.jpa.action;

import com.af.v4.system.common.core.exception.CheckedException;
import com.af.v4.system.common.core.utils.StringUtils;
import com.af.v4.system.common.datasource.DynamicDataSource;
import com.af.v4.system.common.jpa.session.SessionPool;
import com.af.v4.system.common.jpa.transformer.StandardAliasTransformer;
import com.af.v4.system.common.jpa.utils.QueryParams;

import java.util.List;
import java.util.function.Supplier;

import org.hibernate.Session;
import org.hibernate.exception.SQLGrammarException;
import org.hibernate.query.NativeQuery;
import org.hibernate.query.TupleTransformer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.orm.hibernate5.HibernateCallback;
import org.springframework.stereotype.Component;

@Component
public class SqlAction {
    private static final Logger LOGGER = LoggerFactory.getLogger(SqlAction.class);
    // 查询结果日志的最大输出长度
    private static final int MAX_LENGTH = 2000;
    private final SessionPool sessionPool;

    public SqlAction(SessionPool sessionPool) {
        this.sessionPool = sessionPool;
    }

    public JSONArray query(String name, String sql, QueryParams queryParams) {
        // The supplier runs inside DynamicDataSource.withDataSource, so the session is fetched
        // only after the data source named in queryParams has been applied.
        return (JSONArray) sqlMonitor(() -> {
            InnerSQLCall sqlCall = new InnerSQLCall(sql, queryParams, StandardAliasTransformer.INSTANCE);
            JSONArray array = sqlCall.doInHibernate(sessionPool.getSession());
            writeSqlResult(name, array);  // 记录SQL查询结果
            return array;
        }, name, queryParams);

    }

    public Integer exec(String name, String sql, String dataSource) {
        // Only a data source name goes into QueryParams; the statement binds no parameters, and
        // the affected-row count from executeUpdate is the result.
        return (Integer) sqlMonitor(() -> {
            Session session = sessionPool.getSession();
            NativeQuery<?> queryObject = session.createNativeQuery(sql);
            return queryObject.executeUpdate();
        }, name, new QueryParams.Builder().dataSource(dataSource).build());
    }

    private Object sqlMonitor(Supplier<Object> supplier, String name, QueryParams queryParams) {
        // The name check comes before any logging or timing, so an empty name fails without
        // touching the database.
        if (StringUtils.isEmpty(name)) {
            throw new CheckedException("编码强制性规范: 缺少清晰明确的 SQL 查询标识名称");
        }

        LOGGER.info("执行SQL[{}]，查询参数：{}", name, queryParams);
        long begin = System.currentTimeMillis();

        // The finally block logs the elapsed time even when the supplier throws, and the exception
        // still propagates to the caller.
        try {
            return DynamicDataSource.withDataSource(queryParams.getDataSource(), supplier);
        } finally {
            long end = System.currentTimeMillis();
            LOGGER.info("SQL[{}]耗时：{}ms", name, end - begin);
        }
    }

    private void writeSqlResult(String name, JSONArray array) {
        String result = array.toString();
        int length = result.length();

        // Example: a 2500-character result logs its first 2000 characters, followed by a note that
        // 500 more characters follow.
        if (length > MAX_LENGTH) {
            result = result.substring(0, MAX_LENGTH) + "...后续还有" + (length - MAX_LENGTH) + "个字符";
        }

        LOGGER.info("SQL[{}]查询结果: \n{}", name, result);
    }

    private record InnerSQLCall(String sql, QueryParams queryParams, TupleTransformer<?> transformer) implements HibernateCallback<JSONArray> {
        @Override
        public JSONArray doInHibernate(Session session) {
            // 创建查询对象, 所有参数以 :parameter 的形式传入，避免 SQL 注入
            NativeQuery<?> q = session.createNativeQuery(sql);
            Integer pageNo = queryParams.getPageNo();
            Integer pageSize = queryParams.getPageSize();

            // 设置Query的参数键值对
            JSONObject parameterList = queryParams.getParameterList();
            if (parameterList != null) {
                // Each key of the parameter object binds the placeholder of the same name; a null
                // parameter object leaves the query unbound.
                for (String key : parameterList.keySet()) {
                    q.setParameter(key, parameterList.get(key));
                }
            }
            q.setTupleTransformer(transformer);

            List<?> list;

            // 判断是否有分页参数，有则设置分页
            try {
                if (pageSize != null && pageSize > 0) {
                    // A missing or negative pageNo means the first page.
                    if (pageNo == null || pageNo < 0) {
                        list = q.setFirstResult(0).setMaxResults(pageSize).list();
                    } else {
                        // Pages are 1-based, so pageNo 0 and 1 both start at offset 0; e.g. pageNo
                        // 3 with pageSize 20 gives firstResult 40 and at most 20 rows. Without a
                        // positive pageSize, every row is fetched.
                        if (pageNo > 0) {
                            pageNo = pageNo - 1;
                        }

                        list = q.setFirstResult(pageNo * pageSize).setMaxResults(pageSize).list();
                    }
                } else {
                    list = q.list();
                }
            } catch (SQLGrammarException ex) {
                // The exception is rethrown with the SQL text prepended to its message and the
                // same underlying SQLException, so the log shows which statement failed.
                String msg = "sql:\n" + sql + "\n" + ex.getMessage();
                throw new SQLGrammarException(msg, ex.getSQLException());
            }

            // 将查询结果转换为JSONArray
            return new JSONArray(list);
        }
    }
}
