/*
 * Descriptive getters shared by the TensorFlow input and post-processing contracts.
 */
package org.prinevik.ai;

public interface TensorFlowElement {
    public String getName();
    public String getLabel();
    public String getDescription();
    public String getUI();
    public String getInitScript();
}
