<div id="evalBuilder">
<h3>Eval suite ${suiteId}</h3>
<p>Agents: <#list agentList as a>${a.name?html} (${a.id})<#sep>, </#sep></#list></p>
<p>Scorer types: <#list scorerTypes as t>${t}<#sep>, </#sep></#list></p>
<p>Suite JSON (runs use this text, saved or not):</p>
<textarea id="evalSuiteJson" rows="12" style="width:100%">${suiteJson?html}</textarea>
<p>Case JSON: <textarea id="evalCaseJson" rows="4" style="width:100%">{}</textarea>
<button type="button" onclick="evalBuilder.call('saveCase', {caseJson: evalBuilder.v('evalCaseJson')})">Save case</button></p>
<p>Case id: <input id="evalCaseId"> <button type="button" onclick="evalBuilder.call('deleteCase', {caseId: evalBuilder.v('evalCaseId')})">Delete case</button></p>
<p>File for a case input: <input type="file" id="evalFile"> <button type="button" onclick="evalBuilder.upload()">Upload</button></p>
<p><button type="button" onclick="evalBuilder.call('run', {suiteJson: evalBuilder.v('evalSuiteJson')})">Run suite</button>
<button type="button" onclick="evalBuilder.call('listRuns', {})">List runs</button>
Run id: <input id="evalRunId"> <button type="button" onclick="evalBuilder.call('getResult', {runId: evalBuilder.v('evalRunId')})">Get result</button></p>
<pre id="evalOut" style="white-space:pre-wrap"></pre>
</div>
<script>
var evalBuilder = {
    url: "${contextPath}/web/json/plugin/org.prinevik.ai.agent.lib.AgentEvalBuilder/service",
    i18n: ${evalBuilderI18nJson!"{}"},
    csrf: {"${csrfName!}": "${csrfValue!}"},
    v: function (id) { return document.getElementById(id).value; },
    show: function (r) { return r.text().then(function (t) { document.getElementById("evalOut").textContent = t; }); },
    call: function (action, params) {
        params.suiteId = "${suiteId}"; params.appId = "${appId}";
        fetch(evalBuilder.url + "?action=" + action, {method: "POST", headers: evalBuilder.csrf, body: new URLSearchParams(params)}).then(evalBuilder.show);
    },
    upload: function () {
        var f = new FormData(); f.append("file", document.getElementById("evalFile").files[0]);
        fetch(evalBuilder.url + "?action=uploadFile&appId=${appId}", {method: "POST", headers: evalBuilder.csrf, body: f})
            .then(evalBuilder.show, function () { document.getElementById("evalOut").textContent = evalBuilder.i18n.fileUploadError; });
    }
};
</script>
