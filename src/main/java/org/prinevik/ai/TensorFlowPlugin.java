/*
 * Lets a plugin supply arrays of its input and post-processing implementations.
 */
package org.prinevik.ai;

public interface TensorFlowPlugin {
    public TensorFlowInput[] getInputClasses();
    public TensorFlowPostProcessing[] getPostProcessingClasses();
}
