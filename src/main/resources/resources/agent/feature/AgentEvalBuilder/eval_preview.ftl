<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Eval preview</title></head>
<body>
<h3>Eval suite ${suiteId} (app ${appId})</h3>
<#assign suite = suiteJson?eval_json>
<#if suite.properties??><p>Agent: ${(suite.properties.agentName!suite.properties.agentId!"")?html}, scorer: ${suite.properties.scorerType!""}</p></#if>
<ol><#list suite.cases![] as c><li><code>${(c.id!"")?html}</code> ${(c.name!"")?html}</li></#list></ol>
<button type="button" onclick="runSuite()">Run</button>
<pre id="evalOut" style="white-space:pre-wrap"></pre>
<script>
var i18n = ${evalPreviewI18nJson!"{}"};
function runSuite() {
    var out = document.getElementById("evalOut");
    out.textContent = i18n.running;
    fetch("${contextPath}/web/json/plugin/org.prinevik.ai.agent.lib.AgentEvalBuilder/service?action=run", {method: "POST",
        headers: {"${csrfName!}": "${csrfValue!}"},
        body: new URLSearchParams({suiteId: "${suiteId}", appId: "${appId}", suiteJson: JSON.stringify(${suiteJson})})})
        .then(function (r) { return r.json(); })
        .then(function (j) {
            out.textContent = j.error ? i18n.error + " " + j.error
                : i18n.runCompleted + "\n" + i18n.status + ": " + j.status + "\n" + i18n.casesPassed + ": " + j.passedCases + "/" + j.totalCases
                  + "\n" + i18n.overallScore + ": " + j.overallScore + "\nrunId: " + j.runId;
        }, function () { out.textContent = i18n.requestFailed; });
}
</script>
</body>
</html>
