/*
 * Runs the Settings screen end to end. It picks the log folder through the file browser, presses
 * the log toggle and clears the cache, then exits and restarts the MIDlet in the same JVM. The
 * restart checks that the folder and log flag came back from the record stores and that the
 * cleared cache entry did not.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SettingsTest {
    @Test
    public void logFolderLogSwitchAndCacheClearing() throws Exception {
        File card = Phone.CARD;
        HelloWorld midlet = Phone.start();
        // Menu index 3 is "Settings" in the order that StartTest asserts.
        Phone.choose(midlet, 3);
        Phone.waitUntil(() -> Phone.current() == midlet.logForm);

        Phone.press(midlet.explorerCommand, midlet.logForm);
        List files = midlet.logger.fileList;
        Phone.waitUntil(() -> Phone.current() == files);
        // Choosing "e/" and then Back sets the log folder to e/Translator/, and the assertions
        // below check that the folder is also created on the card.
        MediaFilesTest.select(files, "e/");
        Phone.press((Command) Phone.field(FileBrowser.class, midlet.logger, "listBackCommand"), files);
        assertEquals("e/Translator/", midlet.logFolderField.getString());
        assertTrue(new File(card, "Translator").isDirectory());
        Phone.waitUntil(() -> Phone.current() == midlet.logForm);
        Phone.press(midlet.explorerCommand, midlet.logForm);
        Phone.waitUntil(() -> Phone.current() == files);
        // Going back without choosing an entry leaves the folder as it was.
        Phone.press((Command) Phone.field(FileBrowser.class, midlet.logger, "listBackCommand"), files);
        assertEquals("e/Translator/", midlet.logFolderField.getString());
        Phone.waitUntil(() -> Phone.current() == midlet.logForm);

        // The press swaps in a new Command object, so the wait below compares object identity
        // rather than waiting for a label change.
        Command logOff = midlet.logToggleCommand;
        assertEquals("Log Disable", logOff.getLabel());
        Phone.press(logOff, midlet.logForm);
        Phone.waitUntil(() -> midlet.logToggleCommand != logOff);
        assertTrue(midlet.logEnabled);
        assertEquals("Log Enable", midlet.logToggleCommand.getLabel());

        // Two cached entries are added so the alert must report exactly "2 records deleted"; every
        // store whose name starts with "***", including "***log", has to survive the clearing.
        TtsPlayer.cacheText("mp3.1", "audio");
        TtsPlayer.cacheText("mp3.2", "audio");
        Phone.press(midlet.clearCacheCommand, midlet.logForm);
        Phone.waitUntil(() -> Phone.current() instanceof Alert);
        assertEquals("2 records deleted", ((Alert) Phone.current()).getString());
        String[] left = RecordStore.listRecordStores();
        for (int i = 0; i < left.length; i++) {
            assertTrue(left[i], left[i].startsWith("***"));
        }
        assertTrue(Arrays.asList(left).contains("***log"));

        // Index 6 is Exit; the "***to2" record is only checked after that choice, and the restart
        // follows it.
        Phone.choose(midlet, 6);
        Phone.waitUntil(() -> TtsPlayer.recordExists("***to2"));
        Thread.sleep(1000);
        // Phone.start reuses the same home folder, so the new instance reads the record stores the
        // first instance left behind.
        HelloWorld again = Phone.start();
        assertTrue(again.logEnabled);
        assertEquals("Log Enable", again.logToggleCommand.getLabel());
        assertEquals("e/Translator/", again.logFolderField.getString());
        assertFalse(TtsPlayer.isCached("mp3.1"));
    }
}
