/* Adapter for OkHttp's MediaType. */
package E7;

import okhttp3.MediaType;

public final class v_2 {
    public final MediaType type;

    public v_2(MediaType type) {
        this.type = type;
    }
}
