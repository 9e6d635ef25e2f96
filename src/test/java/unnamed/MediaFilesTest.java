/*
 * Exercises the file browser (midlet.logger) on files copied to the card's clips folder before the
 * midlet starts: a text note, an AMR recording, a blank PNG and a 3GP video. Fake services
 * translate only "hello world", recognize any audio as "hello world" while keeping the upload in
 * heard, and answer text to speech with "clip:" plus the text. The tests share the one midlet and
 * reach each file through the menu with open and showRoots, then fire the form's commands, looked
 * up by field name.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class MediaFilesTest {
    static HelloWorld midlet;
    static byte[] heard;
    static File root = Phone.CARD;

    @BeforeClass
    public static void startPhone() throws Exception {
        // Only the English text is translated, so a translation sent again is refused.
        Services.on("/translate_a/t", (query, body) ->
                Services.param(new String(body, "UTF-8"), "text").equalsIgnoreCase("hello world") ? "\"Hola mundo\"" : 400);
        Services.on("/translate_a/ex", (query, body) -> "[]");
        Services.on("/translate_tts", (query, body) -> "clip:" + Services.param(query, "q"));
        Services.on("/speech-api/v1/recognize", (query, body) -> {
            heard = body;
            return "{\"status\":0,\"hypotheses\":[{\"utterance\":\"hello world\",\"confidence\":0.9}]}";
        });
        new File(root, "clips").mkdirs();
        Files.write(new File(root, "clips/note.txt").toPath(), "Hello world".getBytes("UTF-8"));
        // The same AMR resource is also the expected output of converting clip.3gp.
        Files.copy(MediaFilesTest.class.getResourceAsStream("/clip.amr"), new File(root, "clips/hello.amr").toPath());
        // The image's pixels do not matter, since each test fakes the OCR replies.
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(40, 20, java.awt.image.BufferedImage.TYPE_INT_RGB);
        javax.imageio.ImageIO.write(image, "png", new File(root, "clips/scan.png"));
        Files.copy(MediaFilesTest.class.getResourceAsStream("/clip.3gp"), new File(root, "clips/clip.3gp").toPath());
        midlet = Phone.start();
    }

    @Test
    public void browsesRootsFoldersAndBack() throws Exception {
        List files = showRoots();
        assertEquals(Arrays.asList("c/", "e/"), sorted(files));
        select(files, "e/");
        // Inside a folder the first entry is .., for going up.
        assertEquals("..", files.getString(0));
        select(files, "clips/");
        assertEquals("e/clips/", midlet.logger.currentPath);
        assertTrue(sorted(files).contains("clip.3gp"));
        select(files, "..");
        assertEquals("e/", midlet.logger.currentPath);
        select(files, "..");
        // At the top the path is /, and the list shows the roots again.
        assertEquals("/", midlet.logger.currentPath);
        assertEquals(Arrays.asList("c/", "e/"), sorted(files));
        // The list's back command is read from the browser by field name and leads back to the
        // menu.
        Phone.press((Command) Phone.field(FileBrowser.class, midlet.logger, "listBackCommand"), files);
        Phone.waitUntil(() -> Phone.current() == midlet.menuList);
        // After the browsing, the stored folder record still names the log folder.
        assertEquals("e/Translator/", TtsPlayer.readRecord("***folder"));
    }

    @Test
    public void videoSoundBecomesAmrOfTheAudioFramesOnly() throws Exception {
        // The converted file is written beside the video with an .amr extension; it must carry the
        // #!AMR header and equal the AMR resource byte for byte.
        FileBrowser.convertFile("e/clips/clip.3gp");
        byte[] expected = Files.readAllBytes(Paths.get(MediaFilesTest.class.getResource("/clip.amr").toURI()));
        byte[] written = Files.readAllBytes(new File(root, "clips/clip.amr").toPath());
        assertTrue(new String(written, "ISO-8859-1").startsWith("#!AMR\n"));
        assertArrayEquals(expected, written);
    }

    @Test
    public void textFileIsTranslatedBesideIt() throws Exception {
        open("note.txt");
        press("translateCommand");
        // The translation is saved next to the note, as its base name plus _es.txt.
        Phone.waitUntil(() -> written("clips/note_es.txt", "Hola mundo"));
    }

    @Test
    public void imageIsReadByOcrSavedAndTranslated() throws Exception {
        // The upload answers with task 7 queued, and the status call answers with it completed,
        // its result URL holding an escaped &amp;.
        Services.on("/processTextField", (query, body) -> "<response><task id=\"7\" status=\"Queued\"/></response>");
        Services.on("/getTaskStatus", (query, body) -> "<response><task id=\"7\" status=\"Completed\" "
                + "resultUrl=\"https://cloud.ocrsdk.com/result?taskId=7&amp;x=1\"/></response>");
        Services.on("/result", (query, body) -> "<text><value encoding=\"utf-16\">Hello world</value></text>");
        open("scan.png");
        // The form's item count is the progress signal: 4 once the image form is built, 11 once
        // recognition and translation are added.
        Phone.waitUntil(() -> midlet.logger.resultForm.size() == 4);
        Phone.select(midlet.logger.ocrLanguageGroup, "English");
        press("processTextCommand");
        File xml = new File(root, "clips/scan.xml");
        Phone.waitUntil(() -> midlet.logger.resultForm.size() == 11);
        assertEquals("<text><value encoding=\"utf-16\">Hello world</value></text>", LogTest.read(xml));
        // Item 9 is the recognized text with a line break, and item 10 is its translation.
        assertEquals("Hello world\n", ((javax.microedition.lcdui.StringItem) midlet.logger.resultForm.get(9)).getText());
        assertEquals("Hola mundo", ((javax.microedition.lcdui.StringItem) midlet.logger.resultForm.get(10)).getText());
        assertEquals("language=English&textType=normal,handprinted", TranslatorTest.last("/processTextField"));
        // The result is fetched with &amp; unescaped to &.
        assertEquals("taskId=7&x=1", TranslatorTest.last("/result"));
        // The upload's index in the request log picks out its headers, which must carry the fixed
        // Basic credentials.
        int upload = Services.requests.indexOf("/processTextField?language=English&textType=normal,handprinted");
        assertEquals("Basic WU9VUl9BUFBMSUNBVElPTl9JRDpZT1VSX0FQUExJQ0FUSU9OX1BBU1NXT1JE",
                Services.headers.get(upload).getFirst("Authorization"));
    }

    @Test
    public void voiceFileIsRecognizedTranslatedSavedAndSpoken() throws Exception {
        open("hello.amr");
        // Opening the recording plays it; played marks how many clips were heard before, so the
        // check below looks only at new ones.
        Phone.waitUntil(() -> !midlet.settings.playing);
        int played = Phone.spoken().size();
        press("processVoiceCommand");
        // Removing the mp3 means the wait below needs a file written after this point.
        new File(root, "clips/Hola mundo/0_Hola mundo.mp3").delete();
        Phone.waitUntil(() -> written("clips/hello_es.txt", "Hola mundo")
                && written("clips/Hola mundo/0_Hola mundo.mp3", "clip:Hola mundo")
                && Phone.current() == midlet.logger.fileList);
        Phone.waitUntil(() -> Phone.spoken().size() > played && Phone.spoken().get(played).equals("clip:Hola mundo"));
    }

    @Test
    public void videoSoundIsRecognizedTranslatedAndSaved() throws Exception {
        open("clip.3gp");
        press("processVideoCommand");
        Phone.waitUntil(() -> written("clips/clip_es.txt", "Hola mundo") && Phone.current() == midlet.logger.fileList);
        // Recognition must receive the AMR converted from the video.
        assertArrayEquals(Files.readAllBytes(new File(root, "clips/clip.amr").toPath()), heard);
    }

    /**
     * True when the card file exists and reads as exactly this UTF-8 text.
     */
    static boolean written(String name, String text) throws Exception {
        return new File(root, name).exists() && LogTest.read(new File(root, name)).equals(text);
    }

    /** Opens a file of e/clips/ from the menu, with English to Spanish on its form. */
    static void open(String name) throws Exception {
        List files = showRoots();
        select(files, "e/");
        select(files, "clips/");
        // Each opened file gets a new toGroup; waiting for it to change keeps the language picks
        // off the previous form.
        javax.microedition.lcdui.ChoiceGroup before = midlet.logger.toGroup;
        select(files, name);
        Phone.waitUntil(() -> midlet.logger.toGroup != before && Phone.current() == midlet.logger.resultForm
                && midlet.logger.resultForm.size() >= 2);
        Phone.select(midlet.logger.fromGroup, "English");
        Phone.select(midlet.logger.toGroup, "Spanish");
    }

    /** Media files from the menu, gone up to the list of roots. */
    static List showRoots() throws Exception {
        // Going back to the menu first lets entry 2 open the file list from whatever screen is
        // showing.
        midlet.display.setCurrent(midlet.menuList);
        Phone.waitUntil(() -> Phone.current() == midlet.menuList);
        Phone.choose(midlet, 2);
        List files = midlet.logger.fileList;
        Phone.waitUntil(() -> Phone.current() == files);
        // The list can open below the top, so it is climbed with .. until the path is /.
        while (!midlet.logger.currentPath.equals("/")) {
            select(files, "..");
        }
        return files;
    }

    static void press(String command) {
        Phone.press((Command) Phone.field(FileBrowser.class, midlet.logger, command), midlet.logger.resultForm);
    }

    /**
     * Sorts the list's entries so that checks do not rely on listing order.
     */
    static java.util.List<String> sorted(List files) {
        String[] names = new String[files.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = files.getString(i);
        }
        Arrays.sort(names);
        return Arrays.asList(names);
    }

    /**
     * Selects the named entry and fires the select command; an unlisted name fails the test with
     * an AssertionError.
     */
    static void select(List files, String name) {
        for (int i = 0; i < files.size(); i++) {
            if (files.getString(i).equals(name)) {
                files.setSelectedIndex(i, true);
                Phone.press(List.SELECT_COMMAND, files);
                return;
            }
        }
        throw new AssertionError(name + " not listed");
    }
}
