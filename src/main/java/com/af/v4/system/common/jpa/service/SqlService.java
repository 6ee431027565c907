/*
 * Turns named SQL templates into executed statements. getSQLByFile loads a template from
 * SqlMapper, adds environment and resource values to the caller's parameters and evaluates it with
 * Expression; query, queryTotal and exec then hand the resulting text to SqlAction. querySQL and
 * execSQL skip the template step and take finished SQL. The overloads only fill in defaults: a
 * null data source, no paging, or page 1. Each public method runs in a Spring transaction that
 * rolls back on any Exception.
 */
package com.af.v4.system.common.jpa.service;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.core.utils.StringUtils;
import com.af.v4.system.common.datasource.DynamicDataSource;
import com.af.v4.system.common.expression.Expression;
import com.af.v4.system.common.jpa.action.SqlAction;
import com.af.v4.system.common.jpa.utils.QueryParams;
import com.af.v4.system.common.liuli.utils.ApplicationUtils;
import com.af.v4.system.common.resource.mapper.SqlMapper;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(rollbackFor = Exception.class)
public class SqlService {
    private static final Logger LOGGER = LoggerFactory.getLogger(SqlService.class);
    private final SqlMapper sqlMapper;
    private final SqlAction sqlAction;
    private final ApplicationUtils applicationUtils;

    public SqlService(SqlMapper sqlMapper,
                      SqlAction sqlAction,
                      ApplicationUtils applicationUtils) {
        this.sqlMapper = sqlMapper;
        this.sqlAction = sqlAction;
        this.applicationUtils = applicationUtils;
    }

    /**
     * 获取原生SQL
     *
     * @param name   name
     * @param params params
     * @return SQL String
     */
    public String getSQL(String name, JSONObject params) {
        return getSQLByFile(name, params);
    }

    /**
     * 查询总数，去除排序后统计总条数，并按 sums 参数计算合计字段
     *
     * @param name           SQL name
     * @param params         SQL参数
     * @param dataSourceName 数据源名称
     * @return 计算总数的 JSONObject
     */
    public JSONObject queryTotal(String name, JSONObject params, String dataSourceName) {
        Object sums = null;

        // sums may be a JSONArray of column names or a JSONObject mapping alias to expression; a
        // value of any other type adds no sum columns.
        if (params.has("sums")) {
            sums = params.get("sums");
        }

        String sql = getSQLByFile(name, params);

        sql = filterOutOrderBy(sql, sums);

        QueryParams queryParams = new QueryParams.Builder().dataSource(dataSourceName).build();
        // Only a data source is set, so the count query is never paged.
        JSONArray array = sqlAction.query(name, sql, queryParams);

        // The wrapping query has no group by, so it returns one row, holding count n plus one
        // column per sum.
        return array.getJSONObject(0);
    }

    public JSONObject queryTotal(String name, JSONObject params) {
        return queryTotal(name, params, null);
    }

    public JSONObject queryTotal(String name, String str, String dataSourceName) {
        // An empty string stands for no parameters; any other text must parse as a JSON object.
        return queryTotal(name, StringUtils.isEmpty(str) ? new JSONObject() : new JSONObject(str), dataSourceName);
    }

    public JSONObject queryTotal(String name, String str) {
        return queryTotal(name, str, null);
    }

    /**
     * 执行native SQL为主的查询方法
     *
     * @param name           SQL name
     * @param params         SQL参数
     * @param pageNo         第几页
     * @param pageSize       每页大小
     * @param dataSourceName 数据源名称
     * @return 查询结果 JSONArray
     */
    public JSONArray query(String name, JSONObject params, Integer pageNo, Integer pageSize, String dataSourceName) {
        String sql = getSQLByFile(name, params);
        QueryParams queryParams = new QueryParams.Builder()
            .pageNo(pageNo).pageSize(pageSize).dataSource(dataSourceName).build();
        return sqlAction.query(name, sql, queryParams);
    }

