<div id="aiDesignerGovernanceDetail">
<p><a href="${listUrl}">&laquo; Back</a></p>
<h3>Session ${sessionId?html}</h3>
<p>App ${appId?html} (${appName?html}), user ${userId?html}</p>
${tableHtml}
</div>
