/**
 * Waits ten seconds, then, if an alert is still marked as shown, clears the alert state and
 * returns to the main form.
 */
final class TimeoutThread extends Thread {
    private final HelloWorld midlet;

    TimeoutThread(HelloWorld midlet) {
        this.midlet = midlet;
    }

    @Override
	public final void run() {
        try {
            Thread.sleep(10000L);
        } catch (Exception e) {
        }
        if (midlet.alertShown) {
            midlet.alertShown = false;
            midlet.alert = null;
            midlet.setCurrent(midlet.mainForm);
        }
    }
}
