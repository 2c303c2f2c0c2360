/* Plain stand-in for the platform class of the same name. */
package org.prinevik.commons.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.springframework.web.multipart.MultipartFile;

/** Uploaded files kept under <base directory>/app_tempupload/<uuid>/<file name>. */
public class FileManager {

    private static File getUploadDirectory() {
        return new File(SetupManager.getBaseDirectory(), "app_tempupload");
    }

    /** Stores the upload and returns its path relative to the upload directory. */
    public static String storeFile(MultipartFile mpFile, String fileName) throws IOException {
        String path = UuidGenerator.getInstance().getUuid() + File.separator + new File(fileName).getName();
        File file = new File(getUploadDirectory(), path);
        file.getParentFile().mkdirs();
        // copied from the upload's stream: Jetty's Part.write would place an absolute path under its temp dir
        try (InputStream in = mpFile.getInputStream()) {
            Files.copy(in, file.toPath());
        }
        return path;
    }

    /** The stored file, or null when there is none. */
    public static File getFileByPath(String storedPath) {
        File file = storedPath != null ? new File(getUploadDirectory(), storedPath) : null;
        return file != null && file.isFile() ? file : null;
    }
}
