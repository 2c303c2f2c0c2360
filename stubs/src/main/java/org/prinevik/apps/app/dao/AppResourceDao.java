/* Plain stand-in for the platform: metadata of the files uploaded to app versions (bean "appResourceDao"). */
package org.prinevik.apps.app.dao;

import org.prinevik.apps.app.model.AppResource;

public class AppResourceDao extends AbstractAppVersionedObjectDao<AppResource> {

    @Override
    public String getEntityName() {
        return "AppResource";
    }
}
