/* Plain stand-in for the platform: base of custom builder plug-ins. */
package org.prinevik.apps.app.model;

import org.prinevik.plugin.base.ExtDefaultPlugin;

public abstract class CustomBuilderAbstract extends ExtDefaultPlugin implements CustomBuilder {
}
