import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drives the booted game by hand: frames, keys and time. Used only from tests that run under
 * MidletRunner, so it lives in the MIDlet's class loader beside the game.
 */
final class Phone
{
    /** The frames' target. Example: screen.getRGB reads what the last frame drew. */
    static final Image screen = Image.createImage(128, 128);
    private static final Graphics graphics = screen.getGraphics();

    static
    {
        // Another screen takes the display: the game's hideNotify pauses its loop, and the
        // emulator stops painting the canvas from its own thread (it did so on every soft-key
        // change). Two turns of the event queue let both happen before the first frame.
        Display display = Display.getDisplay(SC3.instance);
        display.setCurrent(new Form(""));
        settle(display);
        settle(display);
        MainCanvas.paused = true;
        // paint keeps the first Graphics it sees, which was the emulator's.
        MainCanvas.screenGraphics = graphics;
    }

    private Phone()
    {
    }

    /** Waits until the display's event queue has run everything put on it before this call. */
    private static void settle(Display display)
    {
        final boolean[] done = new boolean[1];
        display.callSerially(new Runnable()
        {
            public void run()
            {
                synchronized (done)
                {
                    done[0] = true;
                    done.notifyAll();
                }
            }
        });
        synchronized (done)
        {
            while (!done[0])
            {
                try
                {
                    done.wait();
                }
                catch (InterruptedException e)
                {
                    throw new AssertionError(e);
                }
            }
        }
    }

    /** Runs n frames, each 80 ms of game time later than the one before. */
    static void frame(int n)
    {
        for (int i = 0; i < n; i++)
        {
            MainCanvas.now += 80;
            SC3.screen.paint(graphics);
        }
    }

    /** Holds a key (a code keyToMask maps, e.g. 53 for '5', -6 right soft key) for one frame. */
    static void press(int code)
    {
        SC3.screen.keyPressed(code);
        frame(1);
        SC3.screen.keyReleased(code);
    }

    /** Runs frames until gameState is state and returns how many ran; fails after limit. */
    static int until(int state, int limit)
    {
        for (int i = 0; i <= limit; i++)
        {
            if (MainCanvas.gameState == state)
            {
                return i;
            }
            frame(1);
        }
        throw new AssertionError("state " + state + " not reached in " + limit
            + " frames; at state " + MainCanvas.gameState);
    }
}
