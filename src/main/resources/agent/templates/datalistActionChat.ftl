<div id="agentChat">
<p>App ${appId} version ${appVersion}. Inputs: <code>${inputs?html}</code></p>
<button type="button" onclick="agentChat.run()">Run</button>
<pre id="agentChatLog" style="white-space: pre-wrap"></pre>
<p>Answer a question of the run: <input id="agentChatCallId" placeholder="callId"> <input id="agentChatAnswer" placeholder="answer">
<button type="button" onclick="agentChat.answer()">Send</button></p>
</div>
<script>
var agentChat = {
    url: "${serviceUrl}",
    inputs: ${inputs},
    csrf: {"${csrfTokenName!}": "${csrfTokenValue!}"},
    show: {LLM: ${streamLLMMessages?c}, LLMMessage: ${streamLLMMessages?c}, TokenDelta: ${streamLLMMessages?c}, Task: ${streamTaskDescription?c}, Tool: ${streamToolDescription?c}},
    runId: null,
    log: function (t) { document.getElementById("agentChatLog").textContent += t + "\n"; },
    run: function () {
        agentChat.runId = "chat-" + Date.now() + "-" + Math.floor(Math.random() * 1e9);
        fetch(agentChat.url + "&action=runAgent", {method: "POST", headers: Object.assign({"Content-Type": "application/json"}, agentChat.csrf),
            body: JSON.stringify({inputs: JSON.stringify(agentChat.inputs), runId: agentChat.runId})})
            .then(function (r) { return agentChat.read(r.body.getReader()); })
            .catch(function (e) { agentChat.log("error: " + e); });
    },
    read: function (reader) {
        var dec = new TextDecoder(), buf = "";
        return reader.read().then(function step(r) {
            if (r.done) return;
            buf += dec.decode(r.value, {stream: true});
            var blocks = buf.split("\n\n"); buf = blocks.pop();
            blocks.forEach(function (b) {
                var ev = (b.match(/^event: (.*)$/m) || [])[1], data = (b.match(/^data: (.*)$/m) || [])[1];
                if (!ev) return;
                if (ev === "agent-final-result") { agentChat.log(JSON.parse(data).content); return; }
                var t = {}; try { t = JSON.parse(data); } catch (e) {}
                if (agentChat.show[t.type] !== false) agentChat.log(ev + ": " + data);
            });
            return reader.read().then(step);
        });
    },
    answer: function () {
        var body = new URLSearchParams({runId: agentChat.runId || "", callId: document.getElementById("agentChatCallId").value,
            inputResponse: document.getElementById("agentChatAnswer").value});
        fetch(agentChat.url + "&action=submitUserInput", {method: "POST", headers: agentChat.csrf, body: body})
            .then(function (r) { return r.text(); }).then(agentChat.log);
    }
};
</script>
