/* Plain stand-in for the platform: the workflow package of an app version (its XPDL and the mappings keyed by uid). */
package org.prinevik.apps.app.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class PackageDefinition implements Serializable {
    private String appId;
    private Long appVersion;
    private String id;
    private Long version;
    private byte[] xpdl;
    private Map<String, PackageActivityForm> packageActivityFormMap = new HashMap<>();
    private Map<String, PackageActivityPlugin> packageActivityPluginMap = new HashMap<>();
    private Map<String, PackageParticipant> packageParticipantMap = new HashMap<>();

    /** Internal: a new, empty package of the app version (package id = appId, version 1). */
    public static PackageDefinition create(String appId, Long appVersion) {
        PackageDefinition pkg = new PackageDefinition();
        pkg.appId = appId;
        pkg.appVersion = appVersion;
        pkg.id = appId;
        pkg.version = 1L;
        return pkg;
    }

    /** Internal: the package's XPDL. */
    public byte[] getXpdl() {
        return xpdl;
    }

    /** Internal: stores the XPDL as the given package version. */
    public void setXpdl(byte[] xpdl, Long version) {
        this.xpdl = xpdl;
        this.version = version;
    }

    public String getId() {
        return id;
    }

    public Long getVersion() {
        return version;
    }

    public Map<String, PackageActivityForm> getPackageActivityFormMap() {
        return packageActivityFormMap;
    }

    public Map<String, PackageActivityPlugin> getPackageActivityPluginMap() {
        return packageActivityPluginMap;
    }

    public Map<String, PackageParticipant> getPackageParticipantMap() {
        return packageParticipantMap;
    }

    /** (appId, appVersion) is the key of the mapping. */
    @Override
    public boolean equals(Object o) {
        return o instanceof PackageDefinition && Objects.equals(appId, ((PackageDefinition) o).appId)
                && Objects.equals(appVersion, ((PackageDefinition) o).appVersion);
    }

    @Override
    public int hashCode() {
        return Objects.hash(appId, appVersion);
    }
}
