/* Plain stand-in for the platform: a plug-in that takes part in app export and import. */
package org.prinevik.apps.app.model;

import java.util.zip.ZipOutputStream;

public interface AppImportExportAwarePlugin {
    String exportAppConfigHtml();

    void exportAppPostProcessing(AppDefinition appDef, ZipOutputStream zip);

    String importAppConfigHtml();

    void importAppPostProcessing(AppDefinition appDef, byte[] zip);
}
