<div id="centralConfig">
<h3>AI Central Config <small>${pluginVersion!}</small></h3>
<div id="ccLoaded"></div>
<form onsubmit="return ccSubmit(this)">
Action <select name="action">
<#list ["loadApiServerConfig", "saveApiServerConfig", "validateApiServerUrl", "validateApiServerKey",
    "retrieveNewAiServiceFormFields", "createNewAiService", "editMyAiService", "revokeMyAiService", "loadMyAiServices", "saveCurrentAiService", "loadCurrentAiService", "getModelOptions",
    "getAvailableAiPlugin", "retrieveNewAiConfigFormFields", "retrieveEditAiConfigFormFields", "createNewAiConfig", "editAiConfig", "deleteAiConfig", "loadAiConfigs", "getAIConfigOptions",
    "loadPiiMaskingRules", "addPiiMaskingRule", "removePiiMaskingRule", "getComposerOptions",
    "loadSkills", "createSkill", "editSkill", "deleteSkill", "getSkillUsageStats", "getBundledSkills", "syncSkillFromBundle",
    "loadCentralInstructions", "saveCentralInstructions",
    "loadToolTemplates", "createToolTemplate", "editToolTemplate", "deleteToolTemplate", "getToolTemplateOptions", "getAvailableToolClasses"] as a><option>${a}</option></#list>
</select><br>
Parameters as a JSON object of names and values:<br>
<textarea name="params" rows="6" style="width:100%">{}</textarea><br>
<button type="submit">Send</button>
</form>
<pre id="ccOut" style="white-space:pre-wrap"></pre>
</div>
<script>
var cc = {url: "/web/json/plugin/org.prinevik.ai.config.CentralConfig/service", csrf: {"${csrfTokenName!"_csrf"}": "${csrfTokenValue!}"}};
function ccCall(action, params) {
    var body = new URLSearchParams();
    Object.keys(params).forEach(function (k) { body.append(k, typeof params[k] === "string" ? params[k] : JSON.stringify(params[k])); });
    return fetch(cc.url + "?_a=" + action, {method: "POST", headers: cc.csrf, body: body}).then(function (r) { return r.text(); });
}
function ccSubmit(f) {
    ccCall(f.action.value, JSON.parse(f.params.value || "{}")).then(function (t) { document.getElementById("ccOut").textContent = t; });
    return false;
}
["loadCurrentAiService", "loadMyAiServices", "loadAiConfigs", "loadApiServerConfig", "loadPiiMaskingRules", "loadSkills", "loadCentralInstructions", "loadToolTemplates"].forEach(function (a) {
    ccCall(a, {}).then(function (t) {
        var d = document.createElement("details");
        d.innerHTML = "<summary>" + a + "</summary><pre style=\"white-space:pre-wrap\"></pre>";
        d.querySelector("pre").textContent = t;
        document.getElementById("ccLoaded").appendChild(d);
    });
});
</script>
