// Plain stand-in for the platform: plugin type of list actions.
package org.prinevik.apps.datalist.model;

public interface DataListAction {

    Boolean supportColumn();

    Boolean supportList();

    Boolean supportRow();

    DataListActionResult executeAction(DataList dataList, String[] rowKeys);

    String getConfirmation();

    String getHref();

    String getHrefColumn();

    String getHrefParam();

    String getIcon();

    String getLinkLabel();

    String getTarget();
}
