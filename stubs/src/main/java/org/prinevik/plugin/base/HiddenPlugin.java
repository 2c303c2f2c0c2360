/* Plain stand-in for the platform class of the same name. */
package org.prinevik.plugin.base;

public interface HiddenPlugin {
}
