/*
 * Puts the app's size ticker on the current screen and shows that screen again; when no screen is
 * current, it does nothing.
 */
package unnamed;

final class ShowTickerTask extends Thread {
    private final HelloWorld app;

    ShowTickerTask(HelloWorld hw) {
        app = hw;
    }

    public final void run() {
        if (app.currentDisplayable == null)
            return;
        app.currentDisplayable.setTicker(HelloWorld.instance.sizeTicker);
        app.display.setCurrent(app.currentDisplayable);
    }
}
