<div id="evalRunDetail">
<p><a href="${backUrl}">&laquo; Back</a></p>
<#assign r = run?eval_json>
<h3>Eval run ${r.id}</h3>
<p>Suite ${r.suiteId!}, agent ${(r.agentName!r.agentId!"")?html}, app ${r.appId!}, scorer ${r.scorerType!}, user ${r.username!}<br>
@@agentbuilder.eval.run.status@@: ${r.status!}, @@agentbuilder.eval.run.casesPassed@@: ${r.passedCases!}/${r.totalCases!}, @@agentbuilder.eval.run.overallScore@@: ${r.overallScore!}<br>
Created ${r.createdAt!}, completed ${r.completedAt!}</p>
<h4>Results</h4>
<pre id="evalResults" style="white-space:pre-wrap"></pre>
<script>document.getElementById("evalResults").textContent = JSON.stringify(${resultsJson}, null, 2);</script>
</div>
