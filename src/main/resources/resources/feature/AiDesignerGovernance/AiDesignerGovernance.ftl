<div id="aiDesignerGovernance">
<form method="get">
App <select name="appId"><option value=""></option><#list appIds as a><option value="${a!}"<#if (a!"") == (selectedAppId!"")> selected</#if>>${a!}</option></#list></select>
<button type="submit">Filter</button>
</form>
${tableHtml}
</div>
