/**
 * Runs GameScreen's initGame off the game thread, so the loading bar animates meanwhile.
 */
public final class LoaderThread extends Thread {
    private GameScreen screen;

    public LoaderThread(GameScreen screen) {
        this.screen = screen;
    }

    public final void run() {
        // Blocks this thread, not the game thread, which keeps drawing the bar.
        this.screen.initGame();
    }
}
