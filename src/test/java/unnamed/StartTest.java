/*
 * Checks the first start: the seven menu labels, the translate form's title, and the install
 * report sent to put.php. It then exits and expects an uptime report plus the saved input and
 * language choices on restart. A second later, still only two reports may have been sent.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void menuOpensStateComesBackAndReportsGoOut() throws Exception {
        // Any reply will do here; the test only reads what the program sent.
        Services.on("/translator/put.php", (query, body) -> "OK");
        HelloWorld midlet = Phone.start();
        assertEquals(7, midlet.menuList.size());
        String[] labels = { "Translator", "Work with speech", "Treatment of mediafiles", "Settings",
                "Update to Pro", "About", "Exit" };
        for (int i = 0; i < labels.length; i++) {
            assertEquals(labels[i], midlet.menuList.getString(i));
        }
        assertEquals("Translator", midlet.translateForm.getTitle());
        // The install request is read only after a record named after the version exists.
        Phone.waitUntil(() -> TtsPlayer.recordExists("1.0.0"));
        assertEquals("version=1.0.0&action=install&platform=MicroEmulator-2.0",
                TranslatorTest.last("/translator/put.php"));

        midlet.inputField.setString("good morning");
        midlet.fromGroup.setSelectedIndex(1, true);
        midlet.toGroup.setSelectedIndex(3, true);
        Phone.choose(midlet, 6);
        // Exit sends the second report; its trailing counter is matched with \d+ because its value
        // depends on timing.
        Phone.waitUntil(() -> Services.requests("/translator/put.php").size() == 2);
        assertTrue(TranslatorTest.last("/translator/put.php").matches(
                "version=1\\.0\\.0&action=uptime&platform=MicroEmulator-2\\.0_uptime_0:0:0:\\d+"));
        assertTrue(TtsPlayer.recordExists("***to2"));

        HelloWorld again = Phone.start();
        assertEquals("good morning", again.inputField.getString());
        assertEquals(1, again.fromGroup.getSelectedIndex());
        assertEquals(3, again.toGroup.getSelectedIndex());
        // After a second, the restarted instance must not have sent another report.
        Thread.sleep(1000);
        assertEquals(2, Services.requests("/translator/put.php").size());
    }
}
