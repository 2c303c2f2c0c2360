/* Plain stand-in for the platform class of the same name. */
package org.prinevik.commons.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Logging through java.util.logging, one logger per class name. */
public class LogUtil {

    public static void debug(String className, String message) {
        Logger.getLogger(className).fine(message);
    }

    public static void info(String className, String message) {
        Logger.getLogger(className).info(message);
    }

    public static void warn(String className, String message) {
        Logger.getLogger(className).warning(message);
    }

    public static void error(String className, Throwable e, String message) {
        Logger.getLogger(className).log(Level.SEVERE, message, e);
    }
}
