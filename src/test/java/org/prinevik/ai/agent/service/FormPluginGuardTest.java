/*
 * Checks the form guard on a nested form definition in which some classes are installed and others
 * are not. The guard is given the form and a membership test over installed class names; it edits
 * the JSON in place and returns one change record per repair. The assertions then read the same
 * objects the test built.
 */
package org.prinevik.ai.agent.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class FormPluginGuardTest {

    /**
     * Builds one form node. The id is put into the given properties object itself, and the varargs
     * become its child elements in order.
     */
    private static JSONObject element(String className, String id, JSONObject props, JSONObject... children) {
        return new JSONObject().put("className", className).put("properties", props.put("id", id)).put("elements", new JSONArray(children));
    }

    @Test
    void repairsRenamesOrDropsWhatThePlatformDoesNotHave() {
        // The predicate accepts only these three names.
        Set<String> installed = Set.of("org.prinevik.apps.form.lib.TextField", FormPluginGuard.DEFAULT_VALIDATOR,
                FormPluginGuard.WORKFLOW_FORM_BINDER);
        JSONObject amount = element("org.prinevik.plugin.enterprise.TextField", "amount", new JSONObject()
                .put("validator", new JSONObject().put("className", "com.acme.NumberValidator")
                        .put("properties", new JSONObject().put("operator", ">").put("customValue", "0").put("mandatory", "true"))));
        JSONObject column = element("org.prinevik.apps.form.model.Column", "col", new JSONObject(), amount,
                element("com.acme.StarRating", "rating", new JSONObject().put("label", "Rating")),
                element("com.acme.Tabs", "tabs", new JSONObject(), element("org.prinevik.apps.form.lib.TextField", "inner", new JSONObject())));
        JSONObject form = element("org.prinevik.apps.form.model.Form", "claim", new JSONObject()
                        .put("loadBinder", new JSONObject().put("className", "com.acme.Binder").put("properties", new JSONObject())),
                element("org.prinevik.apps.form.model.Section", "s", new JSONObject(), column));

        // Five repairs are expected: the TextField is renamed to its installed class, its
        // validator is replaced, the childless rating element is dropped, the Tabs container is
        // kept, and the load binder is swapped.
        List<FormPluginGuard.Change> changes = FormPluginGuard.apply(form, installed::contains);

        JSONArray fields = column.getJSONArray("elements");
        assertEquals(2, fields.length(), "the childless unknown element is removed");
        assertEquals("org.prinevik.apps.form.lib.TextField", fields.getJSONObject(0).getString("className"));
        JSONObject validator = fields.getJSONObject(0).getJSONObject("properties").getJSONObject("validator");
        assertEquals(FormPluginGuard.DEFAULT_VALIDATOR, validator.getString("className"));
        assertEquals("numeric", validator.getJSONObject("properties").getString("type"));
        assertEquals("true", validator.getJSONObject("properties").getString("mandatory"));
        assertEquals("com.acme.Tabs", fields.getJSONObject(1).getString("className"), "an unknown element with children is kept");
        assertEquals(FormPluginGuard.WORKFLOW_FORM_BINDER, form.getJSONObject("properties").getJSONObject("loadBinder").getString("className"));

        assertEquals(5, changes.size());
        // The lost checks are the validator's operator and customValue joined by a space, here >
        // and 0.
        assertTrue(changes.stream().anyMatch(c -> c.className.equals("com.acme.NumberValidator") && c.lostChecks.equals("> 0")));
        assertTrue(changes.stream().anyMatch(c -> c.className.equals("com.acme.StarRating") && c.replacement == null && c.element.equals("Rating")));
        assertTrue(changes.stream().anyMatch(c -> c.className.equals("com.acme.Tabs") && c.kept));
    }
}
