// Stand-in for Flutter's MethodCall: a method name and its argument, as the Dart side sent them.
package io.flutter.plugin.common;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class MethodCall {

    @NotNull
    public final String method;

    @Nullable
    public final Object arguments;

    public MethodCall(@NotNull String method, @Nullable Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }
}
