import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidletRunner.class)
public class DrawTest
{
    private static int rgb(Image image, int x, int y)
    {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /**
     * Definitions read from /a.bin draw their frames: the player through its atlas texture (b8's
     * first sub-image, 10x20, drawn from its feet up), the spare clip from its own image (b0,
     * its part at (20, 0) drawn 3 px left of and 4 px above its feet).
     */
    @Test
    public void definitionsDrawThroughTheirTextures()
    {
        Sprite player = Phone.level(0);
        int x = (player.posX >> 8) - MainCanvas.cameraX;
        int y = (player.posY >> 8) - MainCanvas.cameraY;
        assertEquals(rgb(MainCanvas.playerImages[0][0], 5, 10), Phone.pixel(x, y - 10));
        assertEquals(rgb(MainCanvas.cardImages[0], 22, 2), Phone.pixel(96 - 1 - MainCanvas.cameraX, 110 - MainCanvas.cameraY));
    }

    /**
     * A part mapped into an atlas rect keeps its offset in that rect, also past 127. Example: the
     * part at x 200 in the rect that starts at x 64 is read from x 136 of that texture.
     */
    @Test
    public void atlasPartsKeepOffsetsPast127()
    {
        short[][] rects = MainCanvas.animSplit[4];
        MainCanvas.animSplit[4] = new short[][] {{0, 0, 64, 64}, {64, 0, 192, 160}};
        short[] part = {200, 140, 10, 10};
        try
        {
            new SpriteData().remapRects(120, part);
        }
        finally
        {
            MainCanvas.animSplit[4] = rects;
        }
        assertEquals(136, part[0]);
        assertEquals(140, part[1]);
        assertEquals(1, part[3] >> 12 & 15);
    }
}
