<form class="ai-designer-form"><input type="hidden" name="_a" value="query_enhancer"><input type="hidden" name="stage_name" value="query_enhancer">
Improve a request: <textarea name="query" rows="2" style="width:100%"></textarea>
<button>Enhance</button><pre class="ai-designer-out"></pre></form>
