/* Plain stand-in for the platform's built-in plug-in of the same name: no joins, no logic of its own. */
package org.prinevik.plugin.enterprise;

import org.prinevik.apps.datalist.lib.FormRowDataListBinder;

public class AdvancedFormRowDataListBinder extends FormRowDataListBinder {

    public String getName() { return "Advanced Form Data Binder"; }
    public String getDescription() { return "Lists the records of a form joined with other forms"; }
}
