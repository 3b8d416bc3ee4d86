/* Stand-in for Flutter's EventChannel: setStreamHandler(handler) sets its stream handler on the messenger. */
package io.flutter.plugin.common;

public final class EventChannel {
    /** Stand-in for EventChannel.EventSink: success(event) hands an event to the Dart listener. */
    public interface EventSink {
        void success(Object event);
    }

    /** Stand-in for EventChannel.StreamHandler. */
    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        messenger.streamHandlers.put(name, handler);
    }
}
