// Plain stand-in for the platform: UI (userview) definition processing (bean "userviewService").
// The stand-in keeps a userview's pages inside its own JSON, so there are no separate pages
// to combine or to save.
package org.prinevik.apps.userview.service;

import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.model.UserviewDefinition;

public class UserviewService {

    public UserviewDefinition combinedUserviewDefinition(UserviewDefinition userview) {
        return userview;
    }

    public String saveUserviewPages(String json, String uid, AppDefinition appDef) {
        return json;
    }
}
