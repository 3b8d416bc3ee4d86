/* Stand-in for Flutter's MethodCall: a method name and its arguments (a map, or null). */
package io.flutter.plugin.common;

import java.util.Map;
import org.jetbrains.annotations.Nullable;

public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** Nullable, as in Flutter, so that Kotlin callers see a missing argument as null. */
    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        // Any non-map gives null here; Flutter also reads JSONObject arguments and throws for
        // other types.
        return arguments instanceof Map ? (T) ((Map<?, ?>) arguments).get(key) : null;
    }
}
