// Stand-in for Flutter's BinaryMessenger, seen from the Dart side's end: it keeps each channel's
// handler so that the Dart side (the start example, tests) can deliver a call and take the reply, and
// it keeps what Java sends with invokeMethod for the Dart side to read.
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class BinaryMessenger {

    @NotNull
    final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    /** "channel method arguments", in the order Java sent them. */
    @NotNull
    public final List<String> sentToDart = new ArrayList<>();

    public final boolean hasHandler(@NotNull String channel) {
        return this.handlers.get(channel) != null;
    }

    /** Delivers a call as the Dart side would; a channel with no handler answers notImplemented. */
    @NotNull
    public final Reply send(@NotNull String channel, @NotNull String method, @Nullable Object arguments) {
        Reply reply = new Reply();
        MethodChannel.MethodCallHandler handler = this.handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        }
        return reply;
    }

    /** What the Dart side gets back: a success value, an error, or notImplemented. */
    public static final class Reply implements MethodChannel.Result {

        @Nullable
        public Object value;

        @Nullable
        public String errorCode;

        public boolean notImplemented;

        @NotNull
        private String text = "no reply";

        @Override
        public void success(@Nullable Object result) {
            this.value = result;
            this.text = "success " + result;
        }

        @Override
        public void error(@NotNull String errorCode, @Nullable String errorMessage, @Nullable Object errorDetails) {
            this.errorCode = errorCode;
            this.text = "error " + errorCode + " " + errorMessage;
        }

        @Override
        public void notImplemented() {
            this.notImplemented = true;
            this.text = "notImplemented";
        }

        @NotNull
        @Override
        public String toString() {
            return this.text;
        }
    }
}
