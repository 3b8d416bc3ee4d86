/* Adapter for OkHttp's RequestBody. */
package E7;

import okhttp3.RequestBody;

public final class F_2 {
    public final RequestBody body;

    public F_2(RequestBody body) {
        this.body = body;
    }
}
