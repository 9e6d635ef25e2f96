/*
 * Tests speaking and speech recognition on one midlet shared by all the tests, so screen and field
 * state carry from one test to the next. Fake services answer text to speech with "clip:" plus the
 * q parameter, which lets each played clip name its sentence, and answer recognition with a fixed
 * "hello world" while keeping the uploaded body in heard.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.lcdui.Alert;

import org.junit.BeforeClass;
import org.junit.Test;

public class DevicesTest {
    static HelloWorld midlet;
    static byte[] heard;

    @BeforeClass
    public static void startPhone() throws Exception {
        Services.on("/translate_tts", (query, body) -> "clip:" + Services.param(query, "q"));
        Services.on("/speech-api/v1/recognize", (query, body) -> {
            heard = body;
            return "{\"status\":0,\"hypotheses\":[{\"utterance\":\"hello world\",\"confidence\":0.9}]}";
        });
        midlet = Phone.start();
    }

    @Test
    public void speakPlaysEverySentenceInOrderThenStops() throws Exception {
        // Three sentences, so three clips are fetched and played in order.
        midlet.resultField.setString("Hola mundo. Buenos dias. Adios.");
        Phone.select(midlet.toGroup, "Spanish");
        Phone.press(midlet.speakTextCommand, midlet.translateForm);
        // Ready when the speaker folder holds three files and the playing flag has dropped.
        Phone.waitUntil(() -> Phone.SPEAKER.list() != null && Phone.SPEAKER.list().length == 3
                && !midlet.settings.playing);
        String[] clips = Phone.SPEAKER.list();
        Arrays.sort(clips);
        // Sorted clip names start at 0001.mp3.
        assertEquals("0001.mp3", clips[0]);
        assertEquals(Arrays.asList("clip:Hola mundo", "clip:Buenos dias", "clip:Adios"), Phone.spoken());
    }

    @Test
    public void speechIconRecordsAndStopsWithTheRecognizedText() throws Exception {
        midlet.recognizedField.setString("");
        // Pointing the microphone property at a missing file makes recording fail to start; the
        // finally block restores it for the later recordings.
        System.setProperty("microphone", "/no/such/recording.amr");
        try {
            Phone.pressIcon(midlet, midlet.actionImageItem);
            // The failure is shown as an alert whose text starts with the start error.
            assertTrue(Phone.dismissAlert().startsWith("Error: GooleSpeech:start():"));
            Phone.waitUntil(Phone::idle);
        } finally {
            System.setProperty("microphone", Phone.MICROPHONE.getPath());
        }
        // The first press starts recording, which is waited for by the recording flag and a
        // nonzero time; the second press stops it.
        Phone.pressIcon(midlet, midlet.actionImageItem);
        Phone.waitUntil(() -> midlet.recordingSpeech && midlet.time != 0);
        Phone.pressIcon(midlet, midlet.actionImageItem);
        Phone.waitUntil(() -> midlet.recognizedField.getString().equals("hello world"));
        assertFalse(midlet.recordingSpeech);
        // The upload must equal the microphone file byte for byte.
        assertArrayEquals(Files.readAllBytes(Phone.MICROPHONE.toPath()), heard);
    }

    @Test
    public void recordFormIconSpeaksTheResultUntilPlaybackEnds() throws Exception {
        Phone.press(midlet.recordCommand, midlet.speakForm);
        Phone.waitUntil(() -> Phone.current() == midlet.recordForm);
        midlet.speechResultField.setString("Hola. Adios.");
        Phone.pressIcon(midlet, midlet.recordImageItem);
        Phone.waitUntil(() -> "Done...".equals(midlet.recordForm.getTitle()));
        assertFalse(midlet.settings.playing);
        // The last text-to-speech request is for the final sentence.
        assertEquals("q=Adios", TranslatorTest.last("/translate_tts"));
    }

    @Test
    public void backStopsARunningRecording() throws Exception {
        midlet.recognizedField.setString("");
        Phone.pressIcon(midlet, midlet.actionImageItem);
        Phone.waitUntil(() -> midlet.recordingSpeech && midlet.time != 0);
        // Back while recording stops it, still sends the audio for recognition and resets time to
        // 0.
        Phone.press(midlet.backCommand, midlet.speakForm);
        Phone.waitUntil(() -> midlet.recognizedField.getString().equals("hello world"));
        assertFalse(midlet.recordingSpeech);
        assertEquals(0, midlet.time);
    }

    @Test
    public void noMicrophoneIsAStartError() throws Exception {
        System.setProperty("microphone", "/no/such/recording.amr");
        try {
            midlet.resultField.setString("Hola");
            Phone.press(midlet.recordTextCommand, midlet.translateForm);
            Phone.waitUntil(() -> Phone.current() instanceof Alert);
            Alert alert = (Alert) Phone.current();
            assertEquals("Error", alert.getTitle());
            assertTrue(alert.getString(), alert.getString().startsWith("GooleSpeech:start():javax.microedition.media.MediaException"));
            // The error text is also written into the result field, and speaking stays false.
            assertEquals(alert.getString(), midlet.resultField.getString());
            assertFalse(midlet.speaking);
        } finally {
            System.setProperty("microphone", Phone.MICROPHONE.getPath());
        }
    }
}
