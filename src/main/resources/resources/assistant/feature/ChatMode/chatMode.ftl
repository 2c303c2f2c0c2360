<div class="ai-assistant">
${element.welcomeTemplateHtml}
<p>The assistant mode "${(mode!"")?html}" (stream ${stream!}) has no handler here; set the menu mode to agentMode or processMode.</p>
</div>
