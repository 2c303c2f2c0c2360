<#assign d = initialData?eval_json>
<div id="sessionMonitor">
<h3>AI Composer sessions (${d.summary.total})</h3>
<table border="1" cellpadding="4"><tr><th>Session</th><th>Composer</th><th>User</th><th>Connected (s)</th><th>Artifact</th><th></th></tr>
<#list d.sessions as s><tr><td>${s.sessionId}</td><td>${s.composerType!}</td><td>${s.username!}</td><td>${s.connectedForSeconds!}</td><td>${s.artifactType!} ${s.artifactId!}</td>
<td><button type="button" onclick="sm('/kill', {sessionId: '${s.sessionId?js_string}'})">Kill</button></td></tr></#list>
</table>
<button type="button" onclick="sm('/killAll', {})">Kill all</button> <button type="button" onclick="location.reload()">Refresh</button>
<h4>Limits</h4>
<form onsubmit="return sm('/saveSettings', smForm(this))">
<label><input type="checkbox" name="maxSessionsEnabled"<#if d.limits.maxSessionsEnabled> checked</#if>> Max sessions</label> <input name="maxSessions" value="${d.limits.maxSessions?c}" size="4"><br>
<label><input type="checkbox" name="maxDurationEnabled"<#if d.limits.maxDurationEnabled> checked</#if>> Max duration (min)</label> <input name="maxDurationMinutes" value="${d.limits.maxDurationMinutes?c}" size="4"><br>
Idle timeout (min) <input name="idleTimeoutMinutes" value="${d.limits.idleTimeoutMinutes?c}" size="4"><br>
<button type="submit">Save limits</button>
</form>
<h4>Composer types</h4>
<form onsubmit="return smTypes(this)">
<#list d.composerTypes as t><label><input type="checkbox" name="${t.className}"<#if t.enabled> checked</#if>> ${t.label?html}</label><br></#list>
<button type="submit">Save composer types</button>
</form>
<h4>JVM</h4>
<pre id="smTelemetry"></pre>
<pre id="smOut" style="white-space:pre-wrap"></pre>
</div>
<script>
document.getElementById("smTelemetry").textContent = JSON.stringify(${initialData}.telemetry, null, 2);
function sm(path, params) {
    fetch("${baseUrl}" + path, {method: "POST", headers: {"${csrfName!"_csrf"}": "${csrfValue!}"}, body: new URLSearchParams(params)})
        .then(function (r) { return r.text(); }).then(function (t) { document.getElementById("smOut").textContent = t; });
    return false;
}
function smForm(f) {
    var p = {};
    Array.prototype.forEach.call(f.elements, function (e) { if (e.name) p[e.name] = e.type === "checkbox" ? String(e.checked) : e.value; });
    return p;
}
function smTypes(f) {
    var states = {};
    Array.prototype.forEach.call(f.elements, function (e) { if (e.name) states[e.name] = e.checked; });
    return sm("/saveComposerTypes", {states: JSON.stringify(states)});
}
</script>
