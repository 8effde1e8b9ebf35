/*
 * Checks that a payload's empty body has zero bytes, whatever content it holds.
 */
package app.binary;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BinaryPayloadTest {

    @Test
    public void emptyBodyHasNoBytes() {
        assertEquals(0, new BinaryPayload(new byte[] {1, 2}).getEmptyBody().length);
    }
}
