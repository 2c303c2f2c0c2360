/*
 * Holds a debug flag and a logger name, and logs a message, plus an optional JSON dump between
 * divider lines, only when the flag is on.
 */
package org.prinevik.ai.designer.utils;

import org.prinevik.commons.util.LogUtil;

public class GenericUtils {
    public Boolean isDebug = false;
    public String className;

    public GenericUtils(Boolean isDebug, String className) {
        this.isDebug = isDebug;
        this.className = className;
    }

    /**
     * Logs nothing when isDebug is false. A null or empty json logs only the message. A null
     * isDebug throws NullPointerException when unboxed.
     */
    public void debug(String message, String json) {
        if (isDebug) {
            LogUtil.info(className, message);
            if (json != null && !json.isEmpty()) {
                LogUtil.info(className, "-------------------------------------------------");
                LogUtil.info(className, json);
                LogUtil.info(className, "-------------------------------------------------");
            }
        }
    }
}
