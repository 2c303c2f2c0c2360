/* Plain stand-in for the platform's built-in plug-in of the same name: the form row reading is DataListBinder's. */
package org.prinevik.apps.datalist.lib;

import org.prinevik.apps.datalist.model.DataListBinder;
import org.prinevik.plugin.base.Plugin;

public class FormRowDataListBinder extends DataListBinder implements Plugin {

    public String getName() { return "Form Data Binder"; }
    public String getVersion() { return "1.0"; }
    public String getDescription() { return "Lists the records of a form"; }
}
