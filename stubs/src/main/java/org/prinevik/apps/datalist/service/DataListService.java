// Plain stand-in for the platform: builds lists from their definition JSON (bean "dataListService").
package org.prinevik.apps.datalist.service;

import java.util.Map;

import org.json.JSONObject;
import org.prinevik.apps.datalist.model.DataList;

public class DataListService {

    public DataList fromJson(String json) {
        return new DataList(new JSONObject(json));
    }

    /** The value of the column in a row (a record map); a dotted name falls back to its last part. */
    public static Object evaluateColumnValueFromRow(Object row, String columnName) {
        if (!(row instanceof Map) || columnName == null) {
            return null;
        }
        Object value = ((Map) row).get(columnName);
        if (value == null && columnName.contains(".")) {
            value = ((Map) row).get(columnName.substring(columnName.lastIndexOf('.') + 1));
        }
        return value;
    }
}
