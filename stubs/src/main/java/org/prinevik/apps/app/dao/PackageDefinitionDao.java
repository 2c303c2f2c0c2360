/* Plain stand-in for the platform: stores the workflow package (XPDL and mappings) of each app version (bean "packageDefinitionDao"). */
package org.prinevik.apps.app.dao;

import java.util.Collection;
import java.util.function.Consumer;

import org.prinevik.apps.app.model.PackageActivityForm;
import org.prinevik.apps.app.model.PackageActivityPlugin;
import org.prinevik.apps.app.model.PackageDefinition;
import org.prinevik.apps.app.model.PackageParticipant;
import org.prinevik.commons.spring.model.AbstractSpringDao;

public class PackageDefinitionDao extends AbstractSpringDao {
    private static final String ENTITY = "PackageDefinition";

    /** The package of the app version, or null. */
    public PackageDefinition loadAppPackageDefinition(String appId, Long appVersion) {
        return Tx.run(s -> load(appId, appVersion));
    }

    public void addAppActivityForm(String appId, Long appVersion, PackageActivityForm activityForm) {
        change(appId, appVersion, true, p -> p.getPackageActivityFormMap().put(activityForm.getUid(), activityForm));
    }

    public void addAppActivityPlugin(String appId, Long appVersion, PackageActivityPlugin activityPlugin) {
        change(appId, appVersion, true, p -> p.getPackageActivityPluginMap().put(activityPlugin.getUid(), activityPlugin));
    }

    public void addAppParticipant(String appId, Long appVersion, PackageParticipant participant) {
        change(appId, appVersion, true, p -> p.getPackageParticipantMap().put(participant.getUid(), participant));
    }

    public void removeAppActivityForm(String appId, Long appVersion, String processDefId, String activityDefId) {
        change(appId, appVersion, false, p -> p.getPackageActivityFormMap().remove(processDefId + "::" + activityDefId));
    }

    public void removeAppActivityPlugin(String appId, Long appVersion, String processDefId, String activityDefId) {
        change(appId, appVersion, false, p -> p.getPackageActivityPluginMap().remove(processDefId + "::" + activityDefId));
    }

    public void removeAppParticipant(String appId, Long appVersion, String processDefId, String participantId) {
        change(appId, appVersion, false, p -> p.getPackageParticipantMap().remove(processDefId + "::" + participantId));
    }

    /**
     * Internal (used by AppService.deployWorkflowPackage): stores the XPDL as a new version of the app version's
     * package (package id = appId), creating the package when the app version has none.
     */
    public PackageDefinition storePackageContent(String appId, Long appVersion, byte[] xpdl) {
        return Tx.run(s -> {
            Long latest = (Long) findSession().createQuery(
                    "SELECT MAX(e.version) FROM PackageDefinition e WHERE e.id = ?1").setParameter(1, appId).uniqueResult();
            return change(appId, appVersion, true, p -> p.setXpdl(xpdl, latest != null ? latest + 1 : 1L));
        });
    }

    /** Internal (for the workflow stand-in): the XPDL of the given package version, or null. */
    public byte[] loadPackageContent(String packageId, Long version) {
        return Tx.run(s -> {
            Collection<?> found = find(ENTITY, "WHERE e.id = ? AND e.version = ?", new Object[]{packageId, version},
                    null, null, 0, 1);
            return found.isEmpty() ? null : ((PackageDefinition) found.iterator().next()).getXpdl();
        });
    }

    private PackageDefinition load(String appId, Long appVersion) {
        Collection<?> found = find(ENTITY, "WHERE e.appId = ? AND e.appVersion = ?", new Object[]{appId, appVersion},
                null, null, 0, 1);
        return found.isEmpty() ? null : (PackageDefinition) found.iterator().next();
    }

    /** Loads (or, with create, creates) the package and applies the change inside one transaction. */
    private PackageDefinition change(String appId, Long appVersion, boolean create, Consumer<PackageDefinition> change) {
        return Tx.run(s -> {
            PackageDefinition pkg = load(appId, appVersion);
            if (pkg == null && create) {
                pkg = PackageDefinition.create(appId, appVersion);
            }
            if (pkg != null) {
                change.accept(pkg);
                saveOrUpdate(ENTITY, pkg);
            }
            return pkg;
        });
    }
}
