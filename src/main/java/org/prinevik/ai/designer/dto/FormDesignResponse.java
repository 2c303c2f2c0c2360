/*
 * Form-design reply that can be built in two ways. parseResponse reads a server reply with
 * org.json, gives defaults to status, message and status code when those keys are missing, and
 * copies the two form objects out of data. The Builder instead starts in a failed state. Given a
 * result from adding forms or from a correction, it turns the two form maps into JSONObjects and
 * marks the response successful. Both paths set the data JSON.
 */
package org.prinevik.ai.designer.dto;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Map;

import org.prinevik.ai.designer.service.AppDesigner.AddFormsDesign;
import org.prinevik.ai.designer.service.AppDesigner.ProcessCorrection;
import org.json.JSONObject;

public class FormDesignResponse extends BaseReponse<FormDesignResponse> {

    public FormDesignData data;

    public static class FormDesignData {
        public JSONObject designed_forms;
        public JSONObject prinevik_designed_forms;
    }

    /**
     * Public for FormApiService, which reads replies through parseResponse; other instances come
     * from builder().
     */
    public FormDesignResponse() {}

    /**
     * Read with org.json, because the data fields are JSONObjects. A reply without a "data" object
     * leaves data and the data JSON null.
     */
    @Override
    public FormDesignResponse parseResponse(String response, ObjectMapper mapper) throws IOException {
        JSONObject rawResponse = new JSONObject(response);
        FormDesignResponse obj = new FormDesignResponse();
        // Missing keys fall back to false, an empty message and 200, so a reply of only
        // {"status":true} yields true, an empty message, 200 and null data.
        obj.setStatus(rawResponse.optBoolean("status", false));
        obj.setMessage(rawResponse.optString("message", ""));
        obj.setStatus_code(rawResponse.optInt("status_code", 200));
        // optJSONObject gives null when data is absent or is not an object, so such a reply skips
        // this block.
        JSONObject dataObject = rawResponse.optJSONObject("data");
        if (dataObject != null) {
            obj.data = new FormDesignData();
            obj.data.designed_forms = dataObject.optJSONObject("designed_forms");
            obj.data.prinevik_designed_forms = dataObject.optJSONObject("prinevik_designed_forms");
            obj.setDataJson(dataObject);
        }
        return obj;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * A single instance is filled in and returned by build, so every build call hands back the
         * same object, and a second fromResult call overwrites the first.
         */
        private final FormDesignResponse response = new FormDesignResponse();

        private Builder() {
            response.setStatus(false);
            response.setMessage("");
            // Status false and code 400 remain if build is called without any fromResult.
            response.setStatus_code(400);
        }

        public Builder fromResult(AddFormsDesign.AddFormsDesignResult result) throws IOException {
            return fromResult(result.getDesignedForms(), result.getPrinevikDesignedForms());
        }

        public Builder fromResult(ProcessCorrection.ProcessCorrectionResult result) throws IOException {
            return fromResult(result.getDesignedForms(), result.getPrinevikDesignedForms());
        }

        private Builder fromResult(Map<String, Object> designedForms, 
                                 Map<String, Object> prinevikDesignedForms) throws IOException {
            response.data = new FormDesignData();
            response.data.designed_forms = new JSONObject(designedForms);
            response.data.prinevik_designed_forms = new JSONObject(prinevikDesignedForms);
            // dataJson holds only the designed forms; the Prinevik-shaped forms are reachable only
            // through data.
            response.setDataJson(new JSONObject(designedForms));
            response.setStatus(true);
            response.setStatus_code(200);
            return this;
        }

        public FormDesignResponse build() {
            return response;
        }
    }
}
