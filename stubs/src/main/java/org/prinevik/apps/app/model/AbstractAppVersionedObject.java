/* Plain stand-in for the platform: base of an object that belongs to one app version. */
package org.prinevik.apps.app.model;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

public abstract class AbstractAppVersionedObject implements Serializable {
    private String id;
    private String name;
    private String description;
    private String appId;
    private Long appVersion;
    private AppDefinition appDefinition;
    private Date dateCreated;
    private Date dateModified;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAppVersion(Long appVersion) {
        this.appVersion = appVersion;
    }

    public AppDefinition getAppDefinition() {
        return appDefinition;
    }

    /** Also sets appId and appVersion, the columns the app reference is stored in. */
    public void setAppDefinition(AppDefinition appDefinition) {
        this.appDefinition = appDefinition;
        if (appDefinition != null) {
            this.appId = appDefinition.getAppId();
            this.appVersion = appDefinition.getVersion();
        }
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public void setDateModified(Date dateModified) {
        this.dateModified = dateModified;
    }

    /** (id, appId, appVersion) is the key of the platform's mappings. */
    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass()
                && Objects.equals(id, ((AbstractAppVersionedObject) o).id)
                && Objects.equals(appId, ((AbstractAppVersionedObject) o).appId)
                && Objects.equals(appVersion, ((AbstractAppVersionedObject) o).appVersion);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, appId, appVersion);
    }
}
