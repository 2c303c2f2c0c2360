/* Plain stand-in for the platform class of the same name. */
package org.prinevik.commons.util;

/** No virtual hosts: one profile. */
public class HostManager {

    public static boolean isVirtualHostEnabled() {
        return false;
    }

    public static String getCurrentProfile() {
        return DynamicDataSourceManager.getCurrentProfile();
    }
}
