/*
 * Integration tests of SqlService against the data sources main and pg, covering named SQL files,
 * raw SQL, paging, totals with sums, rollback, per-database SQL selection, name and placeholder
 * errors, and SQL translation. Every expected value follows from the rows inserted in createUsers.
 */
package com.af.v4.system.common.jpa.service;

import com.af.v4.system.common.core.exception.CheckedException;
import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.datasource.DynamicDataSource;
import com.af.v4.system.common.example.ExampleApplication;

import org.hibernate.exception.SQLGrammarException;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.transaction.support.TransactionTemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

@SpringBootTest(classes = ExampleApplication.class)
@ExtendWith(OutputCaptureExtension.class)
class SqlServiceTest {
    @Autowired
    private SqlService sqlService;
    @Autowired
    private TransactionTemplate transactionTemplate;

    // 每个数据源上的 t_user：id 1..4，name 为 数据源名+id，age 为 id*10
    @BeforeEach
    void createUsers() {
        // main is the default data source, as the calls without a name below show.
        for (String dataSource : new String[]{"main", "pg"}) {
            // Dropping first gives every test the same four rows, whatever earlier tests changed.
            sqlService.execSQL("drop", "drop table if exists t_user", dataSource);
            sqlService.execSQL("create", "create table t_user (id int, name text, age int)", dataSource);
            for (int id = 1; id <= 4; id++) {
                JSONObject user = new JSONObject().put("id", id).put("name", dataSource + id).put("age", id * 10);
                // exec returns the number of affected rows, one per insert.
                assertEquals(1, sqlService.exec("addUser", user, dataSource));
            }
        }
    }

    @Test
    void queryByFileOnDefaultAndPageOnPg() {
        // age>15 matches ids 2, 3 and 4 (ages 20, 30, 40). On pg, page 2 of size 2 splits those
        // three rows into [pg2, pg3] and [pg4].
        JSONObject params = new JSONObject().put("condition", "age>15");
        assertEquals("[\"main2\",\"main3\",\"main4\"]", names(sqlService.query("users", params)));
        assertEquals("[\"pg4\"]", names(sqlService.query("users", params, 2, 2, "pg")));
    }

    @Test
    void queryTotalWithSums() {
        // On pg, ids 2 to 4 match, so n is 3 and the age sum is 20+30+40=90.
        JSONObject total = sqlService.queryTotal("users", "{condition: 'age>15', sums: ['age']}", "pg");
        assertEquals(3, total.getInt("n"));
        assertEquals(90, total.getInt("age"));
        // The object form names each sum, so twice is 2*(10+20+30+40)=200 over all four main rows.
        total = sqlService.queryTotal("users", "{condition: 'age>0', sums: {twice: 'age*2'}}");
        assertEquals(4, total.getInt("n"));
        assertEquals(200, total.getInt("twice"));
        // A sum name containing a space is rejected both as a list entry and as an object key.
        assertThrows(ServiceException.class, () -> sqlService.queryTotal("users", "{condition: '1=1', sums: ['total age']}"));
        assertThrows(ServiceException.class, () -> sqlService.queryTotal("users", "{condition: '1=1', sums: {'total age': 'age'}}"));
    }

    @Test
    void querySQLWithNamedParameterAndDataSource() {
        // parameterList binds :id, and dataSource selects pg.
        JSONObject queryParams = new JSONObject("{parameterList: {id: 2}, dataSource: pg}");
        assertEquals("[\"pg2\"]", names(sqlService.querySQL("byId", "select name from t_user where id = :id", queryParams)));
    }

    @Test
    void execRollsBackWhenTransactionFails() {
        // pg now holds three rows.
        assertEquals(1, sqlService.execSQL("delete", "delete from t_user where id = 1", "pg"));
        // The insert runs inside the template's transaction, and the thrown exception rolls it
        // back, so the count below stays 3 rather than 4.
        assertThrows(IllegalStateException.class, () -> transactionTemplate.executeWithoutResult(status -> {
            sqlService.exec("addUser", new JSONObject("{id: 9, name: x, age: 90}"), "pg");
            throw new IllegalStateException("fail");
        }));
        assertEquals(3, sqlService.queryTotal("users", "{condition: '1=1'}", "pg").getInt("n"));
    }

    @Test
    void getSQLFillsEnvAndResource() {
        // The value 'demo' is not in the given params, so getSQL takes it from somewhere other
        // than the caller's parameters.
        String sql = sqlService.getSQL("orgUsers", new JSONObject().put("condition", "age>15"));
        assertEquals("select 'demo' org, name from t_user where age>15", sql.trim());
    }

    @Test
    void resolveSQLByDataSourceType() {
        JSONObject sqls = new JSONObject("{mysql: 'select 1', postgresql: 'select 2'}");
        // pg resolves to postgresql and picks its entry, while the default main picks the mysql
        // entry.
        assertEquals("select 2", DynamicDataSource.withDataSource("pg", () -> sqlService.resolveSQL(sqls)));
        assertEquals("select 1", sqlService.resolveSQL(sqls));
        JSONObject mysqlOnly = new JSONObject("{mysql: 'select 1'}");
        // With no entry for the current database type, the call throws instead of falling back to
        // another entry.
        assertThrows(ServiceException.class, () -> DynamicDataSource.withDataSource("pg", () -> sqlService.resolveSQL(mysqlOnly)));
    }

    @Test
    void badNamesAndPlaceholders() {
        // An empty SQL name raises CheckedException.
        assertThrows(CheckedException.class, () -> sqlService.querySQL("", "select 1"));
        ServiceException unregistered = assertThrows(ServiceException.class, () -> sqlService.query("nothing", new JSONObject()));
        assertTrue(unregistered.getMessage().contains("nothing"));
        // The users template needs {condition}, so empty params produce a message naming it.
        ServiceException unfilled = assertThrows(ServiceException.class, () -> sqlService.getSQL("users", new JSONObject()));
        assertTrue(unfilled.getMessage().contains("condition"));
    }

    @Test
    void monitorTranslatesOnMysqlFamilyOnly(CapturedOutput output) {
        // str() is rewritten on main, and captured stdout must show cast(age as char).
        String sql = "select str(age) age from t_user where id = 1";
        assertEquals("10", sqlService.querySQL("str", sql).getJSONObject(0).getString("age"));
        assertTrue(output.getOut().contains("cast(age as char)"));
        // On pg the same text is not rewritten, and the call fails with a grammar error.
        assertThrows(SQLGrammarException.class, () -> sqlService.querySQL("str", sql, new JSONObject("{dataSource: pg}")));
    }

    /**
     * Collects each row's name in row order as a JSON array string, so assertions also check
     * order.
     */
    private static String names(JSONArray rows) {
        JSONArray names = new JSONArray();
        rows.forEach(row -> names.put(((JSONObject) row).getString("name")));
        return names.toString();
    }
}
