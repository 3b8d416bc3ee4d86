/* Adapter for Kotlin's Pair (kotlin-stdlib). */
package a7;

import kotlin.Pair;

public final class f_2 {
    public final Pair<Object, Object> pair;

    public f_2(Object first, Object second) {
        pair = new Pair<>(first, second);
    }
}
