/* Stand-in for the Flutter engine cache: b() is the one cache, a its engines by id. */
package androidx.lifecycle;

import java.util.HashMap;
import java.util.Map;

public final class C_2 {
    private static final C_2 cache = new C_2();
    public final Map<String, Object> a = new HashMap<>();

    public static C_2 b() {
        return cache;
    }
}
