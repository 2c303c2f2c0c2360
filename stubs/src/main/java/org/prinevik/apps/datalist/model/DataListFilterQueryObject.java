// Plain stand-in for the platform: one filter clause of a list query (condition with ? placeholders, values, AND/OR).
package org.prinevik.apps.datalist.model;

public class DataListFilterQueryObject {

    String operator;
    String query;
    String[] values;

    public DataListFilterQueryObject() {
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public void setValues(String[] values) {
        this.values = values;
    }
}
