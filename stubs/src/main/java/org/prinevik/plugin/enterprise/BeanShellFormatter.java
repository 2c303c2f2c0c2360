/* Plain stand-in for the platform's built-in plug-in of the same name: no rendering or logic. */
package org.prinevik.plugin.enterprise;

import org.prinevik.apps.datalist.model.DataListColumnFormat;

public class BeanShellFormatter extends DataListColumnFormat {

    public String getName() { return "Bean Shell Formatter"; }
    public String getVersion() { return "1.0"; }
    public String getDescription() { return "Formats a column by script"; }
}
