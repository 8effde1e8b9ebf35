package app.binary;

import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;

/**
 * Text to bytes for the binary payloads, always UTF-8 so the bytes do not depend on the device's
 * default charset.
 */
public final class StringCodec {

    @NotNull
    public static final byte[] toBytes(@NotNull String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
