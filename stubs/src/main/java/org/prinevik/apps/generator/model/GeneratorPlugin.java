// Plain stand-in for the platform: base class of app generator plugins (the stand-in installs the list generator, org.prinevik.plugin.enterprise.DatalistGenerator).
package org.prinevik.apps.generator.model;

import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.plugin.base.ExtDefaultPlugin;

public abstract class GeneratorPlugin extends ExtDefaultPlugin {

    protected AppDefinition appDefinition;
    protected String formId;

    public void setAppDefinition(AppDefinition appDefinition) {
        this.appDefinition = appDefinition;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public abstract GeneratorResult generate();
}
