// Stand-in for Flutter's MethodChannel: a named channel on a messenger. Objects pass as they are,
// with no codec, since both ends live in this process.
package io.flutter.plugin.common;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class MethodChannel {

    @NotNull
    private final BinaryMessenger messenger;

    @NotNull
    private final String name;

    public MethodChannel(@NotNull BinaryMessenger messenger, @NotNull String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public final void setMethodCallHandler(@Nullable MethodCallHandler handler) {
        this.messenger.handlers.put(this.name, handler);
    }

    public final void invokeMethod(@NotNull String method, @Nullable Object arguments) {
        this.messenger.sentToDart.add(this.name + " " + method + " " + arguments);
    }

    public interface MethodCallHandler {
        void onMethodCall(@NotNull MethodCall call, @NotNull Result result);
    }

    public interface Result {
        void success(@Nullable Object result);

        void error(@NotNull String errorCode, @Nullable String errorMessage, @Nullable Object errorDetails);

        void notImplemented();
    }
}
