// Plain stand-in for the platform: a list column (name, label, hidden).
package org.prinevik.apps.datalist.model;

public class DataListColumn {

    String name;
    String label;
    boolean hidden;

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public boolean isHidden() {
        return hidden;
    }
}
