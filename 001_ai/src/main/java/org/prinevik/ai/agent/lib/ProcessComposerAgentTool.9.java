package org.prinevik.ai.agent.lib;

import java.util.ArrayList;
import java.util.List;
import org.prinevik.ai.agent.model.AgentToolAbstract;
import org.prinevik.commons.util.LogUtil;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Agent tool for composing workflow processes.
 */
public class ProcessComposerAgentTool extends AgentToolAbstract {

    
    // -------------------------------------------------------------------------
    // Internal helpers for process model JSON manipulation
    // -------------------------------------------------------------------------

    private JSONArray getProcessExtAttrs(JSONObject process) {
        JSONObject wp = getWorkflowProcess(process);
        JSONObject extAttrsWrapper = wp.optJSONObject("ExtendedAttributes");
        if (extAttrsWrapper == null) {
            extAttrsWrapper = new JSONObject();
            wp.put("ExtendedAttributes", extAttrsWrapper);
        }
        Object raw = extAttrsWrapper.opt("ExtendedAttribute");
        JSONArray arr;
        if (raw instanceof JSONArray) {
            arr = (JSONArray) raw;
        } else if (raw instanceof JSONObject) {
            arr = new JSONArray();
            arr.put(raw);
        } else {
            arr = new JSONArray();
        }
        // Writing the array back is what makes later additions by callers persist, since a lone
        // object is wrapped into a new one-element array and a missing entry becomes a new empty
        // array.
        extAttrsWrapper.put("ExtendedAttribute", arr);
        return arr;
    }

    private List<String> getLaneIds(JSONObject process) {
        JSONObject wp = getWorkflowProcess(process);
        String order = getExtAttr(wp, "JaWE_GRAPH_WORKFLOW_PARTICIPANT_ORDER");
        List<String> lanes = new ArrayList<>();
        if (order != null) {
            // Blank segments, as in "a;;b", are dropped.
            for (String s : order.split(";")) {
                if (!s.trim().isEmpty()) lanes.add(s.trim());
            }
        }
        return lanes;
    }

    private int[] nextActivityXY(JSONObject process, String laneId) {
        JSONArray acts = getActivitiesArray(process);
        // Find x of rightmost activity
        int maxX = 100;
        // Find approximate y of the swimlane
        int laneY = 75;
        JSONArray parts = getParticipantsArray(process);
        for (int i = 0; i < parts.length(); i++) {
            JSONObject p = parts.optJSONObject(i);
            // laneId must not be null, since equals is called on it.
            if (p != null && laneId.equals(p.optString("-Id"))) {
                // Lanes are 120 apart by participant index, so the third participant (i = 2) gets
                // y 315; an unmatched lane keeps 75.
                laneY = 75 + i * 120;
                break;
            }
        }

        for (int i = 0; i < acts.length(); i++) {
            JSONObject a = acts.optJSONObject(i);
            if (a == null) continue;
            JSONObject ea = a.optJSONObject("ExtendedAttributes");
            if (ea == null) continue;
            Object raw = ea.opt("ExtendedAttribute");
            // Only the array form is scanned here; a lone attribute object adds no offset.
            JSONArray eaArr = raw instanceof JSONArray ? (JSONArray) raw : new JSONArray();
            for (int j = 0; j < eaArr.length(); j++) {
                JSONObject attr = eaArr.optJSONObject(j);
                if (attr != null && "JaWE_GRAPH_OFFSET".equals(attr.optString("-Name"))) {
                    String[] xy = attr.optString("-Value").split(",");
                    try {
                        maxX = Math.max(maxX, Integer.parseInt(xy[0].trim()));
                    } catch (Exception e) {
                        // Ignore parsing errors
                    }
                }
            }
        }
        // The next activity goes 180 to the right of the rightmost offset, so a rightmost x of 460
        // gives 640, and no parsable offsets give 100 + 180 = 280.
        return new int[]{maxX + 180, laneY};
    }

    private JSONArray parseJsonArray(String jsonStr) {
        if (jsonStr == null || jsonStr.trim().isEmpty()) return new JSONArray();
        String trimmed = jsonStr.trim();
        try {
            if (trimmed.startsWith("[")) {
                return new JSONArray(trimmed);
            }
            if (trimmed.startsWith("{")) {
                JSONArray arr = new JSONArray();
                arr.put(new JSONObject(trimmed));
                return arr;
            }
        } catch (Exception e) {
            // Only the first 200 characters of the raw input are logged.
            LogUtil.warn(this.getClass().getName(), "Failed to parse JSON array from LLM tool call (" + e.getMessage() + "). Raw input: " + trimmed.substring(0, Math.min(200, trimmed.length())));
        }
        // Never returns null; input starting with neither bracket also ends here empty.
        return new JSONArray();
    }

    private JSONObject parseJsonObject(String jsonStr) {
        if (jsonStr == null || jsonStr.trim().isEmpty()) return new JSONObject();
        String trimmed = jsonStr.trim();
        try {
            return new JSONObject(trimmed);
        } catch (Exception e) {
            LogUtil.warn(this.getClass().getName(), "Failed to parse JSON object from LLM tool call (" + e.getMessage() + "). Raw input: " + trimmed.substring(0, Math.min(200, trimmed.length())));
            return new JSONObject();
        }
    }

    private String slugify(String text) {
        if (text == null) return "process";
        // For example, "Leave Request!" becomes "leave_request".
        return text.toLowerCase().replaceAll("[^a-z0-9]+", "_").replaceAll("^_|_$", "");
    }

}
