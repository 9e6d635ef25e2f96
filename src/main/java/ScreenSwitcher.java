/**
 * Thread that shows the MIDlet's currentDisplayable when it runs.
 */
final class ScreenSwitcher extends Thread {

    private final HelloWorld midlet;

    ScreenSwitcher(HelloWorld instance) {
        midlet = instance;
    }

    public final void run() {
        midlet.display.setCurrent(midlet.currentDisplayable);
    }
}
