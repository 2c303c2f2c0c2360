/*
 * Unit tests for AgentService's static rules: how menu settings are parsed and held to ranges,
 * which agent inputs receive uploads, and how upload names and the user's message text are formed.
 * Each setting is passed as a one-key JSON object built by def, standing in for the menu
 * definition.
 */
package org.prinevik.ai.assistant.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class AgentServiceRulesTest {

    private static JSONObject def(String key, String value) {
        return new JSONObject().put(key, value);
    }

    @Test
    void menuPoliciesAreParsedAndClamped() {
        // Zero and non-numeric values fall back to 20000, and 150000 is capped at 100000.
        assertEquals(20000, AgentService.promptMaxChars(def("promptMaxChars", "0")));
        assertEquals(100000, AgentService.promptMaxChars(def("promptMaxChars", "150000")));
        assertEquals(20000, AgentService.promptMaxChars(def("promptMaxChars", "many")));
        // Zero is raised to 1, and " 250 " is trimmed, then capped at 100.
        assertEquals(1, AgentService.fileMaxMb(def("fileMaxSizeMb", "0")));
        assertEquals(100, AgentService.fileMaxMb(def("fileMaxSizeMb", " 250 ")));
        // Here 0 falls back to the default of 20, unlike the repository, which raises 0 to 1; 500
        // is capped at 100.
        assertEquals(20, AgentService.anonymousMaxConversations(def("anonymousMaxConversations", "0")));
        assertEquals(100, AgentService.anonymousMaxConversations(def("anonymousMaxConversations", "500")));
        // Retention is capped at 168 hours, history at 200 messages, and a missing history limit
        // gives 10.
        assertEquals(168, AgentService.anonymousRetentionHours(def("anonymousRetentionHours", "1000")));
        assertEquals(200, AgentService.historyMaxMessages(def("historyMaxMessages", "500")));
        assertEquals(10, AgentService.historyMaxMessages(new JSONObject()));
        // "FALSE" turns history off, while other text such as "no" leaves it on.
        assertFalse(AgentService.isHistoryEnabled(def("historyEnabled", "FALSE")));
        assertTrue(AgentService.isHistoryEnabled(def("historyEnabled", "no")));
        // Types are lowercased, stripped of the dot, split on ";" or ",", and entries like
        // "bad-ext" are dropped; all-invalid input gives an empty set, and a missing setting gives
        // a default list.
        assertEquals(Set.of("pdf", "txt"), AgentService.allowedFileTypes(def("fileAllowedTypes", ".PDF; txt, bad-ext")));
        assertEquals(Set.of(), AgentService.allowedFileTypes(def("fileAllowedTypes", "!!!")));
        assertTrue(AgentService.allowedFileTypes(new JSONObject()).containsAll(Set.of("pdf", "png", "csv")));
    }

    @Test
    void uploadsGoToTheAgentsFileInputs() {
        Map<String, JSONObject> declared = new LinkedHashMap<>();
        declared.put("message", new JSONObject().put("type", "file"));
        declared.put("contract", new JSONObject().put("type", "file"));
        declared.put("annex", new JSONObject().put("type", "file"));
        declared.put("tone", new JSONObject().put("type", "textfield"));
        // File inputs keep their declared order, leaving out the prompt input "message" and
        // non-file inputs such as "tone".
        assertEquals(List.of("contract", "annex"), AgentService.fileInputNames(declared, "message"));
        // with two file inputs the paperclip feeds only the configured one, and a stale setting feeds none
        assertEquals("annex", AgentService.resolveAttachBoundFileInput(def("agentVariableFile", "annex"), declared, "message"));
        // A configured name that matches no file input resolves to "".
        assertEquals("", AgentService.resolveAttachBoundFileInput(def("agentVariableFile", "gone"), declared, "message"));

        Map<String, String> named = Map.of("contract", "c.pdf", "tone", "t.pdf");
        // Named uploads land only on file inputs, so "tone" is dropped, and the chat upload goes
        // to the bound input "annex".
        assertEquals(Map.of("contract", "c.pdf", "annex", "chat.pdf"),
                AgentService.assignFiles(List.of("contract", "annex"), List.of("annex"), named, List.of("chat.pdf")));
        // With no bound input a chat upload is refused with this message.
        assertEquals("This agent does not accept files.", assertThrows(IllegalArgumentException.class,
                () -> AgentService.assignFiles(List.of("contract", "annex"), List.of(), named, List.of("chat.pdf"))).getMessage());
        // the paperclip's input already has its own upload
        assertThrows(IllegalArgumentException.class, () -> AgentService.assignFiles(List.of("contract"), List.of("contract"),
                Map.of("contract", "c.pdf"), List.of("chat.pdf")));
    }

    @Test
    void uploadedNamesAreMadeSafe() {
        // The name after the last "/" or "\" is kept and spaces become "_"; a name starting with a
        // dot gets "upload" in front, and null becomes "upload".
        assertEquals("pass_wd.txt", AgentService.safeFileName("../../etc/pass wd.txt"));
        assertEquals("report.pdf", AgentService.safeFileName("C:\\Users\\me\\report.pdf"));
        assertEquals("upload.env", AgentService.safeFileName(".env"));
        assertEquals("upload", AgentService.safeFileName(null));
        // 124 characters are cut to 100 by shortening the stem, so the ".pdf" extension survives.
        String longName = AgentService.safeFileName("a".repeat(120) + ".pdf");
        assertEquals(100, longName.length());
        assertTrue(longName.endsWith("a.pdf"));
        // A blank prompt becomes a list of the attached names; a non-blank prompt is kept as it
        // is.
        assertEquals("Attached files: a.pdf, b.txt", AgentService.userMessageText(" ", List.of("a.pdf", "b.txt")));
        assertEquals("Read it", AgentService.userMessageText("Read it", List.of("a.pdf")));
    }
}
