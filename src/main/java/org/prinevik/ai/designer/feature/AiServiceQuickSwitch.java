/*
 * Adds nothing to UiFeatureAbstract; all its behavior comes from the parent.
 */
package org.prinevik.ai.designer.feature;

public class AiServiceQuickSwitch extends UiFeatureAbstract {
}
