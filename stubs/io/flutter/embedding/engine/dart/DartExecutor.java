// Stand-in for the Flutter engine's Dart executor: it only hands out the messenger to the Dart side.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

import org.jetbrains.annotations.NotNull;

public final class DartExecutor {

    @NotNull
    private final BinaryMessenger binaryMessenger = new BinaryMessenger();

    @NotNull
    public final BinaryMessenger getBinaryMessenger() {
        return this.binaryMessenger;
    }
}
