// Agent picker for property pages. This script is served by the AgentBuilder web service
// (action=selector); the same service lists the app's agents (action=options) and gives the
// input-mapping properties of one agent (action=config).
window.AgentSelector = (function (script) {
    var service = script ? script.src.split("?")[0] : "";
    return {
        service: service,
        options: function () {
            return fetch(service + "?action=options").then(function (r) { return r.json(); });
        },
        config: function (agentId, optionsConfig) {
            var q = "?action=config&value=" + encodeURIComponent(agentId)
                + (optionsConfig ? "&optionsConfig=" + encodeURIComponent(JSON.stringify(optionsConfig)) : "");
            return fetch(service + q).then(function (r) { return r.text(); }).then(function (t) { return t ? JSON.parse(t) : []; });
        },
        fill: function (select, value) {
            return this.options().then(function (list) {
                select.innerHTML = "";
                list.forEach(function (o) {
                    var text = document.createElement("div");
                    text.innerHTML = o.label; // the label is an HTML block (logo, name, description)
                    select.add(new Option(text.textContent, o.value, false, o.value === value));
                });
                return list;
            });
        }
    };
})(document.currentScript);
