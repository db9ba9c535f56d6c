import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidletRunner.class)
public class BootTest
{
    /**
     * Boot runs the splash (state 0), the intro (1), the title (26), the notice (27) and the
     * sound question (30), whose left soft key means yes, then loading (2) and the main menu (5).
     */
    @Test
    public void startReachesMainMenu()
    {
        assertEquals(0, MainCanvas.gameState);
        Phone.until(1, 60);
        Phone.until(26, 70);
        Phone.until(27, 40);
        Phone.until(30, 40);
        Phone.frame(3);
        assertEquals(30, MainCanvas.gameState);
        Phone.press(-7);
        assertEquals(2, MainCanvas.gameState);
        assertTrue(MainCanvas.soundReady && MainCanvas.musicOn);
        Phone.until(5, 20);
        // Loading made a player for each of the five tracks, and the about text has the version.
        for (int i = 0; i < 5; i++)
        {
            assertNotNull(MainCanvas.players[i]);
        }
        assertTrue(MainCanvas.strings[33].indexOf("Version 1.0.0^") > 0);
    }
}
