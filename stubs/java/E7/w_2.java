/* Adapter for OkHttp's MultipartBody.Builder: c(type), a(tripId) adds form field trip_id, b() builds. */
package E7;

import okhttp3.MultipartBody;

public final class w_2 {
    private final MultipartBody.Builder builder = new MultipartBody.Builder();

    public void c(v_2 type) {
        builder.setType(type.type);
    }

    public void a(String tripId) {
        builder.addFormDataPart("trip_id", tripId);
    }

    public F_2 b() {
        return new F_2(builder.build());
    }
}
