// Plain stand-in for the platform: plugin type of list column formatters.
package org.prinevik.apps.datalist.model;

import org.prinevik.plugin.base.ExtDefaultPlugin;

public abstract class DataListColumnFormat extends ExtDefaultPlugin {
}
