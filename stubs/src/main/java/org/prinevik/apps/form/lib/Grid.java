// Plain stand-in for the platform: the grid form element (its rows are kept as JSON in the record's field).
package org.prinevik.apps.form.lib;

import org.prinevik.apps.form.model.Element;

public class Grid extends Element {
}
