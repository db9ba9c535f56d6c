import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point. Creates the main canvas and manages the application lifecycle.
 */
public class SC3 extends MIDlet {
    public static SC3 instance;

    /**
     * Created once with the class, so every startApp call shows this same canvas instance.
     */
    public final static MainCanvas screen = new MainCanvas();

    /**
     * The one game loop thread, null until the first startApp.
     */
    private Thread loop;

    public SC3() {
        instance = this;
    } // konstruktor

    /**
     * Called when the MIDlet is started. Sets the main canvas as the current display screen
     * and begins execution on a separate thread.
     */
    public final void startApp() {
        // startApp runs again on resume after pauseApp, so only the first call shows the canvas
        // and starts the game thread; a resume finds both as they were. Setting the current
        // canvas again would queue a hideNotify for it after its showNotify and leave it paused.
        if (loop == null) {
            Display.getDisplay(this).setCurrent(screen);
            loop = new Thread(screen);
            loop.start();
        }
    }

    /**
     * Called when the MIDlet is paused by the application manager.
     */
    public final void pauseApp() {
        notifyPaused();
    }

    /**
     * Called when the MIDlet is being terminated by the application manager.
     *
     * @param unconditional Flag indicating whether the transition must be done unconditionally
     */
    public final void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

}
