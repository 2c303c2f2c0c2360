<button type="button" onclick="aiDesigner.newSession()">Start over (new session)</button>
