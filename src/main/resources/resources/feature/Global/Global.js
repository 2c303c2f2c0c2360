// Shared by the AI Designer pieces: every form with class ai-designer-form is posted to the
// AiDesigner web service with the designer session (user_id, session_id). Image files are sent
// as the JSON list image_base_64_list; an HTML reply (the previews) is shown as HTML.
var aiDesigner = {
    url: "/web/json/plugin/org.prinevik.ai.designer.AiDesigner/service",
    newSession: function () {
        document.getElementById("aiDesignerSessionId").value = "s" + Date.now() + Math.floor(Math.random() * 1000);
    },
    dataUrl: function (file) {
        return new Promise(function (resolve) {
            var reader = new FileReader();
            reader.onload = function () { resolve(reader.result); };
            reader.readAsDataURL(file);
        });
    },
    submit: async function (form) {
        var body = new URLSearchParams(), images = [];
        for (var [name, value] of new FormData(form)) {
            if (value instanceof File) { if (value.size) images.push(await aiDesigner.dataUrl(value)); }
            else body.append(name, value);
        }
        if (images.length) body.set("image_base_64_list", JSON.stringify(images));
        body.set("user_id", document.getElementById("aiDesignerUser").value);
        body.set("session_id", document.getElementById("aiDesignerSessionId").value);
        var out = form.querySelector(".ai-designer-out");
        out.textContent = "...";
        var r = await fetch(aiDesigner.url + "?_a=" + encodeURIComponent(body.get("_a")), {method: "POST", body: body});
        var text = await r.text();
        if ((r.headers.get("Content-Type") || "").indexOf("html") >= 0) out.innerHTML = text; else out.textContent = text;
    }
};
if (!document.getElementById("aiDesignerSessionId").value) aiDesigner.newSession();
document.addEventListener("submit", function (e) {
    if (e.target.classList.contains("ai-designer-form")) { e.preventDefault(); aiDesigner.submit(e.target); }
});
