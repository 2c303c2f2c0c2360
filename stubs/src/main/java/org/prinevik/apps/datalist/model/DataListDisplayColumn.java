// Plain stand-in for the platform: plugin type of list display columns.
package org.prinevik.apps.datalist.model;

public interface DataListDisplayColumn {

    String getIcon();
}
