package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void menuOpensAndStateComesBackAfterExit() throws Exception {
        HelloWorld midlet = Phone.start();
        assertEquals(7, midlet.menuList.size());
        String[] labels = { "Translator", "Work with speech", "Treatment of mediafiles", "Settings",
                "Update to Pro", "About", "Exit" };
        for (int i = 0; i < labels.length; i++) {
            assertEquals(labels[i], midlet.menuList.getString(i));
        }
        midlet.inputField.setString("good morning");
        midlet.fromGroup.setSelectedIndex(1, true);
        midlet.toGroup.setSelectedIndex(3, true);
        Phone.choose(midlet, 6);
        Phone.waitUntil(() -> TtsPlayer.recordExists("***to"));
        Thread.sleep(3000);
        HelloWorld again = Phone.start();
        assertEquals("good morning", again.inputField.getString());
        assertEquals(1, again.fromGroup.getSelectedIndex());
        assertEquals(3, again.toGroup.getSelectedIndex());
    }
}
