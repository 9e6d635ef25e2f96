/*
 * Spins while settings.playing stays true, resetting the record form's title on every pass, then
 * marks the form done and plays feedback once playback ends.
 */
package unnamed;

final class PlaybackMonitorThread extends Thread
{
	private final ButtonActionThread action;

	PlaybackMonitorThread(ButtonActionThread action)
	{
		this.action = action;
	}

	public final void run()
	{
		while (action.midlet.settings.playing) {
			action.midlet.recordForm.setTitle(action.midlet.language.equals("ru") ? "Проговариваем..." : "We pronounce...");
		}
		action.midlet.recordForm.setTitle(action.midlet.language.equals("ru") ? "Готово..." : "Done...");
		action.midlet.playFeedback();
	}
}
