/*
 * Stand-in for the Flutter engine's binary messenger, in process. It keeps, per channel name, the
 * Android side's method and stream handlers and the Dart side's method handler. The Dart side
 * (the example, tests) calls Android with send, answers Android's calls with setDartHandler and
 * subscribes to event channels with listen and cancel. As in Flutter, a call to Dart waits in a
 * buffer until Dart sets a handler for its channel.
 */
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class BinaryMessenger {
    public final Map<String, MethodChannel.MethodCallHandler> androidHandlers = new HashMap<>();
    public final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();
    private final Map<String, MethodChannel.MethodCallHandler> dartHandlers = new HashMap<>();
    private final Map<String, List<MethodCall>> buffered = new HashMap<>();

    /** Dart calls a method on an Android channel. */
    public void send(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = androidHandlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), result);
        }
    }

    /** Dart sets the handler for Android's calls on a channel and takes those buffered for it. */
    public void setDartHandler(String channel, MethodChannel.MethodCallHandler handler) {
        dartHandlers.put(channel, handler);
        List<MethodCall> waiting = buffered.remove(channel);
        if (waiting != null) {
            for (MethodCall call : waiting) {
                // Held calls are replayed with a null Result, so the Dart handler cannot answer
                // them; in Flutter each held message keeps its reply.
                handler.onMethodCall(call, null);
            }
        }
    }

    /** Dart listens on an event channel. */
    public void listen(String channel, EventChannel.EventSink sink) {
        // Fails with a NullPointerException when no stream handler is set, and always passes null
        // listen arguments.
        streamHandlers.get(channel).onListen(null, sink);
    }

    /** Dart stops listening on an event channel. */
    public void cancel(String channel) {
        streamHandlers.get(channel).onCancel(null);
    }

    /** Android calls a method on Dart's side of a channel. */
    public void deliver(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = dartHandlers.get(channel);
        if (handler == null) {
            buffered.computeIfAbsent(channel, name -> new ArrayList<>()).add(call);
        } else {
            handler.onMethodCall(call, result);
        }
    }
}
