/*
 * JSONArray of Function definitions, and get casts each element back to Function.
 */
package org.prinevik.ai.agent.model;

import org.json.JSONArray;

public class Functions extends JSONArray {

    public void add(Function function) {
        this.put(function);
    }

    @Override
    public Function get(int index) {
        return (Function) super.get(index);
    }

}
