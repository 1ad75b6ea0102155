/* Stand-in for the host framework's class of the same name; the real host supplies it at run time. */
package cn.zallelor.siriuspro.web.websocket.surface;

/**
 * The host's WebSocket connection to a plug-in's remote side.
 */
public interface WebsocketSession {

    String getId();

    void send(String text);
}
