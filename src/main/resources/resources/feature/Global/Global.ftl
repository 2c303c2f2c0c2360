<div id="aiDesignerSession">AI Designer: user <input id="aiDesignerUser" value="admin"> session <input id="aiDesignerSessionId"></div>
