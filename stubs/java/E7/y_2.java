/* Adapter for OkHttp's MultipartBody media types: j is multipart/form-data. */
package E7;

import okhttp3.MultipartBody;

public final class y_2 {
    public static final v_2 j = new v_2(MultipartBody.FORM);
}