    public JSONArray query(String name, JSONObject params, Integer pageNo, Integer pageSize) {
        return query(name, params, pageNo, pageSize, null);
    }

    public JSONArray query(String name, JSONObject params, Integer pageSize, String dataSourceName) {
        // Overloads that take only pageSize always request page 1, and a null pageSize turns
        // paging off.
        return query(name, params, 1, pageSize, dataSourceName);
    }

    public JSONArray query(String name, JSONObject params, Integer pageSize) {
        return query(name, params, 1, pageSize);
    }

    public JSONArray query(String name, JSONObject params, String dataSourceName) {
        return query(name, params, null, null, dataSourceName);
    }

    public JSONArray query(String name, JSONObject params) {
        return query(name, params, null, null, null);
    }

    /**
     * 执行SQL为主的查询方法（已经组装好SQL&参数形式）
     *
     * @param name           SQL name
     * @param sql            SQL语句
     * @param dataSourceName 数据源名称
     * @return 查询结果 JSONArray
     */
    @Deprecated(since = "2.8.0")
    public JSONArray querySQL(String name, String sql, String dataSourceName) {
        QueryParams queryParams = new QueryParams.Builder()
            .dataSource(dataSourceName).build();
        return querySQL(name, sql, queryParams);
    }

    public JSONArray querySQL(String name, String sql) {
        QueryParams queryParams = new QueryParams.Builder().build();
        return querySQL(name, sql, queryParams);
    }

    @Deprecated(since = "2.8.0")
    public JSONArray querySQL(String name, String sql, Integer pageSize, String dataSourceName) {
        QueryParams queryParams = new QueryParams.Builder().pageSize(pageSize).dataSource(dataSourceName).build();
        return querySQL(name, sql, queryParams);
    }

    @Deprecated(since = "2.8.0")
    public JSONArray querySQL(String name, String sql, Integer pageSize) {
        QueryParams queryParams = new QueryParams.Builder().pageSize(pageSize).build();
        return querySQL(name, sql, queryParams);
    }

    @Deprecated(since = "2.8.0")
    public JSONArray querySQL(String name, String sql, Integer pageNo, Integer pageSize, String dataSourceName) {
        QueryParams queryParams = new QueryParams.Builder().pageNo(pageNo).pageSize(pageSize).dataSource(dataSourceName).build();
        return querySQL(name, sql, queryParams);
    }

    @Deprecated(since = "2.8.0")
    public JSONArray querySQL(String name, String sql, Integer pageNo, Integer pageSize) {
        QueryParams queryParams = new QueryParams.Builder().pageNo(pageNo).pageSize(pageSize).build();
        return querySQL(name, sql, queryParams);
    }

    /**
     * 执行SQL为主的查询方法（已经组装好SQL&参数形式）
     *
     * @param name           SQL name
     * @param sql            SQL语句
     * @param queryParamsObj 查询参数对象
     * @return 查询结果 JSONArray
     */
    public JSONArray querySQL(String name, String sql, JSONObject queryParamsObj) {
        QueryParams queryParams = QueryParams.Builder.fromJSONObject(queryParamsObj).build();
        return sqlAction.query(name, sql, queryParams);
    }

    public JSONArray querySQL(String name, String sql, QueryParams queryParams) {
        return sqlAction.query(name, sql, queryParams);
    }

    /**
     * 执行原生SQL为主的新增、修改、删除方法
     *
     * @param name           SQL name
     * @param params         SQL参数
     * @param dataSourceName 数据源名称
     * @return 影响结果数量
     */
    public Integer exec(String name, JSONObject params, String dataSourceName) {
        // exec binds no named parameters, so every value must already be written into the
        // evaluated text.
        String sql = getSQLByFile(name, params);
        return execSQL(name, sql, dataSourceName);
    }

    public Integer exec(String name, JSONObject params) {
        return exec(name, params, null);
    }

