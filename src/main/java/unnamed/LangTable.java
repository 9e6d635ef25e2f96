/*
 * Builds a key-to-value lookup from a bundled text resource chosen by the device locale: a Russian
 * locale loads the Russian file, any other locale loads the default file. The constructor reads
 * the whole resource into data, then parseLines walks it once with position as a cursor and fills
 * table. That is why table is created before parseLines runs. sortedKeys returns the keys in
 * ascending order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public final class LangTable {
    private StringBuffer data;
    /**
     * Cursor for parseLines; it is never reset, so parsing happens once per instance.
     */
    private int position = 0;
    public Hashtable table;

    public LangTable() {
        String language = System.getProperty("microedition.locale");

        // Strip the region part of the locale, e.g. "ru-RU" -> "ru"
        if (language.indexOf('-') != -1) {
            language = language.substring(0, language.indexOf('-'));
        }
        language = StringUtil.normalize(language);
        
        if (language.equals("ru")) {
            loadLangs("/res/langs_ru.txt");
        } else {
            loadLangs("/res/langs.txt");
        }
        table = new Hashtable();
        parseLines();
    }

    private void loadLangs(String filename) {
        data = new StringBuffer();
        int ch;
        DataInputStream reader = new DataInputStream(getClass().getResourceAsStream(filename));
        try {
            while ((ch = reader.read()) != -1) {
                // Map single-byte Cyrillic (0xC0..0xFF) to Unicode
                if ((ch >= 0xC0) && (ch <= 0xFF)) {
                    // Shifting by 0x350 maps byte 0xC0 to U+0410 and 0xFF to U+044F; bytes below
                    // 0xC0 keep their own code.
                    ch = ch + 0x350;
                }
                data.append((char) ch);
            }
            reader.close();
        } catch (IOException e) {
            System.out.println("Error loading langs" + e);
        }
    }

    private void parseLines() {
        char current;
        String key, value;
        StringBuffer keyBuff, valueBuff, lineBuff;
        
        // Each pass reads one line and steps past its '\n', so text with or without a trailing
        // newline yields its last line once and no empty line after it.
        while (position < data.length()) {
            lineBuff = new StringBuffer();
            while (position < data.length() && (current = data.charAt(position)) != '\n') {
                lineBuff.append(current);
                position++;
            }
            position++;
            key = lineBuff.toString();
            keyBuff = new StringBuffer();
            valueBuff = new StringBuffer();
            int i;
            // Each line is "<value> <key>"
            for (i = 0; i < key.length(); i++) {
                current = key.charAt(i);
                if (current == ' ') {
                    break;
                }
                valueBuff.append(current);
            }
            // The value is everything before the first space and the key everything after it, so
            // keys may hold spaces and values may not; "ru Russian" gives key "Russian", value
            // "ru". A line with no space gives an empty key.
            for (i = i + 1; i < key.length(); i++) {
                keyBuff.append(key.charAt(i));
            }
            key = keyBuff.toString();
            value = valueBuff.toString();

            // A repeated key keeps the value from its last line.
            table.put(key, value);
        }
    }

    public final Hashtable getTable() {
        return table;
    }

    /**
     * Copies the keys into a new array and applies a Shell sort that halves the gap each pass,
     * ending with an insertion sort at gap 1; for five keys the gaps are 2 then 1. Order follows
     * String.compareTo, so it is by character code.
     */
    public final String[] sortedKeys() {
        String[] array;
        Enumeration keys = table.keys();
        int i = 0;
        array = new String[table.size()];
        while (keys.hasMoreElements()) {
            array[i++] = (String) keys.nextElement();
        }

        // Shell sort
        for (int gap = array.length / 2; gap > 0; gap /= 2) {
            for (int next = gap; next < array.length; next++) {
                String tmp = array[next];
                int j;
                for (j = next; j >= gap && array[j - gap].compareTo(tmp) > 0; j -= gap)
                    array[j] = array[j - gap];
    
                array[j] = tmp;
            }
        }
        return array;
    }
}
