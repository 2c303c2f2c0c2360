/* Plain stand-in for the platform class of the same name. */
package org.prinevik.plugin.base;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface ConsolePagePlugin {
    enum Location { MONITOR, SETTINGS }

    /** Marks a console page handler method for the sub-path given as value. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    @interface Path {
        String value();
    }

    Location getLocation();

    int getOrder();

    boolean isAuthorized();

    String render(HttpServletRequest request, HttpServletResponse response);
}
