/*
 * Contract for a pluggable step that builds the input Tensor from properties, a path, parameters
 * and earlier results.
 */
package org.prinevik.ai;

import java.io.IOException;
import java.util.Map;

import org.tensorflow.Tensor;

public interface TensorFlowInput extends TensorFlowElement {
    public Tensor getInputs(Map properties, String path, Map<String, String> paramsMap, Map<String, Object> results) throws IOException;
}
