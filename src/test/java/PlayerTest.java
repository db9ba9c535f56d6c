import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidletRunner.class)
public class PlayerTest
{
    /**
     * Level 0 played with keys: walk to the pipe, jump into it and hang, move along it over the
     * wall, drop, crouch, look up, fire and throw, with the HUD's ammo bar following. Then level
     * 1's guard shoots the player until the run ends in the retry screen.
     */
    @Test
    public void playerWalksJumpsHangsCrouchesLooksFiresThrowsAndDies()
    {
        Sprite player = Phone.level(0);
        Phone.hold(54, 40);
        assertEquals(6, player.state);
        assertEquals(144, player.posX >> 8);
        Phone.press(50);
        Phone.frame(8);
        assertEquals(33, player.state);
        assertTrue(player.holding);
        Phone.hold(54, 30);
        assertEquals(34, player.state);
        assertEquals(204, player.posX >> 8);
        Phone.press(56);
        Phone.frame(10);
        assertEquals(0, player.state);
        assertEquals(112, player.posY >> 8);
        Phone.press(56);
        assertEquals(43, player.state);
        Phone.hold(49, 6);
        assertEquals(45, player.state);
        assertEquals(0, Sprite.globalTimer);
        // The ammo bar is 2 px a round from (109, 117): the seventh round's pixels go.
        int bar = Phone.pixel(121, 118);
        Phone.press(53);
        assertEquals(51, player.state);
        assertEquals(6, Sprite.ammo);
        assertEquals(1, MainCanvas.stats[1]);
        assertNotEquals(bar, Phone.pixel(121, 118));
        Phone.frame(3);
        Phone.press(48);
        assertEquals(1, Sprite.weaponMode);
        Phone.press(53);
        assertEquals(50, player.state);
        Phone.frame(3);
        assertEquals(2, Sprite.gadgetCount);
        assertEquals(43, player.state);

        // The guard ahead sees the player and hits once every 12 frames: 9 hits end the run.
        player = Phone.level(1);
        Phone.put(130);
        Phone.until(13, 120);
        assertEquals(9, MainCanvas.stats[4]);
        Phone.until(42, 5);
    }

    /**
     * '#' switches god mode only once the cheat code was typed, and then a hit costs no health.
     */
    @Test
    public void godModeNeedsTheCheatCode()
    {
        Sprite player = Phone.level(1);
        Phone.press(35);
        assertFalse(MainCanvas.godMode);
        MainCanvas.cheatsOn = true;
        Phone.frame(1);
        Phone.press(35);
        assertTrue(MainCanvas.godMode);
        assertEquals(19, MainCanvas.godTimer);
        Phone.put(130);
        Phone.frame(30);
        assertEquals(9, player.health);
        assertEquals(2, MainCanvas.stats[4]);
        MainCanvas.cheatsOn = false;
        MainCanvas.godMode = false;
    }

    /**
     * The hard difficulty's rules: the bonus rule (odd levels) leaves the player unarmed, so 5
     * fires nothing; the timed rule (even levels) gives the player's param in tens of seconds.
     */
    @Test
    public void hardModeRules()
    {
        MainCanvas.difficulty = 2;
        Sprite player = Phone.level(1);
        assertFalse(player.armed);
        Phone.press(53);
        assertEquals(7, Sprite.ammo);
        assertEquals(0, MainCanvas.stats[1]);
        Phone.level(0);
        assertTrue(MainCanvas.timedMode);
        assertEquals(300, MainCanvas.targetTime);
        MainCanvas.difficulty = 0;
    }

    /** The shot that empties the clip reloads 7 rounds from a spare one; with none left it stays empty. */
    @Test
    public void emptyClipReloadsFromASpare()
    {
        Phone.level(0);
        Sprite.ammo = 1;
        Phone.press(53);
        assertEquals(7, Sprite.ammo);
        assertEquals(0, Sprite.ammoDigit);
        Phone.frame(3);
        Sprite.ammo = 1;
        Phone.press(53);
        Phone.frame(3);
        Phone.press(53);
        assertEquals(0, Sprite.ammo);
        assertEquals(2, MainCanvas.stats[1]);
    }
}
