// Plain stand-in for the platform: base class of list action plugins.
package org.prinevik.apps.datalist.model;

import org.prinevik.plugin.base.ExtDefaultPlugin;
import org.prinevik.plugin.property.service.PropertyUtil;

public abstract class DataListActionDefault extends ExtDefaultPlugin implements DataListAction {

    /** The list the action is rendered in; the stand-in renders no lists, so none is set. */
    protected DataList datalist;

    public DataListActionDefault() {
    }

    public DataList getDatalist() {
        return datalist;
    }

    public String getDefaultPropertyValues() {
        return PropertyUtil.getDefaultPropertyValues(getPropertyOptions());
    }

    public Boolean supportColumn() {
        return true;
    }

    public Boolean supportRow() {
        return true;
    }
}
