package org.prinevik.ai.agent.model.display;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * What a display tool shows the end user: how the content is fetched (type), where it is shown
 * (mode), an optional title and chat message, and the type's data (html, url, script, ...).
 * Published as the request of a "DisplayUI" trace event.
 */
public class AgentDisplayResult {
    private final DisplayType type;
    private final DisplayMode mode;
    private final String title;
    private final String message;
    private final Map<String, Object> data;

    private AgentDisplayResult(Builder builder) {
        this.type = builder.type;
        this.mode = builder.mode;
        this.title = builder.title;
        this.message = builder.message;
        this.data = builder.data;
    }

    public static Builder builder() {
        return new Builder();
    }

    public DisplayType getType() {
        return type;
    }

    public DisplayMode getMode() {
        return mode;
    }

    public String getTitle() {
        return title;
    }

    /**
     * {"type":…,"mode":…,"title":…,"message":…,"data":{…}}; an unset title or message is left out.
     */
    public String toJson() {
        JSONObject json = new JSONObject();
        json.put("type", type != null ? type.name() : null);
        json.put("mode", mode != null ? mode.name() : null);
        json.put("title", title);
        json.put("message", message);
        json.put("data", new JSONObject(data));
        return json.toString();
    }

    public static class Builder {
        private DisplayType type;
        private DisplayMode mode;
        private String title;
        private String message;
        private final Map<String, Object> data = new LinkedHashMap<>();

        public Builder type(DisplayType type) {
            this.type = type;
            return this;
        }

        public Builder mode(DisplayMode mode) {
            this.mode = mode;
            return this;
        }

        public Builder data(String key, String value) {
            data.put(key, value);
            return this;
        }

        public Builder data(String key, Map<String, Object> value) {
            data.put(key, value);
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        public AgentDisplayResult build() {
            return new AgentDisplayResult(this);
        }
    }
}
