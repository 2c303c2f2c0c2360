// AI Designer front end, served by AiDesigner (_a=script). The values below are passed in by
// AiDesigner.handleScript: the feature pieces (rendered templates, styles and scripts), the
// current AI service, the saved AI services, the API server link and the PII masking rules.
// Each piece is then put on the page: its style, its HTML (whose scripts are run), then its script.
// This file has no braces or single quotes besides the five value slots.
var AiDesignerResources = {0};
var AiDesignerCurrentAiService = {1};
var AiDesignerMyAiServices = {2};
var AiDesignerApiServerConfig = {3};
var AiDesignerPiiMaskingRules = {4};
var aiDesignerText = v => v == null ? "" : typeof v == "object" ? Object.values(v).map(aiDesignerText).join("\n") : String(v);
var aiDesignerScript, aiDesignerBox;
var aiDesignerRun = code => (aiDesignerScript = document.createElement("script"), aiDesignerScript.text = code, aiDesignerScript);
Object.values(AiDesignerResources).forEach(r => (
    document.head.insertAdjacentHTML("beforeend", "<style>" + aiDesignerText(r.css) + "</style>"),
    aiDesignerBox = document.body.appendChild(document.createElement("div")),
    aiDesignerBox.innerHTML = aiDesignerText(r.ftl),
    aiDesignerBox.querySelectorAll("script").forEach(s => s.replaceWith(aiDesignerRun(s.text))),
    aiDesignerBox.appendChild(aiDesignerRun(aiDesignerText(r.js) + "\n" + aiDesignerText(r.Capturejs)))
));
