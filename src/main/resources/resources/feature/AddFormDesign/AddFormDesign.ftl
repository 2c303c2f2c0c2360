<form class="ai-designer-form"><input type="hidden" name="_a" value="add_forms_design"><input type="hidden" name="stage_name" value="add_forms_design">
Add forms: <textarea name="query" rows="2" style="width:100%"></textarea> Images <input type="file" name="images" accept="image/*" multiple>
<button>Add forms</button><pre class="ai-designer-out"></pre></form>
