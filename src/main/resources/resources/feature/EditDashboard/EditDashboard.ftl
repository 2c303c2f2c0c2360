<form class="ai-designer-form"><input type="hidden" name="_a" value="edit_dashboard"><input type="hidden" name="stage_name" value="edit_dashboard">
Change the dashboard: <textarea name="query" rows="2" style="width:100%"></textarea>
<button>Edit dashboard</button><pre class="ai-designer-out"></pre></form>
