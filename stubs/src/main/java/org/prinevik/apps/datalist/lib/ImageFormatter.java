/* Plain stand-in for the platform's built-in plug-in of the same name: no rendering or logic. */
package org.prinevik.apps.datalist.lib;

import org.prinevik.apps.datalist.model.DataListColumnFormat;

public class ImageFormatter extends DataListColumnFormat {

    public String getName() { return "Image Formatter"; }
    public String getVersion() { return "1.0"; }
    public String getDescription() { return "Shows a column as an image"; }
}
