/*
 * Marker type for form data schema elements, adding no fields of its own.
 */
package org.prinevik.ai.designer.model.agent.properties;

class FormDataSchemaProperties extends BaseIDProperty {
}
