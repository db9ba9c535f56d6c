import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidletRunner.class)
public class ObjectsTest
{
    /**
     * Level 1: the laser stops the player and raises the alert until its terminal is hacked
     * (7 held 32 frames), the guard walks past the player in shadow, the door's terminal opens
     * the door, and the exit gives the score screen, then level 2.
     */
    @Test
    public void laserTerminalsGuardDoorAndExit()
    {
        Sprite player = Phone.level(1);
        Phone.hold(54, 30);
        assertEquals(16, MainCanvas.msgIndex);
        assertTrue((player.posX >> 8) + 5 < 96);
        assertTrue(MainCanvas.alertTimer > 0);
        Phone.put(64);
        Phone.hold(55, 31);
        assertTrue(Sprite.altBar);
        Phone.hold(55, 1);
        assertNull(Sprite.hazard);
        assertFalse(Sprite.altBar);
        Phone.hold(54, 15);
        assertTrue((player.posX >> 8) > 104);

        // In the shadow the guard walks past the player without seeing it.
        MainCanvas.alertTimer = 0;
        Phone.put(164);
        Sprite guard = MainCanvas.sprites[8];
        Phone.frame(30);
        assertTrue(player.hidden);
        assertEquals(0, guard.state);
        assertEquals(0, MainCanvas.alertTimer);

        Phone.put(228);
        Phone.hold(55, 32);
        assertFalse(MainCanvas.lockClosed);
        Phone.hold(54, 45);
        Phone.until(18, 5);
        Phone.frame(13);
        Phone.press(53);
        assertEquals(2, MainCanvas.currentLevel);
        Phone.until(11, 20);
    }

    /**
     * A guard is grabbed only from behind and unalerted, and 5 again knocks it out; from the
     * front it sees the player, so 5 fires, and two shots put it down.
     */
    @Test
    public void guardsAreGrabbedFromBehindAndShotFromTheFront()
    {
        Sprite player = Phone.level(1);
        Phone.put(204);
        Phone.press(53);
        Sprite guard = MainCanvas.sprites[8];
        assertEquals(37, player.state);
        assertEquals(4, guard.state);
        Phone.frame(1);
        Phone.press(53);
        assertEquals(5, guard.state);
        assertEquals(1, MainCanvas.stats[3]);
        assertEquals(1, MainCanvas.doneFlags[8]);

        player = Phone.level(1);
        Phone.put(190);
        guard = MainCanvas.sprites[8];
        Phone.press(53);
        assertEquals(2, guard.state);
        assertTrue(MainCanvas.alertTimer > 0);
        assertEquals(36, player.state);
        Phone.frame(3);
        Phone.press(53);
        assertEquals(5, guard.state);
        assertEquals(1, MainCanvas.stats[2]);
    }

    /**
     * Level 0's spare clip and checkpoint coin are taken on touch; after the run is lost and
     * retried, what was taken before the coin stays taken.
     */
    @Test
    public void checkpointKeepsTakenPickupsForARetry()
    {
        Phone.level(0);
        Phone.put(96);
        assertEquals(2, Sprite.ammoDigit);
        assertEquals(4, MainCanvas.pickupFlash);
        Phone.put(300);
        assertEquals(1, MainCanvas.coinCount);
        assertEquals(1, MainCanvas.checkpointFlags[6]);
        MainCanvas.gameState = 13;
        MainCanvas.stateFrame = -1;
        Phone.until(42, 5);
        Phone.press(-7);
        Phone.until(11, 20);
        Phone.frame(8);
        Phone.put(96);
        assertEquals(1, Sprite.ammoDigit);
    }

    /** Level 4's exit waits for its six collectibles and hints until then. */
    @Test
    public void exitWaitsForTheCollectibles()
    {
        Phone.level(4);
        Phone.put(496);
        assertEquals(11, MainCanvas.gameState);
        assertEquals(24, MainCanvas.msgIndex);
        int[] xs = {60, 180, 240, 300, 360};
        for (int i = 0; i < xs.length; i++)
        {
            Phone.put(xs[i]);
        }
        assertEquals(5, Sprite.collected);
        MainCanvas.player.posY = 88 << 8;
        Phone.put(432);
        assertEquals(6, Sprite.collected);
        MainCanvas.player.posY = 112 << 8;
        Phone.put(496);
        Phone.until(18, 2);
    }

    /** Level 2's sequence starts in its zone, and Skip plays it to its end at once. */
    @Test
    public void sequencePlaysAndSkips()
    {
        Phone.level(2);
        Phone.hold(54, 30);
        assertEquals(20, MainCanvas.gameState);
        Phone.frame(2);
        assertEquals(20, MainCanvas.gameState);
        Phone.press(-6);
        assertEquals(11, MainCanvas.gameState);
        assertEquals(1, MainCanvas.doneFlags[1]);
    }
}
