/*
 * Starts the phone once for the whole class, so every test shares one MIDlet and its forms. Before
 * each test, the stubs are registered again, both languages are set back to English to Spanish,
 * and the title is cleared. Tests cover translating, service errors, recording followed by
 * recognition and speech, speaking, and checking pronunciation. Several tests replace a stub after
 * the @Before setup to make one service fail.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.StringItem;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class TranslatorTest {
    static HelloWorld midlet;

    @BeforeClass
    public static void startPhone() throws Exception {
        midlet = Phone.start();
    }

    @Before
    public void services() {
        // The text comes from the form-encoded request body, not the query. "hello world" in any
        // case becomes "Hola mundo"; any other text is echoed back, wrapped in quotes.
        Services.on("/translate_a/t", (query, body) -> {
            String text = Services.param(new String(body, "UTF-8"), "text");
            return "\"" + (text.equalsIgnoreCase("hello world") ? "Hola mundo" : text) + "\"";
        });
        Services.on("/translate_a/ex", (query, body) ->
                "[[\"hello world\",\"\",\"\",\"hola mundo\",1],[\"the world is big\",\"\",\"\",\"el mundo es grande\",1]]");
        // Echoing q back makes each spoken clip hold the text that was requested.
        Services.on("/translate_tts", (query, body) -> "clip:" + Services.param(query, "q"));
        Services.on("/speech-api/v1/recognize", (query, body) ->
                "{\"status\":0,\"hypotheses\":[{\"utterance\":\"hello world\",\"confidence\":0.9}]}");
        Phone.select(midlet.fromGroup, "English");
        Phone.select(midlet.toGroup, "Spanish");
        // Clearing the title means a wait for "Done!" cannot be satisfied by an earlier test's
        // title.
        midlet.translateForm.setTitle(null);
    }

    @Test
    public void translateShowsResultLastUsesAndCounts() throws Exception {
        String ticker = midlet.sizeTicker.getString();
        midlet.inputField.setString("Hello world");
        Phone.press(midlet.translateCommand, midlet.translateForm);
        Phone.waitUntil(() -> "Done!".equals(midlet.translateForm.getTitle()));
        assertEquals("Hola mundo", midlet.resultField.getString());
        // 5 + 1 + 2 * 3 = 12 items: items 6 to 8 belong to the first of the two stub examples and
        // 9 to 11 to the second, so index 10 is the second line of the second example.
        assertEquals(5 + 1 + 2 * 3, midlet.translateForm.size());
        assertEquals(">> hello world\n", ((StringItem) midlet.translateForm.get(6)).getText());
        assertEquals("<< el mundo es grande\n", ((StringItem) midlet.translateForm.get(10)).getText());
        // Both the counter text and a change in the ticker are waited for, since the two update
        // separately.
        Phone.waitUntil(() -> midlet.charCountItem.getText().equals("Processed " + Translator.charCount + " chars")
                && !midlet.sizeTicker.getString().equals(ticker));
        // 21 is the length of "Hello world" (11) plus "Hola mundo" (10).
        assertTrue(Translator.charCount >= 21);
        // For example "1,25kB": digits, a comma, digits, then kB.
        assertTrue(midlet.sizeTicker.getString().matches("\\d+,\\d+kB"));
    }

    @Test
    public void aRefusedTranslationShowsItsError() throws Exception {
        // A bare 400 status with no body; the message the program builds from it is what ends up
        // in the result field.
        Services.on("/translate_a/t", (query, body) -> 400);
        midlet.inputField.setString("Hello world");
        Phone.press(midlet.translateCommand, midlet.translateForm);
        Phone.waitUntil(() -> "Done!".equals(midlet.translateForm.getTitle()));
        assertEquals("java.io.IOException: Invalid ResponseCode 400", midlet.resultField.getString());
    }

    @Test
    public void recordThenEndRecognizesTranslatesAndSpeaks() throws Exception {
        midlet.inputField.setString("");
        Phone.press(midlet.recordTextCommand, midlet.translateForm);
        Phone.waitUntil(() -> midlet.speaking && Phone.current() == midlet.recordingForm);
        // The count is taken before End is pressed, so the wait below only passes on a new speech
        // request.
        int asked = Services.requests("/translate_tts").size();
        Phone.press(midlet.endCommand, midlet.recordingForm);
        Phone.waitUntil(() -> Services.requests("/translate_tts").size() > asked);
        assertEquals("hello world", midlet.inputField.getString());
        assertEquals("Hola mundo", midlet.resultField.getString());
        // The recognizer is asked in the source language, English.
        assertTrue(Services.requests("/speech-api/v1/recognize").get(0).endsWith("lang=en"));
        // last gives only the query part, so this checks the exact text sent for speech.
        assertEquals("q=Hola+mundo", last("/translate_tts"));
    }

    @Test
    public void voiceTranslationEndsWhenItsSpeechCannotBeFetched() throws Exception {
        Services.on("/speech-api/v1/recognize", (query, body) ->
                "{\"status\":0,\"hypotheses\":[{\"utterance\":\"see you\",\"confidence\":0.9}]}");
        // Speech fails with 500, yet the test expects the translation to end with "Done!" and no
        // command still running. The result is the recognized text, because the translate stub
        // echoes anything other than "hello world".
        Services.on("/translate_tts", (query, body) -> 500);
        Phone.press(midlet.recordTextCommand, midlet.translateForm);
        Phone.waitUntil(() -> midlet.speaking && Phone.current() == midlet.recordingForm);
        Phone.press(midlet.endCommand, midlet.recordingForm);
        Phone.waitUntil(() -> "Done!".equals(midlet.translateForm.getTitle()) && Phone.idle());
        assertEquals("see you", midlet.resultField.getString());
    }

    @Test
    public void aRecordingNotRecognizedShowsItsError() throws Exception {
        // A status of 5 makes recognition fail; dismissAlert returns "title: text".
        Services.on("/speech-api/v1/recognize", (query, body) -> "{\"status\":5}");
        Phone.press(midlet.recordTextCommand, midlet.translateForm);
        Phone.waitUntil(() -> Phone.current() == midlet.recordingForm);
        Phone.press(midlet.endCommand, midlet.recordingForm);
        assertEquals("Error: Could not recognize the voice", Phone.dismissAlert());
        assertEquals("Could not recognize the voice", midlet.resultField.getString());
    }

    @Test
    public void speakWithNothingOrNoAudioAlerts() throws Exception {
        // A single space is treated as nothing to speak.
        midlet.resultField.setString(" ");
        Phone.press(midlet.speakTextCommand, midlet.translateForm);
        assertEquals("Error: There is nothing to wire for a sound", Phone.dismissAlert());
        // With the speech service answering 500, speaking shows a different alert.
        Services.on("/translate_tts", (query, body) -> 500);
        midlet.resultField.setString("Hasta luego");
        Phone.press(midlet.speakTextCommand, midlet.translateForm);
        assertEquals("Error: It is impossible to wire for a sound", Phone.dismissAlert());
    }

    @Test
    public void checkComparesWhatIsSaidWithTheResult() throws Exception {
        // The target is English so the recognized "hello world" is compared against English text;
        // "Hello World" still counts as correct even though the case differs.
        Phone.select(midlet.toGroup, "English");
        midlet.resultField.setString("Hello World");
        check();
        assertEquals("Congratulations!!!: You pronounced correctly: hello world", Phone.dismissAlert());
        assertTrue(last("/speech-api/v1/recognize").endsWith("lang=en"));
        midlet.resultField.setString("Good morning");
        check();
        assertEquals("You made a mistake unfortunately: Correctly: Good morning\nYou said: hello world",
                Phone.dismissAlert());
        midlet.resultField.setString("");
        Phone.press(midlet.checkCommand, midlet.translateForm);
        assertEquals("Error: There is nothing to compare", Phone.dismissAlert());
    }

    /**
     * Waits for the translating flag and the recording form before pressing End, so End reaches
     * the recording that was started.
     */
    static void check() throws Exception {
        Phone.press(midlet.checkCommand, midlet.translateForm);
        Phone.waitUntil(() -> midlet.translating && Phone.current() == midlet.recordingForm);
        Phone.press(midlet.endCommand, midlet.recordingForm);
    }

    /**
     * Returns the query of the latest request on the path; it throws if no such request was
     * recorded.
     */
    static String last(String path) {
        java.util.List<String> requests = Services.requests(path);
        String request = requests.get(requests.size() - 1);
        return request.substring(request.indexOf('?') + 1);
    }
}
