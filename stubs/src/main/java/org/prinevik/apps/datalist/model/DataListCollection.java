// Plain stand-in for the platform: the rows of a list.
package org.prinevik.apps.datalist.model;

import java.util.ArrayList;

public class DataListCollection<T> extends ArrayList<T> {
}
