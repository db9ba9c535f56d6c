import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidletRunner.class)
public class GadgetTest
{
    /** The run-time sprite of the kind, in the slots after the entities, or null. */
    private static Sprite spawned(int kind)
    {
        for (int i = MainCanvas.spriteCount; i < MainCanvas.sprites.length; i++)
        {
            if (MainCanvas.sprites[i] != null && MainCanvas.sprites[i].kind == kind)
            {
                return MainCanvas.sprites[i];
            }
        }
        return null;
    }

    /**
     * Level 2: with the gadget the aim preview draws its green dots; a thrown gadget explodes,
     * shakes the screen and stuns the guard within 32 px of the blast, then both end. The
     * state-12 sequence ends in a supply drop that fills the gadgets when touched.
     */
    @Test
    public void aimThrowExplosionAndSupplyDrop()
    {
        Phone.level(2);
        Phone.press(48);
        Phone.frame(1);
        int dots = 0;
        for (int x = 0; x < 128; x++)
        {
            for (int y = 0; y < 109; y++)
            {
                dots += Phone.pixel(x, y) == 0x00ff00 ? 1 : 0;
            }
        }
        assertTrue(dots > 0);
        Phone.put(280);
        Phone.press(53);
        for (int i = 0; i < 20 && Sprite.overlaySprite == null; i++)
        {
            Phone.frame(1);
        }
        assertNotNull(Sprite.overlaySprite);
        assertTrue(Sprite.shake);
        assertEquals(3, MainCanvas.sprites[5].state);
        assertEquals(2, Sprite.gadgetCount);
        Phone.frame(8);
        assertNull(Sprite.overlaySprite);
        assertFalse(Sprite.shake);

        Phone.level(2);
        Phone.hold(54, 30);
        Phone.until(11, 40);
        Sprite drop = spawned(16);
        assertNotNull(drop);
        Phone.frame(10);
        Phone.put(drop.posX >> 8);
        assertEquals(9, Sprite.gadgetCount);
        assertEquals(3, Sprite.ammoDigit);
    }

    /**
     * Level 5's state-15 sequence ends in the extraction craft. It lands on the floor and waits
     * while the player walks away; walking back into it finishes the level.
     */
    @Test
    public void extractionFinishesLevel5()
    {
        Phone.level(5);
        assertEquals(1, MainCanvas.camMode);
        Phone.put(360);
        assertEquals(20, MainCanvas.gameState);
        Phone.until(11, 40);
        Sprite craft = spawned(18);
        assertNotNull(craft);
        Phone.hold(52, 20);
        Phone.frame(10);
        int landed = craft.posY;
        Phone.frame(10);
        assertEquals(11, MainCanvas.gameState);
        assertEquals(landed, craft.posY);
        assertEquals(landed, MainCanvas.player.posY);
        Phone.hold(54, 40);
        Phone.until(18, 40);
    }
}
