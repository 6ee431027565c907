/*
 * Command-line demo that starts the Spring context, fetches SqlService, runs the operation named
 * by args[0] and prints the result. args[1] is usually an SQL name, args[2] JSON parameters or SQL
 * text, and the optional args[3] a data source name, except that querySQL takes an options JSON
 * there.
 */
package com.af.v4.system.common.example;

import com.af.v4.system.common.datasource.DynamicDataSource;
import com.af.v4.system.common.jpa.service.SqlService;

import org.json.JSONObject;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.orm.jpa.HibernateJpaAutoConfiguration;

/**
 * 使用本库的后端示例：执行参数给出的一次调用，并打印结果
 */
@SpringBootApplication(scanBasePackages = "com.af.v4.system.common", exclude = HibernateJpaAutoConfiguration.class)
public class ExampleApplication {
    public static void main(String[] args) {
        SqlService sqlService = SpringApplication.run(ExampleApplication.class).getBean(SqlService.class);
        // A missing args[3] becomes null, so the call uses the default data source or, for
        // querySQL, an empty options object.
        String option = args.length > 3 ? args[3] : null;
        Object result = switch (args[0]) {
            // Paging applies only when args[4] and args[5] are both present, read as page number
            // and page size; for example "2 2" returns the second page of two rows. Non-numeric
            // text throws NumberFormatException.
            case "query" -> args.length > 5
                ? sqlService.query(args[1], new JSONObject(args[2]), Integer.valueOf(args[4]), Integer.valueOf(args[5]), option)
                : sqlService.query(args[1], new JSONObject(args[2]), option);
            case "queryTotal" -> sqlService.queryTotal(args[1], args[2], option);
            case "querySQL" -> sqlService.querySQL(args[1], args[2], new JSONObject(option == null ? "{}" : option));
            case "exec" -> sqlService.exec(args[1], new JSONObject(args[2]), option);
            case "execSQL" -> sqlService.execSQL(args[1], args[2], option);
            case "getSQL" -> sqlService.getSQL(args[1], new JSONObject(args[2]));
            // resolveSQL takes its JSON from args[1] and an optional data source name from
            // args[2], set around the call.
            case "resolveSQL" -> DynamicDataSource.withDataSource(args.length > 2 ? args[2] : null,
                () -> sqlService.resolveSQL(new JSONObject(args[1])));
            default -> throw new IllegalArgumentException("未知的调用: " + args[0]);
        };
        System.out.println(result);
    }
}
