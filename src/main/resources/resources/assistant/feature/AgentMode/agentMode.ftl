<#assign url = element.serviceUrl>
<div id="assistant-${element.properties.id!"agent"}" class="ai-assistant">
${element.welcomeTemplateHtml}
<pre class="a-log" style="white-space:pre-wrap"></pre>
<form class="a-send">
<textarea name="prompt" rows="3" style="width:100%" maxlength="${element.promptMaxChars?c}" placeholder="@@org.prinevik.marketplace.prinevik_assistant.input.placeholderDefault@@"></textarea><br>
Inputs (JSON) <input name="inputs" value="{}">
<input type="file" name="file_message" multiple accept="${element.fileAccept}"> (max ${element.fileMaxSizeMb} MB)
Conversation <input name="conversationId">
<button type="submit">@@org.prinevik.marketplace.prinevik_assistant.agentMode.button.send@@</button>
<button type="button" class="a-stop">@@org.prinevik.marketplace.prinevik_assistant.agentMode.button.stop@@</button>
</form>
<p>Answer: callId <input class="a-call"> <input class="a-answer" placeholder="@@org.prinevik.marketplace.prinevik_assistant.agentMode.answerPlaceholder@@"> <button type="button" class="a-input">OK</button></p>
<p>History: <select class="a-action"><option>conversations</option><option>messages</option><option>rename</option><option>delete</option><option>inputs</option></select>
conversation <input class="a-conv"> title <input class="a-title"> <button type="button" class="a-go">Go</button></p>
</div>
<script>
(function () {
    var box = document.getElementById("assistant-${(element.properties.id!"agent")?js_string}");
    var url = "${url?js_string}", config = "${element.configString?js_string}", i18n = ${assistantI18nJson};
    var log = box.querySelector(".a-log"), runId = null;
    function show(t) { log.textContent += t + "\n"; }
    function call(action, params, post) {
        params.mode = "${mode}"; params.config = config; if (action) params._a = action;
        var q = new URLSearchParams(params);
        return post ? fetch(url, {method: "POST", body: q}) : fetch(url + "&" + q);
    }
    function text(r) { return r.text().then(show); }
    box.querySelector(".a-send").onsubmit = function (e) {
        e.preventDefault();
        var f = new FormData(e.target), files = e.target.file_message.files.length > 0, body = files ? f : new URLSearchParams();
        if (!files) f.forEach(function (v, k) { if (k !== "file_message") body.append(k, v); });
        body.append("mode", "${mode}"); body.append("config", config);
        show("> " + f.get("prompt")); show(i18n.thinking);
        fetch(url, {method: "POST", body: body}).then(function (r) {
            runId = r.headers.get("X-Run-Id");
            if (r.headers.get("X-Conversation-Id")) e.target.conversationId.value = r.headers.get("X-Conversation-Id");
            var reader = r.body.getReader(), dec = new TextDecoder();
            return reader.read().then(function step(c) { if (c.done) { show(""); return; } log.textContent += dec.decode(c.value, {stream: true}); return reader.read().then(step); });
        }).catch(function () { show(i18n.errorNetwork); });
    };
    box.querySelector(".a-stop").onclick = function () { if (runId) call("abort", {runId: runId}, true).then(text); };
    box.querySelector(".a-input").onclick = function () {
        call("input", {runId: runId || "", callId: box.querySelector(".a-call").value, inputResponse: box.querySelector(".a-answer").value}, true).then(text);
    };
    box.querySelector(".a-go").onclick = function () {
        var a = box.querySelector(".a-action").value;
        call(a, {conversationId: box.querySelector(".a-conv").value, title: box.querySelector(".a-title").value}, a === "rename" || a === "delete").then(text);
    };
})();
</script>
