package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

public class AboutTest {
    @Test
    public void aboutClosesOnDismissAndAfterTenSeconds() throws Exception {
        HelloWorld midlet = Phone.start();
        Phone.choose(midlet, 5);
        Phone.waitUntil(() -> Phone.current() instanceof Alert);
        long shown = System.currentTimeMillis();
        Alert about = (Alert) Phone.current();
        assertEquals("About", about.getTitle());
        assertTrue(about.getString().startsWith("Developer: "));
        Phone.waitUntil(() -> Phone.current() == midlet.menuList);
        assertTrue(System.currentTimeMillis() - shown > 9000);

        Phone.choose(midlet, 5);
        Phone.waitUntil(() -> Phone.current() instanceof Alert);
        Phone.press(Alert.DISMISS_COMMAND, Phone.current());
        Phone.waitUntil(() -> Phone.current() == midlet.menuList);
    }
}
