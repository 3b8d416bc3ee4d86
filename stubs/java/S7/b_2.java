/* Adapter for OkHttp's MediaType.parse: m(text) parses one. */
package S7;

import E7.v_2;
import okhttp3.MediaType;

public final class b_2 {
    public static v_2 m(String text) {
        return new v_2(MediaType.parse(text));
    }
}
