/* Adapter for Kotlin's mapOf(pairs) (kotlin-stdlib): an ordered map of the pairs. */
package b7;

import a7.f_2;
import java.util.Map;
import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class u_2 {
    @SuppressWarnings("unchecked")
    public static Map<Object, Object> W(f_2... pairs) {
        Pair<Object, Object>[] list = new Pair[pairs.length];
        for (int i = 0; i < pairs.length; i++) {
            list[i] = pairs[i].pair;
        }
        return MapsKt.mapOf(list);
    }
}
