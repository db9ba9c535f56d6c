import static org.junit.Assert.assertEquals;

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
     * its minimised window is restored: the one game loop goes on and no second one starts.
     */
    @Test
    public void resumeKeepsOneGameLoop() throws InterruptedException
    {
        assertEquals(1, loops());
        SC3.instance.pauseApp();
        SC3.instance.startApp();
        assertEquals(1, loops());
        Phone.takeDisplay();
    }
}
