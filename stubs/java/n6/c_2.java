/*
 * Stand-in for the Flutter embedding's FlutterActivity: onCreate makes the engine, keeps it in
 * s.b and calls configureFlutterEngine(engine). No Dart runs here; the Dart side is played through
 * the engine's messenger (p6.b_2).
 */
package n6;

import android.app.Activity;
import android.os.Bundle;
import o6.b_2;

public class c_2 extends Activity {
    /** Stand-in for the activity's delegate, which holds the engine in b. */
    public static final class Delegate {
        public b_2 b;
    }

    public Delegate s;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        s = new Delegate();
        s.b = new b_2();
        configureFlutterEngine(s.b);
    }

    public void configureFlutterEngine(b_2 flutterEngine) {
    }
}
