import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidletRunner.class)
public class LoopTest
{
    /** Threads inside the game loop, MainCanvas.run. */
    private static int loops() throws InterruptedException
    {
        // A thread just started needs a moment to reach run.
        Thread.sleep(200);
        int count = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
        {
            for (StackTraceElement call : stack)
            {
                if (call.getClassName().equals("MainCanvas") && call.getMethodName().equals("run"))
                {
                    count++;
                    break;
                }
            }
        }
        return count;
    }

    /**
     * The phone resumes a paused MIDlet by calling startApp again, as MicroEmulator does when
     * its minimised window is restored with the canvas still shown: the one game loop goes on
     * running frames and no second one starts.
     */
    @Test
    public void resumeKeepsOneRunningGameLoop() throws InterruptedException
    {
        Phone.level(0);
        // The frames run by hand put game time ahead of the clock, which the loop would wait for.
        MainCanvas.now = System.currentTimeMillis();
        Display display = Display.getDisplay(SC3.instance);
        display.setCurrent(SC3.screen);
        Phone.settle(display);
        assertEquals(1, loops());
        SC3.instance.pauseApp();
        SC3.instance.startApp();
        Phone.settle(display);
        Phone.settle(display);
        long before = MainCanvas.now;
        assertEquals(1, loops());
        assertTrue(MainCanvas.now != before);
        Phone.takeDisplay();
    }
}
