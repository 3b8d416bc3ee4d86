/* Stand-in for AndroidX core's ActivityCompat.requestPermissions, on Activity.requestPermissions. */
package z;

import android.app.Activity;

public final class h_2 {
    public static void a(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
