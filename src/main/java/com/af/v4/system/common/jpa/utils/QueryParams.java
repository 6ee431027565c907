/*
 * Holds page number, page size, data source name and a JSON object of named parameters, each of
 * which may be null. The Builder fills these fields, usually from a request JSON via
 * fromJSONObject, and build copies them into the final fields.
 */
package com.af.v4.system.common.jpa.utils;

import org.json.JSONObject;

// 查询参数：分页、数据源及以 :name 绑定的参数
public class QueryParams {
    private final Integer pageNo;
    private final Integer pageSize;
    private final String dataSource;
    private final JSONObject parameterList;

    private QueryParams(Builder builder) {
        this.pageNo = builder.pageNo;
        this.pageSize = builder.pageSize;
        this.dataSource = builder.dataSource;
        this.parameterList = builder.parameterList;
    }

    public Integer getPageNo() {
        return pageNo;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public String getDataSource() {
        return dataSource;
    }

    public JSONObject getParameterList() {
        return parameterList;
    }

    @Override
    public String toString() {
        return "{pageNo=" + pageNo + ", pageSize=" + pageSize + ", dataSource=" + dataSource
            + ", parameterList=" + parameterList + "}";
    }

    public static class Builder {
        private Integer pageNo;
        private Integer pageSize;
        private String dataSource;
        private JSONObject parameterList;

        /**
         * pageNo and pageSize are read only when their key exists, and getInt converts numeric
         * strings, so {"pageNo":"2"} gives 2 while "abc" throws JSONException. A missing or
         * JSON-null dataSource gives null.
         */
        public static Builder fromJSONObject(JSONObject obj) {
            Builder builder = new Builder()
                .pageNo(obj.has("pageNo") ? obj.getInt("pageNo") : null)
                .pageSize(obj.has("pageSize") ? obj.getInt("pageSize") : null)
                .dataSource(obj.optString("dataSource", null));
            // parameterList has no builder setter, so it is set directly; it stays null unless the
            // key holds a JSONObject.
            builder.parameterList = obj.optJSONObject("parameterList");
            return builder;
        }

        public Builder pageNo(Integer pageNo) {
            this.pageNo = pageNo;
            return this;
        }

        public Builder pageSize(Integer pageSize) {
            this.pageSize = pageSize;
            return this;
        }

        public Builder dataSource(String dataSource) {
            this.dataSource = dataSource;
            return this;
        }

        public QueryParams build() {
            return new QueryParams(this);
        }
    }
}
