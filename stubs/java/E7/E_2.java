/*
 * Adapter for OkHttp's Request.Builder. It also holds the backend.url setting: where that system
 * property is set (e.g. http://127.0.0.1:3007), it replaces the scheme, host and port of
 * https://api.backend.example[:port] and https://api.example; unset, URLs stay as written.
 */
package E7;

import okhttp3.Request;

public final class E_2 {
    private final Request.Builder builder = new Request.Builder();

    public static String url(String url) {
        String backend = System.getProperty("backend.url");
        return backend == null ? url : url.replaceFirst("^https://api(\\.backend)?\\.example(:\\d+)?", backend);
    }

    public void e(String url) {
        builder.url(url(url));
    }

    public void d(String method, F_2 body) {
        builder.method(method, body.body);
    }

    public void a(String name, String value) {
        builder.header(name, value);
    }

    public o.w_2 b() {
        return new o.w_2(builder.build());
    }
}