    /**
     * 执行SQL为主的新增、修改、删除方法（已经组装好SQL&参数形式）
     *
     * @param name           SQL name
     * @param sql            SQL语句
     * @param dataSourceName 数据源名称
     * @return 影响结果数量
     */
    public Integer execSQL(String name, String sql, String dataSourceName) {
        return sqlAction.exec(name, sql, dataSourceName);
    }

    public Integer execSQL(String name, String sql) {
        return execSQL(name, sql, null);
    }

    /**
     * 获取原生SQL文件并解析
     *
     * @param sqlName SQL文件name
     * @param params  参数
     * @return 解析后的SQL
     */
    private String getSQLByFile(String sqlName, JSONObject params) {
        SqlMapper.SqlResource resource = sqlMapper.getResource(sqlName);
        String source = resource.getSource();  // 获取原始模板
        // These puts overwrite any caller keys named ENV or RESOURCE, and the keys stay in the
        // caller's JSONObject after the call.
        params.put("ENV", applicationUtils.getValues());
        params.put("RESOURCE", resource.getJsonParams());
        // toMap turns the JSON into plain maps and lists for the expression engine, and the result
        // is converted to the SQL string.
        return Expression.run(source, params.toMap()).toString();  // 解析模板中的参数
    }

    // 去除排序，生成统计总条数及合计字段的SQL
    private String filterOutOrderBy(String source, Object sums) {
        // The search is case-insensitive and takes the last occurrence; everything from that point
        // to the end is dropped.
        int idx = source.toLowerCase().lastIndexOf("order by");  // 获取order by的位置

        // 如果没有找到，默认取到末尾
        if (idx == -1) {
            idx = source.length();
        }

        StringBuilder sql = new StringBuilder("select ");

        // Example: "select a, b from t order by a" with sums ["a"] becomes "select sum(a) a,
        // count(*) n, 1 placeholder from ( select a, b from t ) t_".
        if (sums != null) {
            if (sums instanceof JSONArray) {
                JSONArray arraySums = (JSONArray) sums;

                for (int i = 0; i < arraySums.length(); i++) {
                    // Each array entry is both the summed column and its alias, so it must pass
                    // checkColumn; an entry that is not a string fails the cast.
                    String name = checkColumn((String) arraySums.get(i));
                    sql.append("sum(").append(name).append(") ").append(name).append(", ");
                }
            } else if (sums instanceof JSONObject) {
                JSONObject objSums = (JSONObject) sums;
                Iterator<String> keys = objSums.keys();

                while (keys.hasNext()) {
                    // Only the alias key is checked, and its string value is appended as the
                    // summed expression; e.g. {"total":"price*qty"} gives sum(price*qty) total.
                    String name = checkColumn(keys.next());
                    String value = objSums.getString(name);
                    sql.append("sum(").append(value).append(") ").append(name).append(", ");
                }
            }
        }

        if (idx != -1) {
            // count(*) always follows the sum columns, so the comma and space left after the last
            // sum is completed.
            sql.append("count(*) n, 1 placeholder from ( ").append(source, 0, idx).append(") t_");
        }

        return sql.toString();
    }

    // 合计的列名与别名拼入SQL，只能是名字
    private String checkColumn(String name) {
        // (?U) makes \w match Unicode, so letters of any script, digits and underscore pass, while
        // spaces, dots, quotes or parentheses raise a ServiceException.
        if (!name.matches("(?U)\\w+")) {
            throw new ServiceException("合计字段[" + name + "]不是列名");
        }
        return name;
    }

    public String getDbTypeName() {
        // Returns the enum constant name of the current data source's database type, which
        // resolveSQL uses as its lookup key.
        return DynamicDataSource.getDbType().name();
    }

    public String resolveSQL(JSONObject sqlList) {
        String dbType = getDbTypeName();
        // sqlList maps database-type names to SQL text; a missing key yields null here and leads
        // to the exception below.
        String sqlStr = sqlList.optString(dbType, null);

        if (sqlStr == null) {
            throw new ServiceException("未找到符合数据源[" + dbType + "]的SQL");
        }

        return sqlStr;
    }
}
