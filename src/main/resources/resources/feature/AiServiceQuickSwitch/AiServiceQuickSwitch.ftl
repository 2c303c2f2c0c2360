<form class="ai-designer-form"><input type="hidden" name="_a" value="saveCurrentAiService">
AI service <select name="_currentAiService" id="aiDesignerAiService"></select> <button>Use</button><pre class="ai-designer-out"></pre></form>
