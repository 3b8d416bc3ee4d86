/* Adapter for OkHttp's RequestBody.create: g(content, type) makes a body. */
package a3;

import E7.F_2;
import E7.v_2;
import okhttp3.RequestBody;

public final class a_2 {
    public static F_2 g(String content, v_2 type) {
        return new F_2(RequestBody.create(type.type, content));
    }
}
