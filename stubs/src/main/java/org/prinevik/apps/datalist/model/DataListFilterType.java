// Plain stand-in for the platform: plugin type of list filters.
package org.prinevik.apps.datalist.model;

import org.prinevik.plugin.base.ExtDefaultPlugin;

public abstract class DataListFilterType extends ExtDefaultPlugin {
}
