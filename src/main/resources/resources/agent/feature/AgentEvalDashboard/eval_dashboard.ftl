<div id="evalDashboard">
<h3>Agent eval runs (${totalRuns} in all)</h3>
<table border="1" cellpadding="4">
<tr><th>Run</th><th>Suite</th><th>Agent</th><th>App</th><th>Scorer</th><th>@@agentbuilder.eval.run.status@@</th><th>@@agentbuilder.eval.run.casesPassed@@</th><th>@@agentbuilder.eval.run.overallScore@@</th><th>User</th><th>Created</th><th>Completed</th></tr>
<#list runsJson?eval_json as r>
<tr><td><a href="${contextPath}/web/console/plugin/Agent%20Eval%20Dashboard?runId=${r.id?url('UTF-8')}">${r.id}</a></td><td>${r.suiteId!}</td><td>${(r.agentName!r.agentId!"")?html}</td><td>${r.appId!}</td><td>${r.scorerType!}</td>
<td>${r.status!}</td><td>${r.passedCases!}/${r.totalCases!}</td><td>${r.overallScore!}</td><td>${r.username!}</td><td>${r.createdAt!}</td><td>${r.completedAt!}</td></tr>
</#list>
</table>
</div>
