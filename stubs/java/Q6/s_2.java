/*
 * Adapter for socket.io-client's Socket: s is true while connected, h(event, listener) listens
 * (JSON objects reach the listener as org.json.JSONObject), f(event, args) emits.
 */
package Q6;

import io.socket.client.Socket;

public final class s_2 {
    final Socket socket;
    public volatile boolean s;

    s_2(Socket socket) {
        this.socket = socket;
        socket.on(Socket.EVENT_CONNECT, args -> s = true);
        socket.on(Socket.EVENT_DISCONNECT, args -> s = false);
    }

    public void h(String event, R6.a_2 listener) {
        socket.on(event, listener::a);
    }

    public void f(String event, Object... args) {
        socket.emit(event, args);
    }
}
