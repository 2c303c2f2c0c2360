<div id="agentExecutionAuditTrail">
<form method="get">
App <select name="appId"><option value=""></option><#list appIds as a><option value="${a!}"<#if (a!"") == (selectedAppId!"")> selected</#if>>${a!}</option></#list></select>
Agent type <input name="agentType" value="${(selectedAgentType!"")?html}">
<button type="submit">Filter</button>
</form>
${tableHtml}
</div>
