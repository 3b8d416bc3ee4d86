/* Adapter for socket.io-client's EventThread: a(runnable) runs it on the socket's event thread. */
package X6;

import io.socket.thread.EventThread;

public final class b_2 {
    public static void a(Runnable runnable) {
        EventThread.exec(runnable);
    }
}
