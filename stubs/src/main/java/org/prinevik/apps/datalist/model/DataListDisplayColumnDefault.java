// Plain stand-in for the platform: base class of list display column plugins.
package org.prinevik.apps.datalist.model;

import org.prinevik.plugin.base.ExtDefaultPlugin;
import org.prinevik.plugin.property.service.PropertyUtil;

public abstract class DataListDisplayColumnDefault extends ExtDefaultPlugin implements DataListDisplayColumn {

    public String getDefaultPropertyValues() {
        return PropertyUtil.getDefaultPropertyValues(getPropertyOptions());
    }
}
