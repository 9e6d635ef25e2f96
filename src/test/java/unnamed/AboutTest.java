/*
 * Drives the About alert and the Donate form through the started midlet's main menu, waiting on
 * the current screen rather than on fixed delays.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.StringItem;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

import org.junit.Test;

public class AboutTest {
    @Test
    public void aboutClosesOnDismissAndAfterTenSeconds() throws Exception {
        HelloWorld midlet = Phone.start();
        // Menu entry 5 opens the About alert.
        Phone.choose(midlet, 5);
        Phone.waitUntil(() -> Phone.current() instanceof Alert);
        long shown = System.currentTimeMillis();
        Alert about = (Alert) Phone.current();
        assertEquals("About", about.getTitle());
        assertTrue(about.getString().startsWith("Developer: "));
        // With no key pressed the alert closes by itself; the time check below shows it stayed up
        // for more than nine seconds.
        Phone.waitUntil(() -> Phone.current() == midlet.menuList);
        assertTrue(System.currentTimeMillis() - shown > 9000);

        Phone.choose(midlet, 5);
        Phone.waitUntil(() -> Phone.current() instanceof Alert);
        // The second pass closes it at once with the alert's dismiss command.
        Phone.press(Alert.DISMISS_COMMAND, Phone.current());
        Phone.waitUntil(() -> Phone.current() == midlet.menuList);
    }

    @Test
    public void updateToProShowsTheDonateTextAndOpensThePurchasePage() throws Exception {
        HelloWorld midlet = Phone.start();
        List<String> opened = new Vector<String>();
        MicroEmulator emulator = MIDletBridge.getMicroEmulator();
        // A proxy around the emulator records every platformRequest URL and returns false without
        // opening it; all other calls go on to the real emulator.
        MIDletBridge.setMicroEmulator((MicroEmulator) java.lang.reflect.Proxy.newProxyInstance(
                MicroEmulator.class.getClassLoader(), new Class[] { MicroEmulator.class }, (proxy, method, args) -> {
                    if (method.getName().equals("platformRequest")) {
                        opened.add((String) args[0]);
                        return false;
                    }
                    return method.invoke(emulator, args);
                }));
        // Menu entry 4 opens the Donate form.
        Phone.choose(midlet, 4);
        Phone.waitUntil(() -> Phone.current() == midlet.donateForm);
        assertEquals("Donate", midlet.donateForm.getTitle());
        assertTrue(((StringItem) midlet.donateForm.get(0)).getText().startsWith("The program is free"));
        Phone.press(midlet.openCommand, midlet.donateForm);
        // Open on the form leads to a platform request; the wait ends once one URL has been
        // recorded.
        Phone.waitUntil(() -> opened.size() == 1);
        assertTrue(opened.get(0).startsWith("http://java.handster.com/"));
    }
}
