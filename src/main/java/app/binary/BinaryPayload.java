/*
 * Passes raw byte content to BinaryBuffer and supplies its empty body.
 */
package app.binary;

public final class BinaryPayload extends BinaryBuffer {
    public BinaryPayload(byte[] content) {
        super(content);
    }

    @Override
    public final byte[] getEmptyBody() {
        // The empty body is StringCodec's byte encoding of an empty string.
        return StringCodec.toBytes("");
    }
}
