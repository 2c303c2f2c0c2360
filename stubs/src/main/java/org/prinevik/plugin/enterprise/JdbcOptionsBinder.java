/* Plain stand-in for the platform's built-in plug-in of the same name: no rendering or logic. */
package org.prinevik.plugin.enterprise;

import org.prinevik.plugin.base.ExtDefaultPlugin;

public class JdbcOptionsBinder extends ExtDefaultPlugin {

    public String getName() { return "JDBC Options Binder"; }
    public String getVersion() { return "1.0"; }
    public String getDescription() { return "Options from an SQL query"; }
}
