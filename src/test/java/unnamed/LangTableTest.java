/*
 * Checks the language list that LangTable loads for the current locale, which maps each shown name
 * to its code.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.After;
import org.junit.Test;

public class LangTableTest {
    /**
     * The locale is a system property shared by all tests, so it is set back to en-US after each
     * one.
     */
    @After
    public void restoreLocale() {
        System.setProperty("microedition.locale", "en-US");
    }

    @Test
    public void englishListGivesCodesByNameSorted() {
        LangTable table = new LangTable();
        assertEquals("en", table.getTable().get("English"));
        assertEquals("zh-CN", table.getTable().get("Chinese"));
        // A trailing line break in the list must not add an empty name.
        assertFalse("no empty entry after the last line", table.getTable().containsKey(""));
        assertArrayEquals(new String[] { "Chinese", "English", "Russian", "Spanish", "Ukrainian" },
                table.sortedKeys());
    }

    @Test
    public void russianLocaleReadsTheSingleByteCyrillicList() {
        System.setProperty("microedition.locale", "RU-ru");
        LangTable table = new LangTable();
        // Names read from the single-byte Cyrillic list arrive as Unicode.
        assertEquals("en", table.getTable().get("\u0410\u043d\u0433\u043b\u0438\u0439\u0441\u043a\u0438\u0439"));
        assertEquals("uk", table.getTable().get("\u0423\u043a\u0440\u0430\u0438\u043d\u0441\u043a\u0438\u0439"));
        assertEquals(5, table.sortedKeys().length);
    }
}
