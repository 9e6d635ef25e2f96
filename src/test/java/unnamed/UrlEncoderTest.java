/*
 * Checks that UrlEncoder writes spaces as "+", escapes reserved ASCII characters and DEL as
 * uppercase %XX, and writes non-ASCII characters as their UTF-8 bytes. A long input of 150
 * characters must encode to the same text as 50 short ones.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UrlEncoderTest {
    @Test
    public void escapesAsciiAndWritesUtf8() {
        assertEquals("Hello+world!%3F", UrlEncoder.encode("Hello world!?"));
        assertEquals("a%26b%3Dc%2F", UrlEncoder.encode("a&b=c/"));
        assertEquals("a%7F", UrlEncoder.encode("a\u007f"));
        // é becomes two bytes (C3 A9) and € three (E2 82 AC).
        assertEquals("a+%C3%A9", UrlEncoder.encode("a \u00e9"));
        assertEquals("%D0%9F%D1%80", UrlEncoder.encode("\u041f\u0440"));
        assertEquals("%E2%82%AC", UrlEncoder.encode("\u20ac"));
    }

    @Test
    public void longTextSurvivesTheBufferFlushes() {
        StringBuffer text = new StringBuffer();
        StringBuffer expected = new StringBuffer();
        // 50 repetitions give 150 input characters and 550 encoded characters.
        for (int i = 0; i < 50; i++) {
            text.append("\u20acab");
            expected.append("%E2%82%ACab");
        }
        assertEquals(expected.toString(), UrlEncoder.encode(text.toString()));
    }
}
