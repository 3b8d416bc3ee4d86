/* Adapter for OkHttp's Call interface: a(callback) enqueues it. */
package E7;

import okhttp3.Callback;

public interface e_2 {
    void a(Callback callback);
}
