<div id="aiDesignerGeneration">
<h4>Design</h4>
<form class="ai-designer-form"><input type="hidden" name="_a" value="workflowDesign">
Stage <select name="stage_name"><option>process_proposal</option><option>forms_and_participants</option><option>transitions_and_business_activities</option><option>forms_design</option><option>process_correction</option><option>dashboard_generation</option></select><br>
Request (process_proposal, dashboard_generation) <textarea name="query" rows="3" style="width:100%"></textarea>
Requested changes (process_correction) <textarea name="requested_changes" rows="2" style="width:100%"></textarea>
Images <input type="file" name="images" accept="image/*" multiple> <button>Run stage</button><pre class="ai-designer-out"></pre></form>
<h4>Preview</h4>
<form class="ai-designer-form"><select name="_a"><option>previewXpdl</option><option>previewForm</option><option>previewDashboard</option></select><br>
XPDL <textarea name="xml" rows="2" style="width:100%"></textarea>
Forms JSON <textarea name="formJson" rows="2" style="width:100%"></textarea>
Dashboard JSON <textarea name="dashboardJson" rows="2" style="width:100%"></textarea>
<button>Preview</button><div class="ai-designer-out"></div></form>
</div>
