/*
 * Stand-in for the Flutter embedding's FlutterActivity: onCreate makes the engine and calls
 * configureFlutterEngine(engine). No Dart runs here; the Dart side is played through the engine's
 * messenger (io.flutter.plugin.common.BinaryMessenger).
 */
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        flutterEngine = new FlutterEngine();
        configureFlutterEngine(flutterEngine);
    }

    protected FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    /**
     * Empty here, while Flutter's own configureFlutterEngine registers the app's generated
     * plugins.
     */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }
}
