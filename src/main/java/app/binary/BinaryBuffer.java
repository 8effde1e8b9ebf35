package app.binary;

import org.jetbrains.annotations.NotNull;

/**
 * Base of the binary payloads: it keeps the content it was given, and each payload says what its
 * empty body is.
 */
public abstract class BinaryBuffer {

    @NotNull
    private final byte[] content;

    public BinaryBuffer(@NotNull byte[] content) {
        this.content = content;
    }

    @NotNull
    public abstract byte[] getEmptyBody();
}
