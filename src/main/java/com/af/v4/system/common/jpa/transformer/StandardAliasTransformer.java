/*
 * Turns each query result row into a JSONObject keyed by column alias, through one shared
 * stateless instance.
 */
package com.af.v4.system.common.jpa.transformer;

import org.hibernate.query.TupleTransformer;
import org.json.JSONObject;

// 将查询结果的每一行转为 列别名 -> 值 的 JSONObject
public class StandardAliasTransformer implements TupleTransformer<JSONObject> {
    public static final StandardAliasTransformer INSTANCE = new StandardAliasTransformer();

    @Override
    public JSONObject transformTuple(Object[] tuple, String[] aliases) {
        JSONObject row = new JSONObject();
        for (int i = 0; i < tuple.length; i++) {
            // Assumes aliases has at least tuple.length entries. With org.json, put with a null
            // value removes the key, so null columns are absent from the row and a repeated alias
            // keeps its last value.
            row.put(aliases[i], tuple[i]);
        }
        return row;
    }
}
