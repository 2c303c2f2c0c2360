<form class="ai-designer-form"><input type="hidden" name="_a" value="replace_form_design"><input type="hidden" name="stage_name" value="replace_form_design">
Replace form <input name="form_to_replace"> with: <textarea name="query" rows="2" style="width:100%"></textarea> Images <input type="file" name="images" accept="image/*" multiple>
<button>Replace form</button><pre class="ai-designer-out"></pre></form>
<form class="ai-designer-form"><input type="hidden" name="_a" value="remove_form_design"><input type="hidden" name="stage_name" value="remove_form_design">
Remove forms (JSON list of names) <input name="forms_to_remove" value="[]"> <button>Remove forms</button><pre class="ai-designer-out"></pre></form>
