/*
 * Stand-in for the request-signing library (a gomobile-bound Go library that is not served).
 * It signs the hex timestamp with a SHA-256 digest so that requests carry a well-formed token.
 */
package VinciRequestSign;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class VinciRequestSign {

    public static String signRequest(String hexSeconds) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(hexSeconds.getBytes(StandardCharsets.UTF_8));
            StringBuilder token = new StringBuilder(hexSeconds).append('.');
            for (int i = 0; i < 8; i++) {
                token.append(String.format("%02x", digest[i]));
            }
            return token.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
