package org.prinevik.ai.designer.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.json.JSONObject;

/**
 * Common envelope of the API server's replies: status, message and status_code, plus the raw
 * "data" object. Subclasses are bound by mapper.readValue, so keys they do not declare are
 * skipped.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class BaseReponse<T> {
    private boolean status;
    private String message;
    private int status_code;
    private JSONObject dataJson;

    public void setStatus(boolean status) {
        this.status = status;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setStatus_code(int status_code) {
        this.status_code = status_code;
    }

    /**
     * Not bound by Jackson; each subclass fills it from the reply's "data" node when it needs it.
     */
    @JsonIgnore
    public JSONObject getDataJson() {
        return dataJson;
    }

    @JsonIgnore
    public void setDataJson(JSONObject dataJson) {
        this.dataJson = dataJson;
    }

    /**
     * Builds a new response of the subclass's type from the reply body.
     */
    public abstract T parseResponse(String response, ObjectMapper mapper) throws IOException;
}
