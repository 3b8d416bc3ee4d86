/* Stand-in for Flutter's EventChannel.EventSink: success(value) hands an event to the Dart listener. */
package w6;

public interface g_2 {
    void success(Object event);
}
