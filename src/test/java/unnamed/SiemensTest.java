/*
 * Builds drive folders 0 and 4 under the test home and starts the phone through
 * Phone.startSiemens, so FileBrowser works through SiemensFileAccess. It opens a text file from
 * the media-file menu, translates it into Spanish, and checks the written copy. It then picks the
 * log folder through the same browser.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class SiemensTest {
    @Test
    public void browsesReadsAndWritesThroughTheSiemensFileApi() throws Exception {
        // Drive folders are named by number under the root, and the browser shows them as "0:/"
        // and "4:/".
        File drives = new File(Phone.HOME, "siemens");
        new File(drives, "0/docs").mkdirs();
        new File(drives, "4").mkdirs();
        Files.write(new File(drives, "0/docs/note.txt").toPath(), "Hello world".getBytes("UTF-8"));
        // The examples endpoint answers with an empty list, so the translation request only
        // depends on the /translate_a/t reply.
        Services.on("/translate_a/t", (query, body) -> "\"Hola mundo\"");
        Services.on("/translate_a/ex", (query, body) -> "[]");
        HelloWorld midlet = Phone.startSiemens(drives);
        assertTrue(FileBrowser.fileAccess instanceof SiemensFileAccess);
        // Before any choice is made, the log folder starts on drive 4.
        assertEquals("4:/Translator/", midlet.logFolderField.getString());

        Phone.choose(midlet, 2);
        List files = midlet.logger.fileList;
        Phone.waitUntil(() -> Phone.current() == files);
        assertEquals(java.util.Arrays.asList("0:/", "4:/"), MediaFilesTest.sorted(files));
        MediaFilesTest.select(files, "0:/");
        MediaFilesTest.select(files, "docs/");
        // Each select goes one level down: first the drive, then docs/, then the file, which opens
        // the result form.
        MediaFilesTest.select(files, "note.txt");
        Phone.waitUntil(() -> Phone.current() == midlet.logger.resultForm);
        Phone.select(midlet.logger.fromGroup, "English");
        Phone.select(midlet.logger.toGroup, "Spanish");
        Phone.press((Command) Phone.field(FileBrowser.class, midlet.logger, "translateCommand"), midlet.logger.resultForm);
        // The translation is written next to the source file, with the target language added to
        // its name: note.txt becomes note_es.txt.
        assertEquals("Hola mundo", LogTest.read(new File(drives, "0/docs/note_es.txt")));
        Phone.press((Command) Phone.field(FileBrowser.class, midlet.logger, "listBackCommand"), files);

        Phone.choose(midlet, 3);
        Phone.waitUntil(() -> Phone.current() == midlet.logForm);
        Phone.press(midlet.explorerCommand, midlet.logForm);
        Phone.waitUntil(() -> Phone.current() == files);
        // After ".." and Back, the test expects the log folder to be 0:/Translator/ and the folder
        // to exist on disk.
        MediaFilesTest.select(files, "..");
        Phone.press((Command) Phone.field(FileBrowser.class, midlet.logger, "listBackCommand"), files);
        assertEquals("0:/Translator/", midlet.logFolderField.getString());
        assertTrue(new File(drives, "0/Translator").isDirectory());
    }
}
