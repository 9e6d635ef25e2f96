/*
 * Turns logging on and then checks, in one pass over a translation, a recording and spoken text,
 * what lands under the card's Translator folder. Fake services give fixed replies, and text to
 * speech returns "clip:" plus the spoken text.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class LogTest {
    @Test
    public void textsRecordingAndAudioGoToTheLogFolder() throws Exception {
        Services.on("/translate_a/t", (query, body) -> "\"Hola mundo\"");
        Services.on("/translate_a/ex", (query, body) -> "[]");
        Services.on("/translate_tts", (query, body) -> "clip:" + Services.param(query, "q"));
        Services.on("/speech-api/v1/recognize", (query, body) ->
                "{\"status\":0,\"hypotheses\":[{\"utterance\":\"hello world\",\"confidence\":0.9}]}");
        HelloWorld midlet = Phone.start();
        // The default log folder e/Translator/ is the Translator folder on Phone.CARD.
        assertEquals("e/Translator/", midlet.logFolderField.getString());
        Phone.press(midlet.logToggleCommand, midlet.logForm);
        Phone.waitUntil(() -> midlet.logEnabled && Phone.idle());
        File log = new File(Phone.CARD, "Translator");

        midlet.inputField.setString("Hello world");
        Phone.select(midlet.fromGroup, "English");
        Phone.select(midlet.toGroup, "Spanish");
        Phone.press(midlet.translateCommand, midlet.translateForm);
        // Each text goes into a folder named after the source text, with one file per side, named
        // after its own text.
        File translated = new File(log, "Hello world/Hola mundo.txt");
        Phone.waitUntil(() -> translated.exists() && midlet.sourceText.isEmpty());
        assertEquals("Hello world", read(new File(log, "Hello world/Hello world.txt")));
        assertEquals("Hola mundo", read(translated));

        Phone.pressIcon(midlet, midlet.actionImageItem);
        Phone.waitUntil(() -> midlet.recordingSpeech && midlet.time != 0);
        Phone.pressIcon(midlet, midlet.actionImageItem);
        // The recording is saved at the log root under the recognized text, and its bytes must
        // equal the microphone file.
        File recording = new File(log, "hello world.amr");
        Phone.waitUntil(() -> recording.exists() && new File(log, "hello world/hello world.txt").exists());
        assertArrayEquals(Files.readAllBytes(Phone.MICROPHONE.toPath()), Files.readAllBytes(recording.toPath()));

        midlet.speechResultField.setString("Buenos dias. Adios amigo.");
        Phone.pressIcon(midlet, midlet.recordImageItem);
        // Part files are numbered from 0 (0_ in MediaFilesTest), so 1_ holds the second sentence,
        // and its content is polled until it is the last clip.
        File part = new File(log, "Buenos dias. Adios amigo./1_Buenos dias. Adios amigo..mp3");
        Phone.waitUntil(part::exists);
        Phone.waitUntil(() -> read(part).equals("clip:Adios amigo"));
        Phone.waitUntil(() -> !midlet.settings.playing && "Done...".equals(midlet.recordForm.getTitle()));
        assertEquals(Arrays.asList("clip:Buenos dias", "clip:Adios amigo"), Phone.spoken());
    }

    /**
     * Reads a file as UTF-8.
     */
    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }
}
