/* Adapter for socket.io-client's Emitter.Listener. */
package R6;

public interface a_2 {
    void a(Object... args);
}
