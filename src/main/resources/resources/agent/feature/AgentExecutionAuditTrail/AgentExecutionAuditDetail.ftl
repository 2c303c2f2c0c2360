<div id="agentExecutionAuditDetail">
<p><a href="${contextPath}/web/console/plugin/Agent%20Execution%20Audit%20Trail">&laquo; Back</a></p>
<h3>Run ${runId?html}</h3>
<#if hasTraces>
<p>Agent ${(agentName!"")?html}, app ${appId!}, status ${status!}, started ${startTime!}, duration ${duration!}, nodes ${nodeCount!}, trigger ${triggerSource!}<br>
User ${username!} (${(fullName!"")?html})<#if processId?has_content>, process ${(processName!"")?html} (${processDefId!}, instance ${processId}), activity ${(activityName!"")?html} (${activityId!})</#if></p>
<#if (status!"") == "RUNNING"><button type="button" onclick="abortRun()">@@agentbuilder.execution.action.abort@@</button></#if>
<table border="1" cellpadding="4">
<tr><th>Time</th><th>Type</th><th>Label</th><th>Status</th><th>@@agentbuilder.nodeViewer.req@@</th><th>@@agentbuilder.nodeViewer.res@@</th></tr>
<#list tracesJson?eval_json as t>
<tr><td>${t.createdAt!}</td><td>${t.type!}</td><td>${(t.personalizedName!t.label!"")?html}</td><td>${t.status!}</td>
<td><pre style="white-space:pre-wrap">${(t.request!"")?html}</pre></td><td><pre style="white-space:pre-wrap">${(t.response!"")?html}</pre></td></tr>
</#list>
</table>
<script>
var i18n = ${detailI18nJson};
function abortRun() {
    if (!confirm(i18n.abortConfirm)) return;
    fetch("${contextPath}/web/console/plugin/Agent%20Execution%20Audit%20Trail/abort", {method: "POST", body: new URLSearchParams({runId: "${runId?js_string}"})})
        .then(function (r) { return r.json(); })
        .then(function (j) { alert(j.success ? i18n.abortSuccess : i18n.abortFailed + " " + (j.message || "")); location.reload(); });
}
</script>
<#else>
<p>No traces recorded for this run.</p>
</#if>
</div>
