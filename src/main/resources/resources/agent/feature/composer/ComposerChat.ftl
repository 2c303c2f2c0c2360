<div id="composer-${composerUuid}" class="composer-chat" data-builder="${builderLabel}" data-root="${rootElementClassName!}" data-version="${platformVersion!}" data-asset="${assetClassPath}" data-selected-bar="${showSelectedBar}" style="border:1px solid #ccc;padding:8px">
<b>${composerLabel!} ${agentName!}</b>
<div class="composer-log" style="max-height:300px;overflow:auto;white-space:pre-wrap"></div>
<#if isOrchestrator == "true"><select class="composer-mode"><option>interactive</option><option>ask_create</option><option>auto</option><option>plan</option></select></#if>
<textarea class="composer-input" rows="3" style="width:100%" placeholder="${placeholder?html}"></textarea>
<button type="button" class="composer-send">@@composer.input.send@@</button>
<button type="button" class="composer-stop">@@composer.input.stop@@</button>
</div>
<script>
${bridgeJs}
(function () {
    var box = document.getElementById("composer-${composerUuid}"), debug = ${debug?c};
    var log = box.querySelector(".composer-log"), input = box.querySelector(".composer-input"), mode = box.querySelector(".composer-mode");
    var i18n = ${composerI18nJson!"{}"};
    var ws = new WebSocket((location.protocol === "https:" ? "wss://" : "ws://") + location.host + "${contextPath}/web/socket/plugin/${classPath}");
    function show(t) { log.textContent += t + "\n"; log.scrollTop = log.scrollHeight; }
    function send(o) { o.composerToken = "${composerToken}"; ws.send(JSON.stringify(o)); }
    ws.onopen = function () { send({type: "init"}); };
    ws.onclose = function () { show("(closed)"); };
    ws.onmessage = function (e) {
        var m = JSON.parse(e.data);
        if (debug) console.log(m);
        if (m.type === "error" && m.errorCode === "AI_SERVICES_NOT_CONFIGURED") { show("${noAiServiceTitle?js_string}: ${noAiServiceDescription?js_string}"); return; }
        if (m.type === "agentic_text_delta") { log.textContent += m.text; return; }
        show(m.type + ": " + (m.content || m.message || m.plan || m.description || ""));
        if ((m.type === "agentic_complete" && m.changed !== false) || m.type === "agentic_partial_update") { if (m.json) ComposerBridge.loadJson(m.json); }
        if (m.type === "orchestrator_confirm_request") {
            send({type: "orchestrator_confirm", confirmId: m.confirmId, approved: confirm(m.artifactType + " " + m.artifactName + "\n" + m.description)});
        }
    };
    box.querySelector(".composer-send").onclick = function () {
        var text = input.value; input.value = ""; show("> " + text); show(i18n["timeline.working"] || "");
        if (mode) { send({type: "orchestrate", message: text, mode: mode.value}); }
        else { send({type: "agentic_edit", message: text, json: ComposerBridge.getJson() || {}, paletteElements: ComposerBridge.getPaletteElements()}); }
    };
    box.querySelector(".composer-stop").onclick = function () { send({type: "abort_run"}); };
})();
</script>
