/*
 * Calls owner.showVideoForm on a separate thread instead of the caller's.
 */
package unnamed;

final class VideoFormTask extends Thread {
    private final FileBrowser owner;

    VideoFormTask(FileBrowser fb) {
        owner = fb;
    }

    public final void run() {
        owner.showVideoForm();
    }

}
