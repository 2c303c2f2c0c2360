package org.prinevik.ai.assistant.service;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestWrapper;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.prinevik.ai.agent.AgentBuilder;
import org.prinevik.ai.agent.core.AgentEventBus;
import org.prinevik.ai.agent.core.AgentInputBus;
import org.prinevik.ai.agent.model.AgentExecutionConstants;
import org.prinevik.ai.agent.model.Response;
import org.prinevik.ai.agent.utils.DbHelper;
import org.prinevik.ai.assistant.conversation.ConversationHistory;
import org.prinevik.ai.assistant.conversation.ConversationRecorder;
import org.prinevik.ai.assistant.conversation.ConversationRepository;
import org.prinevik.ai.assistant.conversation.RunRegistry;
import org.prinevik.apps.app.dao.BuilderDefinitionDao;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.model.BuilderDefinition;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.util.FileManager;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.commons.util.SecurityUtil;
import org.prinevik.commons.util.UuidGenerator;
import org.prinevik.workflow.util.WorkflowUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

public class AgentService {

    /**
     * Response headers set before the agent runs, so a streaming client can read them from the
     * start.
     */
    public static final String HEADER_CONVERSATION_ID = "X-Conversation-Id";
    public static final String HEADER_RUN_ID = "X-Run-Id";

    /**
     * Default maximum size, in megabytes, of a single attached file. A policy
     * setting in the config json wins; measured against the file as received,
     * before extraction.
     */
    static final int DEFAULT_FILE_MAX_MB = 10;

    /** Default allowed attachment types: documents and text plus common images. */
    static final String DEFAULT_FILE_TYPES = "pdf,png,jpg,jpeg,gif,webp,bmp,txt,csv,json,md,xml,html,log";

    /** Cap, in characters, on a single text input's value; bounds input token spend. */
    static final int MAX_INPUT_CHARS = 100000;

    /** Default cap, in characters, on the message prompt; overridden by the
     *  {@code promptMaxChars} policy setting. Bounds how much content one request
     *  can push to the agent, complementing the file size, count, and input bounds. */
    static final int DEFAULT_PROMPT_MAX_CHARS = 20000;

    /**
     * Prefix for keys carrying uploaded files into processUploadedFiles, chosen to
     * keep them disjoint from agent property names.
     */
    static final String UPLOAD_KEY_PREFIX = "__upload_";

    /**
     * Class name used only to locate the plugin's message bundle.
     */
    private static final String ASSISTANT_CLASS = "org.prinevik.ai.assistant.PrinevikAIAssistant";

