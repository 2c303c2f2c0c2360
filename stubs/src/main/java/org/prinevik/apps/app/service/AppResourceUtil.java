/* Plain stand-in for the platform: where the files uploaded to app versions are kept. */
package org.prinevik.apps.app.service;

import java.io.File;

import org.prinevik.commons.util.SetupManager;

public class AppResourceUtil {

    /** <base directory>/app_resource/<appId>/<appVersion>/<fileName>. */
    public static File getFile(String appId, String appVersion, String fileName) {
        return new File(SetupManager.getBaseDirectory(),
                "app_resource" + File.separator + appId + File.separator + appVersion + File.separator + fileName);
    }
}
