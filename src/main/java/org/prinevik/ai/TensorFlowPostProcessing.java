/*
 * Contract for a step that receives properties, results, parameters and a context map, and may
 * throw IOException.
 */
package org.prinevik.ai;

import java.io.IOException;
import java.util.Map;

public interface TensorFlowPostProcessing extends TensorFlowElement  {
    public void runPostProcessing(Map properties, Map<String, Object> results, Map<String, String> paramsMap, Map<String, Object> context) throws IOException;
}
