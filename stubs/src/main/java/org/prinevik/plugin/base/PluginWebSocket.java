/* Plain stand-in for the platform class of the same name. */
package org.prinevik.plugin.base;

import javax.websocket.Session;

public interface PluginWebSocket {
    void onOpen(Session session);

    void onMessage(String message, Session session);

    void onClose(Session session);

    void onError(Session session, Throwable throwable);
}
