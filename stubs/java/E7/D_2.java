/* Adapter for OkHttp's RealCall: hands the call on to okhttp3.Call. */
package E7;

import okhttp3.Call;
import okhttp3.Callback;

public final class D_2 implements e_2 {
    private final Call call;

    D_2(Call call) {
        this.call = call;
    }

    @Override
    public void a(Callback callback) {
        call.enqueue(callback);
    }
}
