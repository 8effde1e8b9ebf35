// Stand-in for the Flutter engine, which is native: it only carries the Dart executor's messenger.
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

import org.jetbrains.annotations.NotNull;

public final class FlutterEngine {

    @NotNull
    private final DartExecutor dartExecutor = new DartExecutor();

    @NotNull
    public final DartExecutor getDartExecutor() {
        return this.dartExecutor;
    }
}
