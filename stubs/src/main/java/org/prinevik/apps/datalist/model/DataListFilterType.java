// Plain stand-in for the platform: plugin type of list filters.
package org.prinevik.apps.datalist.model;

public abstract class DataListFilterType {
}
