// Plain stand-in for the platform: the result of a list action.
package org.prinevik.apps.datalist.model;

public class DataListActionResult {
}
