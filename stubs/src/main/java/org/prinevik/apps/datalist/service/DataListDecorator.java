// Plain stand-in for the platform: renders list cell values (column formatters are not applied).
package org.prinevik.apps.datalist.service;

import org.prinevik.apps.datalist.model.DataList;
import org.prinevik.apps.datalist.model.DataListColumn;

public class DataListDecorator {

    public DataListDecorator(DataList dataList) {
    }

    public String formatColumn(DataListColumn column, Object row, Object value) {
        return value != null ? value.toString() : "";
    }
}
