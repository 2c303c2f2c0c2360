/*
 * Parses a form-design reply with org.json only, ignoring the Jackson mapper, and copies status,
 * message, status code and the two form objects out of its data object.
 */
package org.prinevik.ai.dto;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.prinevik.ai.designer.dto.BaseReponse;
import org.json.JSONObject;

/**
 * Response DTO for form design API calls
 * Supports both raw and Prinevik-designed forms
 */
public class FormDesignResponse extends BaseReponse<FormDesignResponse> {

    public FormDesignData data;

    public static class FormDesignData {
        public JSONObject designed_forms;           // Raw form structures
        public JSONObject prinevik_designed_forms;     // Prinevik-processed forms
    }

    @Override
    public FormDesignResponse parseResponse(String response, ObjectMapper mapper) throws IOException {
        JSONObject rawResponse = new JSONObject(response);
        FormDesignResponse obj = new FormDesignResponse();
        // Missing fields fall back to defaults: status false, message empty, status_code 200; for
        // example {"status":true} gives status true, message "" and code 200.
        obj.setStatus(rawResponse.optBoolean("status", false));
        obj.setMessage(rawResponse.optString("message", ""));
        obj.setStatus_code(rawResponse.optInt("status_code", 200));

        JSONObject dataObject = rawResponse.optJSONObject("data");
        // Without a data object, both data and the stored data JSON stay unset; optJSONObject also
        // yields null for a form key that is missing or is not an object.
        if (dataObject != null) {
            obj.data = new FormDesignData();
            obj.data.designed_forms = dataObject.optJSONObject("designed_forms");
            obj.data.prinevik_designed_forms = dataObject.optJSONObject("prinevik_designed_forms");

            obj.setDataJson(dataObject);
        }

        return obj;
    }
}
