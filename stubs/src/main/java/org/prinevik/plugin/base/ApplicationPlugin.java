/* Plain stand-in for the platform class of the same name. */
package org.prinevik.plugin.base;

import java.util.Map;

public interface ApplicationPlugin extends Plugin {
    Object execute(Map properties);
}
