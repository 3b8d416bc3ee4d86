/* Adapter for OkHttp's OkHttpClient (com.squareup.okhttp3:okhttp): a(request) makes the call. */
package E7;

import okhttp3.OkHttpClient;

public final class A_2 {
    private final OkHttpClient client = new OkHttpClient();

    public e_2 a(o.w_2 request) {
        return new D_2(client.newCall(request.request));
    }
}
