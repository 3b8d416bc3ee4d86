/*
 * Adapter for socket.io-client's Socket: s is true while connected, h(event, listener) listens
 * (JSON objects reach the listener as c8.c_2), f(event, args) emits.
 */
package Q6;

import c8.c_2;
import io.socket.client.Socket;
import org.json.JSONObject;

public final class s_2 {
    final Socket socket;
    public volatile boolean s;

    s_2(Socket socket) {
        this.socket = socket;
        socket.on(Socket.EVENT_CONNECT, args -> s = true);
        socket.on(Socket.EVENT_DISCONNECT, args -> s = false);
    }

    public void h(String event, R6.a_2 listener) {
        socket.on(event, args -> {
            for (int i = 0; i < args.length; i++) {
                if (args[i] instanceof JSONObject) {
                    args[i] = c_2.of((JSONObject) args[i]);
                }
            }
            listener.a(args);
        });
    }

    public void f(String event, Object... args) {
        socket.emit(event, args);
    }
}
