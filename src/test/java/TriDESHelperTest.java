import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;

import org.apache.commons.codec.binary.Base64;
import org.junit.jupiter.api.Test;

public class TriDESHelperTest {
    static final String KEY = "0F3DB755BCB5FC6FDB7A9A15FF29D489";

    @Test
    void encryptThenDecryptGivesTheDataBackZeroFilled() throws Exception {
        String encrypted = TriDESHelper.encrypt("hello", KEY);
        // Five bytes come back as eight, because decryption keeps the zero fill up to the 8-byte
        // block.
        assertArrayEquals("hello\0\0\0".getBytes("UTF-8"),
                TriDESHelper.decrypt(Base64.decodeBase64(encrypted), KEY));

        // Nine bytes need two blocks, so sixteen come back.
        byte[] data = {1, 2, 3, 4, 5, 6, 7, 8, 9};
        byte[] encryptedBytes = TriDESHelper.encrypt(data, KEY);
        // The cipher text must differ from the padded input.
        assertFalse(Arrays.equals(Arrays.copyOf(data, 16), encryptedBytes));
        assertArrayEquals(Arrays.copyOf(data, 16), TriDESHelper.decrypt(encryptedBytes, KEY));
    }

    @Test
    void emptyKeyGivesNothing() {
        assertNull(TriDESHelper.encrypt(new byte[] {1}, ""));
        assertEquals("", TriDESHelper.encrypt("hello", ""));
        assertNull(TriDESHelper.decrypt(new byte[8], ""));
    }
}
