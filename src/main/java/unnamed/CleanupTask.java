package unnamed;

final class CleanupTask extends Thread {
    private final FileBrowser owner;

    CleanupTask(FileBrowser fb) {
        owner = fb;
    }

    /**
     * Runs showVideoForm on this thread, not the caller's.
     */
    public final void run() {
        owner.showVideoForm();
    }

}
