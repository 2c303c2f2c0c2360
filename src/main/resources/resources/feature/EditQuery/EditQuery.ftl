<form class="ai-designer-form"><input type="hidden" name="_a" value="workflowDesign"><input type="hidden" name="stage_name" value="process_proposal">
Edit the request and propose the process again: <textarea name="query" rows="2" style="width:100%"></textarea>
<button>Propose again</button><pre class="ai-designer-out"></pre></form>
