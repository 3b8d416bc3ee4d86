/* Adapter for OkHttp's Request. */
package o;

import okhttp3.Request;

public final class w_2 {
    public final Request request;

    public w_2(Request request) {
        this.request = request;
    }
}
