<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Agent preview</title></head>
<body<#if theme??> data-theme="${theme}"</#if>>
<h3>Agent preview</h3>
<form id="inputs">
<#if inputProperites?has_content><#list inputProperites?eval_json as page><#list page.properties as p>
  <label>${p.label?html} <input name="${p.name}" title="${(p.description!"")?html}"></label><br>
</#list></#list></#if>
</form>
<button type="button" onclick="runAgent()">Run</button> <button type="button" onclick="abortRun()">Abort</button>
<h4>Trace</h4>
<pre id="trace"></pre>
<p>Answer a question of the run: <input id="callId" placeholder="callId"> <input id="inputResponse" placeholder="answer">
<button type="button" onclick="submitInput()">Send</button></p>
<h4>Result</h4>
<pre id="result"></pre>
<script>
var definition = ${definition!"{}"};
var i18n = ${previewI18nJson!"{}"};
var base = "/web/json/app/${appId}/${appVersion}/plugin/org.prinevik.ai.agent.AgentBuilder/service";
var csrf = {"${csrfTokenName!}": "${csrfTokenValue!}"};
var runId = null;
function el(id) { return document.getElementById(id); }
function runAgent() {
    var inputs = {};
    document.querySelectorAll("#inputs [name]").forEach(function (e) { inputs[e.name] = e.value; });
    runId = "preview-" + Date.now() + "-" + Math.floor(Math.random() * 1e9);
    el("trace").textContent = ""; el("result").textContent = "";
    fetch(base + "?action=runAgent", {method: "POST", headers: Object.assign({"Content-Type": "application/json"}, csrf),
        body: JSON.stringify({json: JSON.stringify(definition), inputs: JSON.stringify(inputs), runId: runId})})
        .then(function (r) { return readEvents(r.body.getReader()); })
        .catch(function (e) { el("result").textContent = i18n.runError + " " + e; });
}
function readEvents(reader) {
    var dec = new TextDecoder(), buf = "";
    return reader.read().then(function step(r) {
        if (r.done) return;
        buf += dec.decode(r.value, {stream: true});
        var blocks = buf.split("\n\n"); buf = blocks.pop();
        blocks.forEach(function (b) {
            var ev = (b.match(/^event: (.*)$/m) || [])[1], data = (b.match(/^data: (.*)$/m) || [])[1];
            if (ev === "agent-final-result") { el("result").textContent = JSON.parse(data).content; }
            else if (ev) { el("trace").textContent += ev + ": " + data + "\n"; }
        });
        return reader.read().then(step);
    });
}
function abortRun() {
    if (!runId || !confirm(i18n.abortConfirm)) return;
    fetch("/web/console/plugin/Agent%20Execution%20Audit%20Trail/abort", {method: "POST", body: new URLSearchParams({runId: runId})})
        .then(function (r) { return r.json(); })
        .then(function (j) { el("trace").textContent += (j.success ? i18n.abortSuccess : i18n.abortErr + " " + (j.message || "")) + "\n"; });
}
function submitInput() {
    var body = new URLSearchParams({runId: runId || "", callId: el("callId").value, inputResponse: el("inputResponse").value});
    fetch(base + "?action=submitUserInput", {method: "POST", headers: csrf, body: body})
        .then(function (r) { return r.text(); }).then(function (t) { el("trace").textContent += "submitUserInput: " + t + "\n"; });
}
</script>
</body>
</html>
