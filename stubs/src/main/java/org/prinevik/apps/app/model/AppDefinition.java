/* Plain stand-in for the platform: an app version (appId = id). Its forms and workflow package are read from their DAOs. */
package org.prinevik.apps.app.model;

import java.util.Collection;

import org.prinevik.apps.app.dao.FormDefinitionDao;
import org.prinevik.apps.app.dao.PackageDefinitionDao;
import org.prinevik.apps.app.service.AppUtil;

public class AppDefinition extends AbstractVersionedObject {
    private Boolean published;

    public String getAppId() {
        return getId();
    }

    public void setAppId(String appId) {
        setId(appId);
    }

    public void setPublished(Boolean published) {
        this.published = published;
    }

    public Collection<FormDefinition> getFormDefinitionList() {
        return ((FormDefinitionDao) AppUtil.getApplicationContext().getBean("formDefinitionDao"))
                .getFormDefinitionList(null, this, null, null, null, null);
    }

    public PackageDefinition getPackageDefinition() {
        return ((PackageDefinitionDao) AppUtil.getApplicationContext().getBean("packageDefinitionDao"))
                .loadAppPackageDefinition(getAppId(), getVersion());
    }
}
