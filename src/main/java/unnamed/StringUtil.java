package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * String helpers shared by the screens and the network code, and the choice of the phone's file
 * API.
 */
public final class StringUtil {

    /**
     * Lower-cases language codes, file names and recognized text, so that "EN" and "en" or
     * "Clip.AMR" and "clip.amr" compare equal.
     */
    public static String normalize(String s) {
        return s.toLowerCase();
    }

    /**
     * Maps single-byte Cyrillic (0xC0..0xFF) in listed names to Unicode, as LangTable does for
     * its resources. The array is changed in place and returned.
     */
    public static String[] convertNames(String[] names) {
        for (int i = 0; i < names.length; i++) {
            StringBuffer buf = new StringBuffer(names[i]);
            for (int j = 0; j < buf.length(); j++) {
                char c = buf.charAt(j);
                if (c >= 0xC0 && c <= 0xFF) {
                    buf.setCharAt(j, (char) (c + 0x350));
                }
            }
            names[i] = buf.toString();
        }
        return names;
    }

    /**
     * Replaces every occurrence of from; the replaced text is not searched again.
     */
    public static String replace(String s, String from, String to) {
        StringBuffer buf = new StringBuffer();
        int start = 0;
        int pos;
        while ((pos = s.indexOf(from, start)) != -1) {
            buf.append(s.substring(start, pos)).append(to);
            start = pos + from.length();
        }
        return buf.append(s.substring(start)).toString();
    }

    /**
     * The pieces between separators. A final separator gives no empty piece after it, so
     * "a.b." gives "a" and "b".
     */
    public static String[] split(String s, String separator) {
        Vector pieces = new Vector();
        int start = 0;
        int pos;
        while ((pos = s.indexOf(separator, start)) != -1) {
            pieces.addElement(s.substring(start, pos));
            start = pos + separator.length();
        }
        if (start < s.length()) {
            pieces.addElement(s.substring(start));
        }
        String[] result = new String[pieces.size()];
        pieces.copyInto(result);
        return result;
    }

    /**
     * Decodes bytes in the given encoding, or in the phone's default one if it has no such
     * encoding.
     */
    public static String decode(byte[] bytes, String encoding) {
        try {
            return new String(bytes, encoding);
        } catch (UnsupportedEncodingException e) {
            return new String(bytes);
        }
    }

    /**
     * A JSR-75 phone (one that reports a FileConnection version) gets FileConnectionAccess, any
     * other phone SiemensFileAccess.
     */
    public static FileAccess createFileAccess() {
        if (System.getProperty("microedition.io.file.FileConnection.version") != null) {
            return new FileConnectionAccess();
        }
        return new SiemensFileAccess();
    }

    /**
     * The translation service answers with the text as a JSON string literal: the quotes are
     * removed and its escapes turned back into characters.
     */
    public static String cleanResponse(String reply) {
        String s = reply.trim();
        if (s.length() >= 2 && s.charAt(0) == '"' && s.charAt(s.length() - 1) == '"') {
            s = s.substring(1, s.length() - 1);
        }
        StringBuffer buf = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                c = s.charAt(++i);
                if (c == 'n') {
                    c = '\n';
                } else if (c == 't') {
                    c = '\t';
                } else if (c == 'r') {
                    c = '\r';
                } else if (c == 'u' && i + 4 < s.length()) {
                    c = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
                    i += 4;
                }
            }
            buf.append(c);
        }
        return buf.toString();
    }

    /**
     * A translation from Chinese may come with spaces around it; they are dropped.
     */
    public static String fixChineseResult(String s) {
        return s.trim();
    }
}
