/*
 * Makes random tokens: 16 bytes from SecureRandom, written as 32 lower-case hex characters.
 */
package belrabex.HTTPClient;

import belrabex.Utility;

import java.security.SecureRandom;

/**
 * Random hex tokens (Digest cnonce, session tokens).
 */
public class RandomGenerator {

    private SecureRandom random = new SecureRandom();

    public String generate() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        // The empty separator joins the hex pairs with nothing between them.
        return Utility.byteArrayToHexString(bytes, 0, bytes.length, "").toLowerCase();
    }
}