    /**
     * Builds the agent's inputs map literally from the agent's declared message,
     * file, and text inputs: the chat message and any declared text inputs bind by
     * {@code name}; declared file inputs take the attached files ({@code file_NAME},
     * else the chat-attached {@code file_message} for the input the paperclip is
     * bound to). Earlier turns of the conversation are passed as parent messages
     * when history is enabled.
     */
    public void run(HttpServletRequest req, HttpServletResponse res, JSONObject def, String prompt) throws IOException {
        String agentId = def.optString("agentId");
        String messageVariable = def.optString("agentVariableMessage");
        if (agentId.isEmpty() || messageVariable.isEmpty()) {
            sendError(res, HttpServletResponse.SC_BAD_REQUEST, "The assistant is not configured with an agent");
            return;
        }

        // A whitespace-only prompt becomes "", so it never counts against the length cap and needs
        // an uploaded file to proceed.
        String text = (prompt != null && !prompt.trim().isEmpty()) ? prompt : "";
        int promptMax = promptMaxChars(def);
        if (text.length() > promptMax) {
            sendError(res, HttpServletResponse.SC_BAD_REQUEST, message("error.promptTooLong", text.length(), promptMax));
            return;
        }
        // Cheap rejection before the agent definition is loaded. The same condition is checked
        // again after inputs are collected.
        if (text.isEmpty() && !hasUploadedFile(req)) {
            sendError(res, HttpServletResponse.SC_BAD_REQUEST, message("error.missingPrompt"));
            return;
        }

        AppDefinition appDef = AppUtil.getCurrentAppDefinition();
        BuilderDefinition definition = builderDefinitionDao().loadById(agentId, appDef);
        if (definition == null) {
            sendError(res, HttpServletResponse.SC_NOT_FOUND, "The agent could not be found");
            return;
        }
        // Streaming only when the setting equals "True", ignoring case; unset or anything else
        // means a single JSON reply.
        boolean stream = def.optString("streamAgentMode", "False").equalsIgnoreCase("True");

        // Inputs are bound by the agent's own declared, named properties:
        // the chat message to messageVariable, declared text inputs from the
        // `inputs` JSON parameter, and declared file inputs from `file_NAME`
        // uploads (literally: `file_NAME` fills the input named NAME).
        Map<String, Object> properties = new HashMap<>();
        // Always bound, even to "" on a file-only send.
        properties.put(messageVariable, text);

        // collectInputs adds stored uploads to this list. It is cleaned in the outer finally block
        // on every path, including early returns and exceptions.
        List<File> tempFiles = new ArrayList<>();

        // The registry entry and the stored temporary files are always
        // reclaimed in the finally block.
        String runId = UuidGenerator.getInstance().getUuid();
        // Only a run that was actually registered is unregistered in the finally block.
        boolean registered = false;
        UUID listenerId = null;
        try {
            Map<String, JSONObject> declared = declaredInputs(definition.getJson());
            List<String> fileNames;
            try {
                fileNames = collectInputs(req, def, declared, messageVariable, properties, tempFiles, appDef);
            } catch (IllegalArgumentException e) {
                sendError(res, HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
                return;
            }

            // Files alone are allowed: when nothing was typed, a short note naming
            // the files is recorded in its place.
            if (text.isEmpty() && fileNames.isEmpty()) {
                sendError(res, HttpServletResponse.SC_BAD_REQUEST, message("error.missingPrompt"));
                return;
            }
            String recorded = userMessageText(text, fileNames);

            // Resolve the owner key once: it isolates the conversation store and
            // keys the run registry, so a run can only be aborted by its initiator.
            String owner = ownerKey(req, true);

            ConversationRepository store = null;
            String conversationId = null;
            String parentMessages = null;
            if (isHistoryEnabled(def) && owner != null) {
                store = conversations(def, appDef.getAppId(), agentId, owner);
                conversationId = req.getParameter("conversationId");
                // An unknown, malformed or foreign conversation id does not fail the turn; a new
                // conversation is started from this message.
                if (ConversationRepository.isValidId(conversationId) && store.getMeta(conversationId) != null) {
                    parentMessages = ConversationHistory.toParentMessages(store.getMessages(conversationId), historyMaxMessages(def));
                } else {
                    conversationId = store.create(recorded).getString("id");
                }
                // The user turn is stored before the agent runs, tagged with the run id, so it is
                // present even if the run fails or is aborted.
                store.appendMessage(conversationId, "user", recorded, runId);
                res.setHeader(HEADER_CONVERSATION_ID, conversationId);
            }

            // Publish the run id before the STREAM engine resets the response,
            // and register the run under its owner so aborts can be authorized.
            res.setHeader(HEADER_RUN_ID, runId);
            // Without a resolvable owner key, the run is registered under the current username.
            RunRegistry.register(runId, appDef.getAppId(), agentId, owner != null ? owner : WorkflowUtil.getCurrentUsername(), conversationId);
            registered = true;

            // Record the events the engine publishes for this run, so the agent's
            // intermediate text survives a page reload rather than living only on an
            // open stream.
            ConversationRecorder recorder = null;
            if (store != null) {
                recorder = new ConversationRecorder(store, conversationId, runId);
                listenerId = AgentEventBus.register(runId, recorder::onEvent);
            }

            Response response;
            String content;
            try {
                response = runAgent(definition, properties, runId, parentMessages, stream ? res : null);
            } finally {
                if (listenerId != null) {
                    AgentEventBus.unregister(runId, listenerId);
                }
            }
            content = response != null ? response.getContent() : null;
            if (recorder != null) {
                // finish runs for aborted and failed runs too; content is then null.
                recorder.finish(content);
            }

            // When streaming, the engine has already written and committed the reply. Writing JSON
            // here as well would corrupt that response.
            if (res.isCommitted()) {
                // The engine already streamed the reply back to the client
                // through the STREAM output mode.
                return;
            }
            // A deliberate stop finishes without producing a reply. It must not
            // surface as a 500: the client gets the run id, flagged `aborted`.
            if (response == null && !DbHelper.isRunAborted(runId)) {
                sendError(res, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "The agent could not be run");
                return;
            }
            JSONObject result = new JSONObject();
            result.put("code", HttpServletResponse.SC_OK);
            result.put("content", content != null ? content : "");
            result.put("runId", runId);
            if (conversationId != null) {
                result.put("conversationId", conversationId);
            }
            if (response == null) {
                result.put("aborted", true);
            }
            writeJson(res, HttpServletResponse.SC_OK, result);
        } finally {
            if (registered) {
                RunRegistry.unregister(runId);
            }
            for (File f : tempFiles) {
                if (f != null && !f.delete()) {
                    f.deleteOnExit();
                }
            }
        }
    }

    /** Runs the builder agent with the prepared properties and the abort key.
     * When {@code streamTo} is non-null the engine writes the reply back to
     * that response as it is produced; otherwise the plain EXECUTION mode
     * returns the {@link Response}. */
    private Response runAgent(BuilderDefinition definition, Map<String, Object> properties, String runId,
                              String parentMessages, HttpServletResponse streamTo) {
        Map<String, Object> config = new HashMap<>();
        config.put(AgentExecutionConstants.ConfigKey.PROPERTIES.val(), properties);
        config.put(AgentExecutionConstants.ConfigKey.TRIGGER_SOURCE.val(), AgentExecutionConstants.TriggerSource.AI_ASSISTANT.name());
        // The runId links this invocation to the abort request made via
        // DbHelper.requestAbort(runId).
        config.put(AgentExecutionConstants.ConfigKey.RUN_ID.val(), runId);
        if (parentMessages != null) {
            // Prior turns, chained ahead of the current request so the agent
            // carries the conversation across turns.
            config.put(AgentExecutionConstants.ConfigKey.PARENT_MESSAGES.val(), parentMessages);
        }
        if (streamTo != null) {
            config.put(AgentExecutionConstants.ConfigKey.OUTPUT.val(), AgentExecutionConstants.OutputMode.EXECUTION_STREAM.val());
            config.put(AgentExecutionConstants.ConfigKey.HTTP_RESPONSE.val(), streamTo);
        } else {
            config.put(AgentExecutionConstants.ConfigKey.OUTPUT.val(), AgentExecutionConstants.OutputMode.EXECUTION.val());
        }

        Object result = new AgentBuilder().getBuilderResult(definition.getJson(), config);
        // Any result that is not a Response is treated as a failed run.
        return (result instanceof Response) ? (Response) result : null;
    }

    /**
     * Collects the agent inputs into {@code properties} and returns the
     * sanitized names of any uploaded files, so the caller can build the
     * user-message text.
     *
     * <p>{@code inputs} (a JSON object) supplies the values for declared text
     * inputs. Declared file inputs take the uploads by name ({@code file_NAME}),
     * while chat-attached {@code file_message} uploads go to the input the
     * paperclip is bound to. Uploads are size/type checked here, then handed to
     * the agent's own {@code processUploadedFiles}; the resulting entries whose
     * keys end in {@code "_messages"} are added to the properties.</p>
     */
    private List<String> collectInputs(HttpServletRequest req, JSONObject def, Map<String, JSONObject> declared, String messageVariable,
            Map<String, Object> properties, List<File> tempFiles, AppDefinition appDef) {
        List<String> fileNames = new ArrayList<>();

        // Text inputs bind by name from the `inputs` JSON parameter, as strings.
        // The message variable and declared file inputs never travel here: the
        // prompt binds separately and files come as multipart uploads.
        String inputsJson = req.getParameter("inputs");
        if (inputsJson != null && !inputsJson.trim().isEmpty()) {
            JSONObject inputs;
            try {
                inputs = new JSONObject(inputsJson);
            } catch (JSONException e) {
                throw new IllegalArgumentException("Invalid inputs");
            }
            for (String name : inputs.keySet()) {
                JSONObject d = declared.get(name);
                // Undeclared names, the message variable and file-typed inputs are skipped
                // silently rather than refused.
                if (d == null || name.equals(messageVariable) || "file".equals(d.optString("type"))) {
                    continue;
                }
                // A JSON null becomes ""; numbers and booleans arrive as their string form through
                // optString.
                String value = inputs.isNull(name) ? "" : inputs.optString(name);
                if (value.length() > MAX_INPUT_CHARS) {
                    throw new IllegalArgumentException(message("error.inputTooLong", d.optString("label", name), Integer.valueOf(MAX_INPUT_CHARS)));
                }
                properties.put(name, value);
            }
        }

        MultipartHttpServletRequest multipart = multipartOf(req);
        if (multipart == null) {
            // A multipart request arriving as the plain servlet request is an
            // upload being silently dropped -- name it instead of claiming the
            // agent was given files.
            String contentType = req.getContentType();
            // A multipart content type with no Spring multipart request in the wrapper chain means
            // the uploads cannot be read. This is refused rather than running the agent without
            // them.
            if (contentType != null && contentType.toLowerCase(Locale.ROOT).startsWith("multipart/")) {
                LogUtil.warn(getClass().getName(), "A multipart request arrived but could not be read as one: " + req.getClass().getName());
                throw new IllegalArgumentException("The uploaded file could not be read");
            }
            return fileNames;
        }
        List<String> fileInputs = fileInputNames(declared, messageVariable);
        Map<String, MultipartFile> named = new HashMap<>();
        for (String name : fileInputs) {
            MultipartFile f = multipart.getFile("file_" + name);
            // Empty file parts are ignored, as if not sent.
            if (f != null && !f.isEmpty()) {
                named.put(name, f);
            }
        }

        List<MultipartFile> chatFiles = new ArrayList<>();
        List<MultipartFile> fromChat = multipart.getFiles("file_message");
        if (fromChat != null) {
            for (MultipartFile f : fromChat) {
                if (f != null && !f.isEmpty()) {
                    chatFiles.add(f);
                }
            }
        }

        // Chat-attached files map only onto the input the paperclip is bound to:
        // the one chosen by agentVariableFile (or the only declared file input).
        // Any other file input receives only a file explicitly named for it.
        String attachBound = resolveAttachBoundFileInput(def, declared, messageVariable);
        List<String> attachEligible = attachBound.isEmpty()
                ? Collections.emptyList() : Collections.singletonList(attachBound);
        Map<String, MultipartFile> uploads = assignFiles(fileInputs, attachEligible, named, chatFiles);
        if (uploads.isEmpty()) {
            return fileNames;
        }

        // Validate each attachment before it touches extraction, and name any
        // failure plainly: these messages reach the person who attached the file.
        int maxMb = fileMaxMb(def);
        // 10 MB is 10,485,760 bytes. The arithmetic is done in long, and the range is 1 to 100 MB
        // via fileMaxMb.
        final long maxBytes = (long) maxMb * 1024L * 1024L;
        Set<String> allowed = allowedFileTypes(def);

        Map<String, Object> toProcess = new HashMap<>();
        for (Map.Entry<String, MultipartFile> e : uploads.entrySet()) {
            MultipartFile f = e.getValue();
            String fileName = safeFileName(f.getOriginalFilename());
            // Size is bounded per file, as received and before any extraction.
            if (f.getSize() > maxBytes) {
                // The first failing file rejects the whole request. Files already stored for
                // earlier entries are in tempFiles and are deleted by run's finally block.
                throw new IllegalArgumentException(message("error.fileTooLarge", fileName, Integer.valueOf(maxMb)));
            }
            // The extension is taken from the sanitized name after its last dot and lowercased:
            // "Report.PDF" gives "pdf". A name with no dot gives "", which allowedFileTypes can
            // never contain, so such files are always refused.
            String ext = fileName.contains(".") ? fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : "";
            if (!allowed.contains(ext)) {
                throw new IllegalArgumentException(message("error.fileType", fileName));
            }
            try {
                String stored = FileManager.storeFile(f, fileName);
                File real = FileManager.getFileByPath(stored);
                if (real == null || !real.exists()) {
                    throw new IllegalArgumentException(message("error.fileUnreadable", fileName));
                }
                // Recorded before processing, so the stored copy is removed even if extraction or
                // a later file fails.
                tempFiles.add(real);
                toProcess.put(UPLOAD_KEY_PREFIX + e.getKey(), real);
            } catch (IllegalArgumentException ex) {
                throw ex;
            } catch (Exception ex) {
                LogUtil.error(getClass().getName(), ex, "Could not store the uploaded file");
                throw new IllegalArgumentException(message("error.fileUnreadable", fileName));
            }
            // The input itself receives the sanitized file name; the extracted content travels
            // separately under the "_messages" keys.
            properties.put(e.getKey(), fileName);
            fileNames.add(fileName);
        }

        // Extract documents/images into entries keyed with a "_messages" suffix,
        // which are passed to the agent as properties.
        Map<String, Object> processed = new AgentBuilder().processUploadedFiles(toProcess, appDef);
        for (Map.Entry<String, Object> e : processed.entrySet()) {
            // Only "_messages" entries are kept; any other key processUploadedFiles returns,
            // including the prefixed upload keys, stays out of the agent properties.
            if (e.getKey().endsWith("_messages")) {
                properties.put(e.getKey(), e.getValue());
            }
        }
        return fileNames;
    }

    /**
     * True when this request carries at least one non-empty uploaded file under
     * the {@code file_} prefix. Lets {@link #run} accept a file-only send (no
     * typed text) without inspecting individual uploads here; {@link #collectInputs}
     * still does the file-to-input assignment and per-file validation.
     */
    static boolean hasUploadedFile(HttpServletRequest req) {
        MultipartHttpServletRequest multipart = multipartOf(req);
        if (multipart == null) {
            return false;
        }
        for (Map.Entry<String, List<MultipartFile>> e : multipart.getMultiFileMap().entrySet()) {
            // Any non-empty part under a file_ key counts here, whether or not it maps to a
            // declared input.
            if (e.getKey() == null || !e.getKey().startsWith("file_")) {
                continue;
            }
            for (MultipartFile f : e.getValue()) {
                if (f != null && !f.isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The text recorded and sent as the turn's user message. A typed prompt is
     * used as-is; a file-only send records a short factual note naming the
     * attached files. The file content reaches the agent through its own
     * property bindings, never through this message.
     */
    static String userMessageText(String prompt, List<String> fileNames) {
        if (prompt != null && !prompt.trim().isEmpty()) {
            return prompt;
        }
        return message("filesOnlyMessage", String.join(", ", fileNames));
    }

    /** The agent's declared file-type inputs, in declaration order. */
    static List<String> fileInputNames(Map<String, JSONObject> declared, String messageVariable) {
        List<String> names = new ArrayList<>();
        for (Map.Entry<String, JSONObject> e : declared.entrySet()) {
            // The message variable is excluded even when it is declared with type file.
            if ("file".equals(e.getValue().optString("type")) && !e.getKey().equals(messageVariable)) {
                names.add(e.getKey());
            }
        }
        return names;
    }

    /**
     * Which file input the chat paperclip feeds. Returns the input bound by
     * {@code agentVariableFile} when it is configured and still a declared file
     * input, else the agent's only declared file input, else "".
     */
    static String resolveAttachBoundFileInput(JSONObject def, Map<String, JSONObject> declared, String messageVariable) {
        List<String> fileInputs = fileInputNames(declared, messageVariable);
        String chosen = def.optString("agentVariableFile", "");
        // A configured input that is no longer a declared file input is ignored, so a stale
        // setting falls back to the single-input rule.
        if (!chosen.isEmpty() && fileInputs.contains(chosen)) {
            return chosen;
        }
        // With two or more file inputs and no valid setting, the paperclip feeds nothing and chat
        // files are refused.
        return fileInputs.size() == 1 ? fileInputs.get(0) : "";
    }

    /**
     * Merges explicit name-bound uploads with the chat-attached files. Explicit
     * {@code file_NAME} uploads bind by name. Chat-attached files take the
     * eligible inputs not already filled, in order; with no eligible input they
     * are refused. The file count must fit the free inputs, so attached files
     * are never dropped.
     */
    static <T> Map<String, T> assignFiles(List<String> allFileInputs, List<String> attachEligibleFileInputs,
            Map<String, T> named, List<T> chatFiles) {
        Map<String, T> result = new LinkedHashMap<>();
        for (String name : allFileInputs) {
            // Iterating the declared names, not the upload map, keeps the result in declaration
            // order and drops uploads for names that are not file inputs.
            if (named.containsKey(name)) {
                result.put(name, named.get(name));
            }
        }
        if (chatFiles.isEmpty()) {
            return result;
        }
        // Chat files with nowhere to go are refused rather than dropped.
        if (attachEligibleFileInputs.isEmpty()) {
            throw new IllegalArgumentException(message("error.noFileInput"));
        }
        List<String> free = new ArrayList<>();
        for (String name : attachEligibleFileInputs) {
            if (!result.containsKey(name)) {
                free.add(name);
            }
        }
        // collectInputs passes at most one eligible input, so at most one chat file is accepted,
        // and none when that input was already filled by its own file_NAME upload. The counts in
        // the message are eligible inputs versus all files: with one eligible input, two chat
        // files and no named upload, it reads "at most 1 file(s)... 2 were attached".
        if (chatFiles.size() > free.size()) {
            throw new IllegalArgumentException(message("error.tooManyFiles", Integer.valueOf(attachEligibleFileInputs.size()),
                    Integer.valueOf(chatFiles.size() + result.size())));
        }
        for (int i = 0; i < chatFiles.size(); i++) {
            // Chat files fill the free inputs in order.
            result.put(free.get(i), chatFiles.get(i));
        }
        return result;
    }

    /**
     * Finds Spring's multipart request in the servlet wrapper chain, or null
     * when there is none or the wrapper depth limit runs out.
     */
    static MultipartHttpServletRequest multipartOf(ServletRequest request) {
        // Unwrap at most 20 levels of request wrappers.
        int depth = 0;
        // The depth limit of 20 also ends the walk on a wrapper chain that never reaches a
        // non-wrapper request.
        for (ServletRequest current = request; current != null && depth < 20; depth++) {
            if (current instanceof MultipartHttpServletRequest) {
                return (MultipartHttpServletRequest) current;
            }
            if (!(current instanceof ServletRequestWrapper)) {
                return null;
            }
            current = ((ServletRequestWrapper) current).getRequest();
        }
        return null;
    }

    /**
     * Relays the user's reply to a suspended run into the engine's input bus.
     * Gated like {@link #abort}: only the owner that started the run may answer
     * it.
     */
    public void submitUserInput(HttpServletRequest req, HttpServletResponse res) throws IOException {
        String runId = SecurityUtil.validateStringInput(req.getParameter("runId"));
        String callId = SecurityUtil.validateStringInput(req.getParameter("callId"));
        String inputResponse = req.getParameter("inputResponse");
        if (runId == null || runId.isEmpty() || callId == null || callId.isEmpty()) {
            sendError(res, HttpServletResponse.SC_BAD_REQUEST, "Missing runId or callId");
            return;
        }
        // Inspect-only lookup: an anonymous caller without a session gets no key minted here.
        RunRegistry.Run run = RunRegistry.getOwned(runId, ownerKey(req, false));
        if (run == null) {
            sendError(res, HttpServletResponse.SC_FORBIDDEN, "Invalid request");
            return;
        }
        // The raw reply text is passed to the engine unvalidated.
        boolean resolved = AgentInputBus.submitInput(runId, callId, inputResponse);
        // Only a reply that freed a suspended run is recorded in the conversation:
        // a stale or duplicate reply is no part of it.
        if (resolved && run.repository() != null) {
            String answer = ConversationRecorder.answerText(inputResponse);
            if (!answer.isEmpty()) {
                try {
                    run.repository().appendMessage(run.getConversationId(), "user", answer, runId);
                } catch (Exception e) {
                    // The reply already freed the run; record the failure but
                    // do not reject work the user has seen accepted.
                    LogUtil.warn(getClass().getName(), "Could not record the user's answer: " + e.getMessage());
                }
            }
        }
        // Always 200; the "resolved" flag tells the client whether a waiting run took the reply.
        writeJson(res, HttpServletResponse.SC_OK, new JSONObject().put("resolved", resolved));
    }

    /**
     * Aborts an in-flight agent run by registering its runId with the engine's
     * kill switch (DbHelper.requestAbort).
     *
     * An abort is honored only from the owner that started the run. Anything
     * that is not a live, owned run acks identically (ok:false), which keeps the
     * endpoint from leaking which runIds exist.
     */
    public void abort(HttpServletRequest req, HttpServletResponse res) throws IOException {
        String runId = SecurityUtil.validateStringInput(req.getParameter("runId"));
        boolean ok = false;
        // Missing id, foreign run and finished run all take the same path to ok:false.
        if (runId != null && !runId.isEmpty() && RunRegistry.getOwned(runId, ownerKey(req, false)) != null) {
            try {
                DbHelper.requestAbort(runId);
                ok = true;
            } catch (Exception e) {
                // An unwritable kill switch must read as a failed abort, not a
                // successful one.
                LogUtil.error(getClass().getName(), e, "Could not abort the run");
            }
        }
        // Always 200, so the status code reveals nothing about the run id.
        writeJson(res, HttpServletResponse.SC_OK, new JSONObject().put("ok", ok));
    }

    /*
     * Conversation-history management for the assistant UI, scoped per owner:
     * the logged-in username, or an anonymous key held in the HTTP session.
     */

    /** Lists the current owner's conversations. */
    public void writeConversations(HttpServletRequest req, HttpServletResponse res, JSONObject def) throws IOException {
        // Listing is the one store call that mints an anonymous key, so a first visit gets an
        // identity. The other calls pass false and find nothing for a caller without one.
        ConversationRepository store = userStore(req, res, def, true);
        if (store == null) {
            return;
        }
        writeJsonArray(res, new JSONArray(store.list()));
    }

    /** Returns one conversation's messages for the UI to replay. */
    public void writeMessages(HttpServletRequest req, HttpServletResponse res, JSONObject def, String conversationId) throws IOException {
        ConversationRepository store = userStore(req, res, def, false);
        if (store == null) {
            return;
        }
        if (store.getMeta(conversationId) == null) {
            sendError(res, HttpServletResponse.SC_NOT_FOUND, "Conversation not found");
            return;
        }
        writeJsonArray(res, store.getMessages(conversationId));
    }

    /** Renames a conversation. */
    public void renameConversation(HttpServletRequest req, HttpServletResponse res, JSONObject def,
                                   String conversationId, String title) throws IOException {
        ConversationRepository store = userStore(req, res, def, false);
        if (store == null) {
            return;
        }
        // A blank title is answered like a missing conversation.
        if (title == null || title.trim().isEmpty() || !store.rename(conversationId, title)) {
            sendError(res, HttpServletResponse.SC_NOT_FOUND, "Conversation not found");
            return;
        }
        writeJson(res, HttpServletResponse.SC_OK, new JSONObject().put("ok", true));
    }

    /** Deletes a conversation. */
    public void deleteConversation(HttpServletRequest req, HttpServletResponse res, JSONObject def,
                                   String conversationId) throws IOException {
        ConversationRepository store = userStore(req, res, def, false);
        if (store == null) {
            return;
        }
        if (!store.delete(conversationId)) {
            sendError(res, HttpServletResponse.SC_NOT_FOUND, "Conversation not found");
            return;
        }
        writeJson(res, HttpServletResponse.SC_OK, new JSONObject().put("ok", true));
    }

    /**
     * Resolves the per-owner store for this request: history must be enabled
     * and an agent configured, and an owner key must be resolvable. On a
     * refusal this writes the error response and returns null.
     */
    private ConversationRepository userStore(HttpServletRequest req, HttpServletResponse res, JSONObject def, boolean create) throws IOException {
        String agentId = def.optString("agentId");
        if (!isHistoryEnabled(def) || agentId.isEmpty()) {
            // Storage operations are only meaningful where the assistant records history.
            sendError(res, HttpServletResponse.SC_FORBIDDEN, "Conversation history is not available");
            return null;
        }

        String owner = ownerKey(req, create);
        if (owner == null) {
            // No owner key for this request: nothing of its own to read or change.
            sendError(res, HttpServletResponse.SC_NOT_FOUND, "Conversation not found");
            return null;
        }
        return conversations(def, AppUtil.getCurrentAppDefinition().getAppId(), agentId, owner);
    }

    /**
     * The one place an owner key becomes a store, so run() and userStore()
     * resolve the same store with the same retention settings.
     */
    static ConversationRepository conversations(JSONObject def, String appId, String agentId, String ownerKey) {
        return ConversationRepository.forUser(appId, agentId, ownerKey,
                anonymousMaxConversations(def), anonymousRetentionHours(def) * 3600000L);
    }

    /** Session attribute under which an anonymous caller's owner key is stored. */
    static final String ANONYMOUS_OWNER_ATTRIBUTE = AgentService.class.getName() + ".anonymousOwner";

    /**
     * The ownership key for a request: the login identity when there is one,
     * else an anonymous key held in the session, minted on demand when
     * {@code create} is true.
     *
     * {@code create=false} is for callers that only inspect: an absent session
     * or key yields no owner and nothing is minted.
     */
    static String ownerKey(HttpServletRequest req, boolean create) {
        return ownerKey(req, create, isLoggedIn() ? WorkflowUtil.getCurrentUsername() : null);
    }

    /** The minting logic with the login identity passed in, so it can be
     *  exercised without WorkflowUtil. */
    static String ownerKey(HttpServletRequest req, boolean create, String loggedInUsername) {
        // A logged-in user is keyed by username and never touches the session.
        if (loggedInUsername != null) {
            return loggedInUsername;
        }
        HttpSession session = req.getSession(create);
        if (session == null) {
            return null;
        }
        Object existing = session.getAttribute(ANONYMOUS_OWNER_ATTRIBUTE);
        // A session value that is not a String or not shaped as an anonymous key is ignored. It is
        // overwritten when create is true.
        if (existing instanceof String && ConversationRepository.isAnonymousOwner((String) existing)) {
            return (String) existing;
        }
        if (!create) {
            // A missing or unrecognised value is treated as no anonymous identity.
            return null;
        }
        // "anon:" followed by 32 hex digits: a random UUID with its dashes removed.
        String minted = "anon:" + UUID.randomUUID().toString().replace("-", "");
        session.setAttribute(ANONYMOUS_OWNER_ATTRIBUTE, minted);
        return minted;
    }

    /**
     * Returns the agent's declared input parameters -- every property except the
     * entry-point message -- as a JSON array the UI uses to render one form input
     * per parameter (field kind from {@code type}, label, and hint from
     * {@code description}). Derived from the same agent property parsing run()
     * uses.
     */
    public void writeInputs(HttpServletResponse res, JSONObject def) throws IOException {
        String agentId = def.optString("agentId");
        String messageVariable = def.optString("agentVariableMessage");
        BuilderDefinition definition = agentId.isEmpty() ? null : builderDefinitionDao().loadById(agentId, AppUtil.getCurrentAppDefinition());
        if (definition == null) {
            sendError(res, HttpServletResponse.SC_NOT_FOUND, "The agent could not be found");
            return;
        }
        Map<String, JSONObject> declared = declaredInputs(definition.getJson());
        // The field the chat paperclip feeds is flagged for the UI.
        String attachBound = resolveAttachBoundFileInput(def, declared, messageVariable);
        JSONArray result = new JSONArray();
        for (JSONObject input : declared.values()) {
            String name = input.optString("name");
            if (!name.equals(messageVariable)) {
                if (name.equals(attachBound)) {
                    // Safe to mutate: declaredInputs builds fresh objects on every call.
                    input.put("attachBound", true);
                }
                result.put(input);
            }
        }
        writeJsonArray(res, result);
    }

    /**
     * The agent's declared, named inputs keyed by property name, each carrying
     * {@code name}, {@code label}, {@code type} and {@code description}.
     * Unnamed properties are skipped.
     */
    private Map<String, JSONObject> declaredInputs(String agentJson) {
        Map<String, JSONObject> inputs = new LinkedHashMap<>();
        for (JSONObject prop : propertyOptionList(agentJson)) {
            String name = prop.optString("name");
            if (name.isEmpty()) {
                continue;
            }
            inputs.put(name, new JSONObject()
                    .put("name", name)
                    .put("label", prop.optString("label", name))
                    .put("type", prop.optString("type", "textfield")) // textfield | textarea | file
                    .put("description", prop.optString("description", "")));
        }
        return inputs;
    }

    /** The agent's declared properties (the first section's property options) as raw JSON. */
    private List<JSONObject> propertyOptionList(String agentJson) {
        List<JSONObject> list = new ArrayList<>();
        Map<String, Object> config = new HashMap<>();
        config.put(AgentExecutionConstants.ConfigKey.OUTPUT.val(), AgentExecutionConstants.OutputMode.PROPERTY_OPTIONS.val());
        Object propertyOptions = new AgentBuilder().getBuilderResult(agentJson, config);
        if (propertyOptions == null) {
            return list;
        }
        // Only the first section's properties are read; later sections are ignored.
        JSONArray sections = new JSONArray(propertyOptions.toString());
        JSONArray props = sections.length() > 0 ? sections.getJSONObject(0).optJSONArray("properties") : null;
        for (int i = 0; props != null && i < props.length(); i++) {
            list.add(props.getJSONObject(i));
        }
        return list;
    }

    /**
     * Web-service endpoint listing agent builder definitions.
     */
    public void webServiceAgentList(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        AppDefinition appDef = AppUtil.getCurrentAppDefinition();
        Collection<BuilderDefinition> builderDefinitionList = builderDefinitionDao().getBuilderDefinitionList("agent", null, appDef, "name", false, null, null);

        JSONArray jsonArray = new JSONArray();
        // A leading blank option lets the selector be left unset.
        Map blank = new HashMap();
        blank.put("value", "");
        blank.put("label", "");
        jsonArray.put(blank);

        for (BuilderDefinition def : builderDefinitionList) {
            Map data = new HashMap();
            data.put("value", def.getId());
            data.put("label", def.getName());

            jsonArray.put(data);
        }

        AppUtil.writeJson(response.getWriter(), jsonArray, null);
    }

    /**
     * Web-service endpoint listing the declared inputs of a chosen agent builder.
     */
    public void webServiceAgentVariableList(HttpServletRequest request, HttpServletResponse response, String type) throws ServletException, IOException {
        AppDefinition appDef = AppUtil.getCurrentAppDefinition();
        String id = SecurityUtil.validateStringInput(request.getParameter("value"));
        BuilderDefinition builderDefinition = (id != null && !id.isEmpty()) ? builderDefinitionDao().loadById(id, appDef) : null;

        if (builderDefinition != null) {
            JSONArray resultArray = new JSONArray();
            for (JSONObject propObj : propertyOptionList(builderDefinition.getJson())) {
                // match by declared input type (textfield | textarea | file)
                if (type.equals(propObj.optString("type", "textfield"))) {
                    JSONObject resultObj = new JSONObject();
                    resultObj.put("label", propObj.optString("label", propObj.optString("name")));
                    resultObj.put("value", propObj.getString("name"));
                    resultArray.put(resultObj);
                }
            }
            AppUtil.writeJson(response.getWriter(), resultArray, null);
        }
    }

    // ---- policy settings (parsed from the assistant element's JSON config) ----

    /** Whether the built-in multi-turn history is on (default on). Every case
     *  variant of "false" disables it; anything else, including an unset value,
     *  leaves it enabled. */
    static boolean isHistoryEnabled(JSONObject def) {
        return !"false".equalsIgnoreCase(def.optString("historyEnabled", "true"));
    }

    static int historyMaxMessages(JSONObject def) {
        // Default 10, clamped to 0 to 200: "500" gives 200, "abc" gives 10.
        return parseInt(def.optString("historyMaxMessages", ""), 10, 0, 200);
    }

    public static int promptMaxChars(JSONObject def) {
        // 0 is not a valid cap; treat an unset, invalid, or zero value as the default
        // (parseInt already clamps to [0, 100000]).
        int value = parseInt(def.optString("promptMaxChars", ""), DEFAULT_PROMPT_MAX_CHARS, 0, 100_000);
        // "0" or "-5" (clamped to 0) give 20000; "150000" gives 100000.
        return value > 0 ? value : DEFAULT_PROMPT_MAX_CHARS;
    }

    /** Conversation cap passed to the repository for anonymous owners; a
     *  nonzero policy value overrides the default, 0/unset keeps it. */
    public static int anonymousMaxConversations(JSONObject def) {
        // Unset, invalid or 0 gives 20; values above 100 clamp to 100.
        int value = parseInt(def.optString("anonymousMaxConversations", ""), 20, 0, 100);
        return value > 0 ? value : 20;
    }

    /** Conversation retention for anonymous owners, in whole hours. */
    public static int anonymousRetentionHours(JSONObject def) {
        // Unset, invalid or 0 gives 24; values above 168 clamp to 168.
        int value = parseInt(def.optString("anonymousRetentionHours", ""), 24, 0, 168);
        return value > 0 ? value : 24;
    }

    public static int fileMaxMb(JSONObject def) {
        // Unlike the other caps, 0 clamps to 1 MB rather than falling back to the default.
        return parseInt(def.optString("fileMaxSizeMb", ""), DEFAULT_FILE_MAX_MB, 1, 100);
    }

    public static Set<String> allowedFileTypes(JSONObject def) {
        String configured = def.optString("fileAllowedTypes", "").trim();
        Set<String> types = new HashSet<>();
        // Entries split on commas, semicolons or whitespace. ".PDF; txt" gives {pdf, txt}, and
        // entries failing the pattern are dropped. A configured list with no valid entry yields an
        // empty set, which refuses every file.
        for (String t : (configured.isEmpty() ? DEFAULT_FILE_TYPES : configured).split("[,;\\s]+")) {
            String ext = t.trim().toLowerCase(Locale.ROOT);
            if (ext.startsWith(".")) {
                ext = ext.substring(1);
            }
            if (ext.matches("[a-z0-9]{1,10}")) {
                types.add(ext);
            }
        }
        return types;
    }

    // ---- localized text (message bundles with English defaults) ----

    private static final Map<String, String> DEFAULT_MESSAGES = Map.of(
            "error.noFileInput", "This agent does not accept files.",
            "error.tooManyFiles", "This agent accepts at most {0} file(s), one for each of its file inputs; {1} were attached.",
            "error.fileTooLarge", "{0} is larger than the {1} MB limit.",
            "error.fileType", "{0} is not an allowed file type.",
            "error.fileUnreadable", "The file {0} could not be read.",
            "error.promptTooLong", "The message is too long: {0} characters, the limit is {1}. Shorten it and send again.",
            "error.inputTooLong", "The input {0} is too long: the limit is {1} characters.",
            "error.missingPrompt", "Type a message to send.",
            "filesOnlyMessage", "Attached files: {0}");

    /** Resolves a UI-facing message from the plugin's message bundle, falling back
     *  to English. Uniquely prefixed so it cannot collide in the shared bundle. */
    static String message(String key, Object... args) {
        // The prefix is added here; callers pass only the short key used in DEFAULT_MESSAGES.
        String fullKey = "org.prinevik.marketplace.prinevik_assistant.agentMode." + key;
        String text = null;
        try {
            text = AppPluginUtil.getMessage(fullKey, ASSISTANT_CLASS, "assistant/messages/PrinevikAIAssistant");
        } catch (RuntimeException | LinkageError ignored) {
            // Bundle lookup unavailable -- fall back to the English default.
        }
        // A lookup that returns the key itself counts as missing, as does null or "".
        if (text == null || text.isEmpty() || text.equals(fullKey)) {
            text = DEFAULT_MESSAGES.getOrDefault(key, key);
        }
        if (args == null || args.length == 0) {
            return text;
        }
        try {
            // Escape literal apostrophes so they are not read as MessageFormat quoting.
            return new MessageFormat(text.replace("'", "''"), Locale.ROOT).format(args);
        } catch (IllegalArgumentException e) {
            // A malformed pattern is returned unformatted, placeholders and all.
            return text;
        }
    }

    private static int parseInt(String value, int fallback, int min, int max) {
        try {
            // Whitespace is trimmed, then the value is clamped: " 250 " with max 200 gives 200. A
            // number too large for int fails parsing and takes the fallback.
            return Math.max(min, Math.min(max, Integer.parseInt(value.trim())));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Reduces an uploaded file's original name to a safe base (no path parts,
     * unsafe characters, or absurd length) for display and storage. An empty or
     * dot-led name is prefixed with {@code upload}.
     */
    static String safeFileName(String original) {
        String name = original == null ? "" : original;
        // Strip any directory portion after either separator style, keeping only the base.
        name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        // Replace characters unsafe in filesystems/headers with underscores.
        name = name.replaceAll("[^a-zA-Z0-9._\\-]", "_");
        if (name.length() > 100) {
            String ext = name.contains(".") ? name.substring(name.lastIndexOf('.')) : "";
            // The extension is kept when truncating: a 120-character name ending ".pdf" becomes 96
            // characters plus ".pdf".
            name = name.substring(0, Math.max(0, 100 - ext.length())) + ext;
        }
        // "" gives "upload" and ".env" gives "upload.env", so the stored name never starts with a
        // dot.
        return (!name.isEmpty() && !name.startsWith(".")) ? name : "upload" + name;
    }

    static boolean isLoggedIn() {
        String username = WorkflowUtil.getCurrentUsername();
        // The platform's anonymous username counts as not logged in, so such callers get a
        // session-held key.
        return username != null && !username.isEmpty() && !"roleAnonymous".equals(username);
    }

    // ---- plumbing ----

    private static BuilderDefinitionDao builderDefinitionDao() {
        return (BuilderDefinitionDao) AppUtil.getApplicationContext().getBean("builderDefinitionDao");
    }

    private static void writeJson(HttpServletResponse res, int status, JSONObject json) throws IOException {
        // writeJsonArray sets no status, so its responses keep the container default.
        res.setStatus(status);
        res.setContentType("application/json");
        res.setCharacterEncoding("UTF-8");
        PrintWriter out = res.getWriter();
        out.print(json.toString());
        out.flush();
    }

    private static void writeJsonArray(HttpServletResponse res, JSONArray json) throws IOException {
        res.setContentType("application/json");
        res.setCharacterEncoding("UTF-8");
        PrintWriter out = res.getWriter();
        out.print(json.toString());
        out.flush();
    }

    private static void sendError(HttpServletResponse res, int status, String message) throws IOException {
        // The text is sent under both "message" and "error".
        writeJson(res, status, new JSONObject()
                .put("status", "ERROR")
                .put("code", status)
                .put("message", message)
                .put("error", message));
    }
}
