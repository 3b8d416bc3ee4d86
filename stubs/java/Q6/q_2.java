/* Adapter for the socket.io-client calls run on its event thread: mode 0 connects, 1 disconnects. */
package Q6;

public final class q_2 implements Runnable {
    private final s_2 socket;
    private final int mode;

    public q_2(s_2 socket, int mode) {
        this.socket = socket;
        this.mode = mode;
    }

    @Override
    public void run() {
        if (mode == 0) {
            socket.socket.connect();
        } else {
            socket.socket.disconnect();
        }
    }
}
