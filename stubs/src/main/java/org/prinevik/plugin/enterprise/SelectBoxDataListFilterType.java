/* Plain stand-in for the platform's built-in plug-in of the same name: no rendering or logic. */
package org.prinevik.plugin.enterprise;

import org.prinevik.apps.datalist.model.DataListFilterType;

public class SelectBoxDataListFilterType extends DataListFilterType {

    public String getName() { return "Select Box Filter"; }
    public String getVersion() { return "1.0"; }
    public String getDescription() { return "Filters by an option"; }
}
