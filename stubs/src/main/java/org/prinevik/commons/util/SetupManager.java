/* Plain stand-in for the platform class of the same name. */
package org.prinevik.commons.util;

import java.io.File;
import java.util.Collection;

import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.spring.model.AbstractSpringDao;
import org.prinevik.commons.spring.model.Setting;
import org.springframework.transaction.support.TransactionTemplate;

/** System settings, kept in the table wf_setup (entity "Setting"). */
public class SetupManager extends AbstractSpringDao {

    /** The data directory: system property prinevik.home, by default <tmp>/prinevik. */
    public static String getBaseDirectory() {
        return System.getProperty("prinevik.home", System.getProperty("java.io.tmpdir") + File.separator + "prinevik");
    }

    public Setting getSettingByProperty(String property) {
        return transactionTemplate().execute(status -> {
            Collection<?> found = find("Setting", "WHERE e.property = ?", new Object[] {property}, null, null, 0, 1);
            return found.isEmpty() ? null : (Setting) found.iterator().next();
        });
    }

    public String getSettingValue(String property) {
        Setting setting = getSettingByProperty(property);
        return setting != null ? setting.getValue() : null;
    }

    public void saveSetting(Setting setting) {
        transactionTemplate().executeWithoutResult(status -> saveOrUpdate("Setting", setting));
    }

    private TransactionTemplate transactionTemplate() {
        return (TransactionTemplate) AppUtil.getApplicationContext().getBean("transactionTemplate");
    }
}
