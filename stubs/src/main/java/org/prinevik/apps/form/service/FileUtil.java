// Plain stand-in for the platform: files uploaded to form records, kept under
// <base directory>/app_formuploads/<form table name>/<record id>/<file name>.
package org.prinevik.apps.form.service;

import java.io.File;

import org.prinevik.apps.form.model.Form;
import org.prinevik.commons.util.SetupManager;

public class FileUtil {

    public static File getFile(String fileName, Form form, String primaryKeyValue) {
        File dir = new File(SetupManager.getBaseDirectory(), "app_formuploads/" + form.getPropertyString("tableName") + "/" + primaryKeyValue);
        return new File(dir, fileName);
    }
}
