// Fills the AI service choice from the services and the current service that script.js passes in.
(function (select) {
    var services = ((AiDesignerMyAiServices.myAiServices || {}).properties || {}).myAiServices || [];
    var current = ((AiDesignerCurrentAiService.currentAiService || {}).properties || {}).aiService;
    services.forEach(function (s) { select.add(new Option(s.aiServiceName, s.aiServiceName, false, s.aiServiceName === current)); });
})(document.getElementById("aiDesignerAiService"));
