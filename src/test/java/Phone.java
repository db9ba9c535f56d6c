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
        takeDisplay();
    }

    /**
     * Another screen takes the display: the game's hideNotify pauses its loop, and the emulator
     * stops painting the canvas from its own thread (it did so on every soft-key change). Two
     * turns of the event queue let both happen before the next frame.
     */
    static void takeDisplay()
    {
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
    static void settle(Display display)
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

    /**
     * Holds a key (a code keyToMask maps, e.g. 53 for '5', -6 right soft key) for one frame. The
     * game sees the release on the next frame, so pressing the same key again needs one between.
     */
    static void press(int code)
    {
        SC3.screen.keyPressed(code);
        frame(1);
        SC3.screen.keyReleased(code);
    }

    /** Holds a key for n frames, then lets it go. Example: hold(54, 10) walks right 30 px. */
    static void hold(int code, int n)
    {
        SC3.screen.keyPressed(code);
        frame(n);
        SC3.screen.keyReleased(code);
    }

    /** The colour (0xRRGGBB) the last frame left at (x, y). */
    static int pixel(int x, int y)
    {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /**
     * Boots to the main menu if no test did, then loads level n afresh (no checkpoint kept)
     * through the loading state (10) and runs past the opening wipe, which ignores keys.
     */
    static Sprite level(int n)
    {
        if (MainCanvas.spriteDefs == null)
        {
            until(30, 300);
            press(-7);
            until(5, 40);
        }
        if (MainCanvas.player != null)
        {
            MainCanvas.unloadLevel();
        }
        MainCanvas.keepProgress = false;
        MainCanvas.currentLevel = n;
        MainCanvas.gameState = 10;
        MainCanvas.stateFrame = 0;
        until(11, 20);
        frame(8);
        return MainCanvas.player;
    }

    /** Puts the player at pixel x on its floor and runs a frame. */
    static void put(int x)
    {
        MainCanvas.player.posX = x << 8;
        frame(1);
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
