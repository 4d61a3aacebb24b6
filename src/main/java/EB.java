import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. startApp creates the GameScreen once and starts its thread; a later startApp, after
 * pauseApp, restarts the loop and clock. destroyApp sets stopping, so the thread's run ends, stops
 * the music and calls notifyDestroyed.
 */
public final class EB extends MIDlet {
    public Display display;
    private GameScreen screen;

    public final void startApp() {
        // Only the first start builds the screen and starts its thread; a start after pauseApp
        // resumes through showNotify and never starts a second loop.
        if (this.screen == null) {
            this.display = Display.getDisplay(this);
            this.screen = new GameScreen(this);
            this.display.setCurrent(this.screen);
            new Thread(this.screen).start();
        } else {
            this.screen.showNotify();
        }
    }

    public final void pauseApp() {
        this.screen.hideNotify();
    }

    public final void destroyApp(boolean unconditional) {
        // Only sets the flag; the game thread finishes its run and ends the MIDlet itself.
        this.screen.stopping = true;
    }
}
