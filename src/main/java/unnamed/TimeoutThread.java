/*
 * Waits ten seconds, then, if an alert is still shown, clears the alert state and returns to the
 * screen that was showing before it.
 */
package unnamed;

final class TimeoutThread extends Thread
{
	private final HelloWorld midlet;

	TimeoutThread(HelloWorld midlet)
	{
		this.midlet = midlet;
	}
	public final void run() {
	      try {
	        Thread.sleep(10000L);
	      } catch (Exception e) {
	      }
	      if (midlet.alertShown) {
	    	  midlet.alertShown = false;
	    	  midlet.alert = null;
	    	  midlet.setCurrent(HelloWorld.instance.previousDisplayable);
	      }
	    }
}
