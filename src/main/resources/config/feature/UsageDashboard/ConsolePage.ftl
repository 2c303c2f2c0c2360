<#assign cd = chartData?string?eval_json>
<div id="usageDashboard">
<h3>AI usage</h3>
<p>Prompt tokens ${cd.daily.totalPrompt!0}, completion tokens ${cd.daily.totalCompletion!0}</p>
<table border="1" cellpadding="4"><tr><th>Day</th><th>Prompt tokens</th><th>Completion tokens</th></tr>
<#list cd.daily.dates![] as d><tr><td>${d}</td><td>${cd.daily.prompt[d?index]}</td><td>${cd.daily.completion[d?index]}</td></tr></#list>
</table>
<#list {"By model class": cd.byModelClass, "By plug-in": cd.byPluginName} as title, groups>
<h4>${title}</h4>
<table border="1" cellpadding="4"><tr><th>Name</th><th>Prompt tokens</th><th>Completion tokens</th></tr>
<#list groups as name, g><tr><td>${name?html}</td><td>${g.totalPrompt}</td><td>${g.totalCompletion}</td></tr></#list>
</table>
</#list>
<h4>Calls</h4>
${tableHtml}
</div>
