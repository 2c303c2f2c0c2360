<button type="button" onclick="document.getElementById('aiDesignerLauncher').hidden = false">AI Designer</button>
