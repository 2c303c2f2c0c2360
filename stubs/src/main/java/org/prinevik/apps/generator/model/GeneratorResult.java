// Plain stand-in for the platform: the result of an app generator (id of the created item, null when none).
package org.prinevik.apps.generator.model;

public class GeneratorResult {

    private final String itemId;

    public GeneratorResult(String itemId) {
        this.itemId = itemId;
    }

    public String getItemId() {
        return itemId;
    }
}
