/* Plain stand-in for the platform: base of a versioned definition (id + version). */
package org.prinevik.apps.app.model;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

public abstract class AbstractVersionedObject implements Serializable {
    private String id;
    private Long version;
    private String name;
    private Date dateCreated;
    private Date dateModified;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Long getVersion() {
        return version;
    }

    public void setVersion(Long version) {
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public Date getDateModified() {
        return dateModified;
    }

    public void setDateModified(Date dateModified) {
        this.dateModified = dateModified;
    }

    /** (id, version) is the key, also of the mapping. */
    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass()
                && Objects.equals(id, ((AbstractVersionedObject) o).id)
                && Objects.equals(version, ((AbstractVersionedObject) o).version);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, version);
    }
}
