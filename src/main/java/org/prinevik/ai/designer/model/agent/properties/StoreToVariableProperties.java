/*
 * Marker type for store-to-variable elements, adding no fields of its own.
 */
package org.prinevik.ai.designer.model.agent.properties;

class StoreToVariableProperties extends BaseIDProperty {
}
