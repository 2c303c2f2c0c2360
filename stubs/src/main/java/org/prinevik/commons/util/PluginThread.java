/* Plain stand-in for the platform class of the same name. */
package org.prinevik.commons.util;

/** Callers look up an optional identity-wrapping method here by reflection; this stand-in has none. */
public class PluginThread {
}
