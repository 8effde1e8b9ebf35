// Stand-in for the Flutter embedding's FlutterActivity, which no reachable registry serves and whose
// engine is native. It does what the host does for this app: onCreate creates the engine and hands it
// to configureFlutterEngine, so a subclass's channels exist before its own onCreate code runs.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FlutterActivity extends Activity {

    @Nullable
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        FlutterEngine engine = new FlutterEngine();
        this.flutterEngine = engine;
        configureFlutterEngine(engine);
    }

    public void configureFlutterEngine(@NotNull FlutterEngine flutterEngine) {
    }

    /** Public here, unlike the host's, so that the Dart side's stand-in can reach the messenger. */
    @Nullable
    public final FlutterEngine getFlutterEngine() {
        return this.flutterEngine;
    }
}
