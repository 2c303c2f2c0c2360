/* Plain stand-in for the platform's built-in plug-in of the same name: no rendering or logic. */
package org.prinevik.apps.datalist.lib;

import org.prinevik.apps.datalist.model.DataListFilterType;

public class TextFieldDataListFilterType extends DataListFilterType {

    public String getName() { return "Text Field Filter"; }
    public String getVersion() { return "1.0"; }
    public String getDescription() { return "Filters by text"; }
}
