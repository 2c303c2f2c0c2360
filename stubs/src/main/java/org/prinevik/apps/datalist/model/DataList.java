// Plain stand-in for the platform: a list built from its definition JSON (columns, binder).
package org.prinevik.apps.datalist.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataList {

    private static final String FORM_ROW_BINDER = "org.prinevik.apps.datalist.lib.FormRowDataListBinder";

    private final DataListColumn[] columns;
    private final DataListBinder binder;
    private final String orderBy;
    private final Boolean desc;

    /**
     * Stand-in plumbing for DataListService.fromJson. Only the platform's form row binder is
     * known to the stand-in; a list with another binder has none.
     */
    public DataList(JSONObject json) {
        List<DataListColumn> list = new ArrayList<>();
        JSONArray cols = json.optJSONArray("columns");
        for (int i = 0; cols != null && i < cols.length(); i++) {
            JSONObject c = cols.getJSONObject(i);
            DataListColumn column = new DataListColumn();
            column.name = c.optString("name");
            column.label = c.optString("label");
            column.hidden = "true".equalsIgnoreCase(c.optString("hidden"));
            list.add(column);
        }
        columns = list.toArray(new DataListColumn[0]);
        JSONObject b = json.optJSONObject("binder");
        if (b != null && FORM_ROW_BINDER.equals(b.optString("className"))) {
            binder = new DataListBinder();
            JSONObject props = b.optJSONObject("properties");
            if (props != null) {
                binder.properties.putAll(props.toMap());
            }
        } else {
            binder = null;
        }
        orderBy = json.optString("orderBy").isEmpty() ? null : json.optString("orderBy");
        desc = "1".equals(json.optString("order"));
    }

    public DataListBinder getBinder() {
        return binder;
    }

    public DataListColumn[] getColumns() {
        return columns;
    }

    /** All rows of the list in its configured order. */
    public DataListCollection getRows() {
        return binder != null ? binder.getData(this, binder.getProperties(), null, orderBy, desc, null, null) : new DataListCollection();
    }
}
