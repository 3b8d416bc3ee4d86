/* Stand-in for Flutter's EventChannel: a(handler) sets its stream handler on the messenger. */
package w6;

public final class j_2 {
    /** Stand-in for EventChannel.StreamHandler. */
    public interface StreamHandler {
        void onListen(Object arguments, g_2 events);

        void onCancel(Object arguments);
    }

    private final p6.b_2 messenger;
    private final String name;

    public j_2(p6.b_2 messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void a(StreamHandler handler) {
        messenger.streamHandlers.put(name, handler);
    }
}
