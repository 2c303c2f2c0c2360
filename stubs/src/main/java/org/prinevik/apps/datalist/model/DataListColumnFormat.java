// Plain stand-in for the platform: plugin type of list column formatters.
package org.prinevik.apps.datalist.model;

public abstract class DataListColumnFormat {
}
