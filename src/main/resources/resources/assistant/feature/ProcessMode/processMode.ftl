<#assign url = element.serviceUrl>
<div id="assistant-${(element.properties.id!"process")}" class="ai-assistant">
${element.welcomeTemplateHtml}
<pre class="a-log" style="white-space:pre-wrap"></pre>
<form class="a-send">
<textarea name="prompt" rows="3" style="width:100%" placeholder="@@org.prinevik.marketplace.prinevik_assistant.input.placeholderDefault@@"></textarea>
<button type="submit">@@org.prinevik.marketplace.prinevik_assistant.agentMode.button.send@@</button>
</form>
</div>
<script>
(function () {
    var box = document.getElementById("assistant-${(element.properties.id!"process")?js_string}");
    var i18n = ${assistantI18nJson}, log = box.querySelector(".a-log"), history = [];
    box.querySelector(".a-send").onsubmit = function (e) {
        e.preventDefault();
        var prompt = e.target.prompt.value;
        log.textContent += "> " + prompt + "\n" + i18n.thinking + "\n";
        fetch("${url?js_string}", {method: "POST", body: new URLSearchParams({mode: "${mode}", config: "${element.configString?js_string}",
            prompt: prompt, chatHistoryString: JSON.stringify(history)})})
            .then(function (r) { return r.json(); })
            .then(function (j) { log.textContent += (j.content || j.message || "") + "\n"; history.push({prompt: prompt, response: j.content}); },
                  function () { log.textContent += i18n.processingError + "\n"; });
    };
})();
</script>
