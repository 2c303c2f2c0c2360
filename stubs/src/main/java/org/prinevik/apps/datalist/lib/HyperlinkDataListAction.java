/* Plain stand-in for the platform's built-in plug-in of the same name: a link, so nothing to execute. */
package org.prinevik.apps.datalist.lib;

import org.prinevik.apps.datalist.model.DataList;
import org.prinevik.apps.datalist.model.DataListActionDefault;
import org.prinevik.apps.datalist.model.DataListActionResult;

public class HyperlinkDataListAction extends DataListActionDefault {

    public String getName() { return "Hyperlink"; }
    public String getVersion() { return "1.0"; }
    public String getDescription() { return "Links to a page"; }
    public Boolean supportList() { return false; }
    public DataListActionResult executeAction(DataList dataList, String[] rowKeys) { return null; }
    public String getConfirmation() { return getPropertyString("confirmation"); }
    public String getHref() { return getPropertyString("href"); }
    public String getHrefColumn() { return getPropertyString("hrefColumn"); }
    public String getHrefParam() { return getPropertyString("hrefParam"); }
    public String getIcon() { return ""; }
    public String getLinkLabel() { return getPropertyString("label"); }
    public String getTarget() { return getPropertyString("target"); }
}
