<div id="aiDesignerLauncher" hidden>
<h4>New app</h4>
<form class="ai-designer-form"><input type="hidden" name="_a" value="validateUniqueAppId">App id <input name="appId"> <button>Check id</button><pre class="ai-designer-out"></pre></form>
<form class="ai-designer-form"><input type="hidden" name="_a" value="createApp">App id <input name="appId"> name <input name="appName"> <button>Use for this session</button><pre class="ai-designer-out"></pre></form>
<h4>Start from an existing app</h4>
<form class="ai-designer-form"><input type="hidden" name="_a" value="getAppIds"><button>List apps</button><pre class="ai-designer-out"></pre></form>
<form class="ai-designer-form"><input type="hidden" name="_a" value="getAppVersions">App id <input name="_appId"> <button>List versions</button><pre class="ai-designer-out"></pre></form>
<form class="ai-designer-form"><input type="hidden" name="_a" value="getAppData"><input type="hidden" name="stage_name" value="getAppData">App id <input name="_appId"> version <input name="_appVersion" size="3"> <button>Load</button><pre class="ai-designer-out"></pre></form>
<p><#if hasProcessEnhancement>Approval steps get assignment form actions.<#else>Approval steps get no assignment form actions: that plug-in is not installed.</#if></p>
</div>
