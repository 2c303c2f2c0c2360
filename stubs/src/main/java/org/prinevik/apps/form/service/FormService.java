// Plain stand-in for the platform: builds form element trees from form JSON (bean "formService").
package org.prinevik.apps.form.service;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.prinevik.apps.form.model.Element;
import org.prinevik.apps.form.model.Form;
import org.prinevik.apps.form.model.FormData;

public class FormService {

    public Element createElementFromJson(String json) {
        return build(new JSONObject(json));
    }

    public Form loadFormFromJson(String json, FormData formData) {
        Element element = createElementFromJson(json);
        return element instanceof Form ? (Form) element : null;
    }

    /** Elements of the stand-in's own classes (Form, Section, Grid, DatePicker) get that class; others a plain Element. */
    private Element build(JSONObject json) {
        Element element = new Element();
        try {
            Class<?> clazz = Class.forName(json.optString("className"), false, FormService.class.getClassLoader());
            if (Element.class.isAssignableFrom(clazz) && !java.lang.reflect.Modifier.isAbstract(clazz.getModifiers())) {
                element = (Element) clazz.getDeclaredConstructor().newInstance();
            }
        } catch (ReflectiveOperationException | LinkageError e) {
            // not a stand-in element class
        }
        JSONObject props = json.optJSONObject("properties");
        if (props != null) {
            props.toMap().forEach(element::setProperty);
        }
        List<Element> children = new ArrayList<>();
        JSONArray elements = json.optJSONArray("elements");
        for (int i = 0; elements != null && i < elements.length(); i++) {
            if (elements.optJSONObject(i) != null) {
                children.add(build(elements.getJSONObject(i)));
            }
        }
        element.setChildren(children);
        return element;
    }
}
