/*
 * Percent-encodes a string for URLs and form bodies. Unreserved ASCII passes through, a space
 * becomes '+', other ASCII becomes %XX, and characters above 127 become their two- or three-byte
 * UTF-8 sequence in %XX form. encode first measures the output to size the StringBuffer. It then
 * writes into a 100-char buffer that it flushes whenever it passes 90 chars. The tables are filled
 * once by the static initializer.
 */
package unnamed;

public final class UrlEncoder {
    /**
     * The space is listed so it is not escaped; encode writes it as '+'.
     */
    private static String UNRESERVED = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_.!~*'() ";
    private static char[] HEX_DIGITS = {
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
        'A', 'B', 'C', 'D', 'E', 'F'
        };
    /**
     * Maps the code of a hex digit ('0'-'9', 'A'-'F', 'a'-'f') to its value, and every other index
     * up to 'f' (102) to -1.
     */
    private static byte[] HEX_VALUES = new byte[103];
    /**
     * Indexed by character code; true means the character is written as %XX.
     */
    private static boolean[] needsEscape = new boolean[128];
    /**
     * One encode call at a time uses this; bufferInUse marks it taken, and a concurrent call gets
     * its own array instead.
     */
    private static char[] sharedBuffer = new char[100];
    private static boolean bufferInUse = false;

    static {
        for (int i = 0; i < needsEscape.length; i++) {
            needsEscape[i] = true;
        }
        for (int i = 0; i < UNRESERVED.length(); i++) {
            needsEscape[UNRESERVED.charAt(i)] = false;
        }
        int i = 0;
        while (i < HEX_VALUES.length) {
            HEX_VALUES[i++] = (byte)-1;
        }
        for (i = 48; i <= 57; i++) {
            HEX_VALUES[i] = (byte)(i - 48);
        }
        for (i = 65; i <= 70; i++) {
            HEX_VALUES[i] = (byte)(10 + i - 65);
        }
        for (i = 97; i <= 102; i++) {
            HEX_VALUES[i] = (byte)(10 + i - 97);
        }
    }
    public static String encode(String unescaped) {
        int len = unescaped.length();

        // Compute the length of the encoded result
        int alloc = 0;
        // Plain chars add 1, escaped ASCII 3, chars below 2048 add 6 and others 9: "a é" gives
        // 1+1+6 = 8, the length of "a+%C3%A9".
        for (int pos = 0; pos < len;) {
            char c = unescaped.charAt(pos++);
            if (c >= 0 && c <= 127) {
                if (needsEscape[c]) {
                    alloc += 3;
                } else {
                    alloc++;
                }
            } else if (c >= 2048) {
                // 3 bytes = 4 bits + 6 bits + 6 bits
                alloc += 9;
            } else {
                // 2 bytes = 5 bits + 6 bits
                alloc += 6;
            }
        }

        // Allocate spaces for the result
        StringBuffer result = new StringBuffer(alloc);
        int idx = 0;

        // Use the shared buffer unless another call holds it
        char[] buffer;
        // The check and the claim happen under one lock, so two calls never both take the shared
        // buffer.
        synchronized (sharedBuffer) {
            if (bufferInUse)
                buffer = new char[100];
            else
                buffer = sharedBuffer;

            bufferInUse = (buffer == sharedBuffer);
        }

        // Encoding
        for (int pos = 0; pos < len; pos++) {
            char c = unescaped.charAt(pos);
            if (c >= 0 && c <= 127) {
                if (needsEscape[c]) {
                    buffer[idx++] = '%';
                    buffer[idx++] = HEX_DIGITS[c >> 4];
                    buffer[idx++] = HEX_DIGITS[c & 0x0F];
                } else {
                    buffer[idx++] = c == ' ' ? '+' : (char)c;
                }
            } else if (c >= 2048) {
                // 3 bytes = 4 bits + 6 bits + 6 bits
                buffer[idx++] = '%';
                // For U+20AC the bytes are 0xE0|2 = E2, 0x80|2 = 82 and 0x80|0x2C = AC, giving
                // %E2%82%AC.
                buffer[idx++] = HEX_DIGITS[(0xE0 | ((c >> 12) & 0x0F)) >> 4];
                buffer[idx++] = HEX_DIGITS[(0xE0 | ((c >> 12) & 0x0F)) & 0x0F];
                buffer[idx++] = '%';
                buffer[idx++] = HEX_DIGITS[(0x80|((c>>6) & 0x3F)) >> 4];
                buffer[idx++] = HEX_DIGITS[(0x80|((c>>6) & 0x3F)) & 0x0F];
                buffer[idx++] = '%';
                buffer[idx++] = HEX_DIGITS[(0x80|(c & 0x3F)) >> 4];
                buffer[idx++] = HEX_DIGITS[(0x80|(c & 0x3F)) & 0x0F];
            } else {
                // 2 bytes = 5 bits + 6 bits
                buffer[idx++] = '%';
                // For U+00E9 the bytes are 0xC0|3 = C3 and 0x80|0x29 = A9, giving %C3%A9.
                buffer[idx++] = HEX_DIGITS[(0xC0 | ((c >> 6) & 0x1F))>>4];
                buffer[idx++] = HEX_DIGITS[(0xC0 | ((c >> 6) & 0x1F))&0x0F];
                buffer[idx++] = '%';
                buffer[idx++] = HEX_DIGITS[(0x80|(c & 0x3F))>>4];
                buffer[idx++] = HEX_DIGITS[(0x80|(c & 0x3F))&0x0F];
            }
            // One char writes at most 9 entries, so flushing once idx passes 90 keeps idx at or
            // below 99, inside the 100-entry buffer.
            if (idx > 90) {
                result.append(buffer, 0, idx);
                idx = 0;
            }
        }
        // Flushes what remains, then releases the shared buffer for the next call.
        result.append(buffer, 0, idx);
        if (buffer == sharedBuffer)
            bufferInUse = false;
        return result.toString();
    }
}
