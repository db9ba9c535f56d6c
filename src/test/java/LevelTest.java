import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidletRunner.class)
public class LevelTest
{
    /**
     * Every level loads with its map, its player standing on the floor and a way out: an exit
     * zone, or a sequence that ends it (15 the extraction, 18 the ending). Level 7's ending
     * plays, then the credits scroll (state 6).
     */
    @Test
    public void everyLevelLoadsAndTheEpilogueEndsInTheCredits()
    {
        for (int level = 0; level < 8; level++)
        {
            Sprite player = Phone.level(level);
            assertEquals(0, player.state);
            assertTrue(MainCanvas.mapWidth >= 32 && MainCanvas.mapHeight == 16);
            boolean way = false;
            for (int i = 0; i < MainCanvas.spriteCount; i++)
            {
                int o = MainCanvas.entityOffsets[i];
                int state = MainCanvas.entityData[o + 5];
                way |= MainCanvas.entityData[o + 2] == 0 && (state == 0 || state == 15 || state == 18);
            }
            assertTrue("level " + level, way);
        }
        Phone.hold(54, 30);
        Phone.until(22, 40);
        Phone.until(6, 10);
    }

    /** A track that failed to load leaves its player slot empty, and a level still loads. */
    @Test
    public void levelLoadsWithATrackMissing()
    {
        Player track = MainCanvas.players[2];
        MainCanvas.players[2] = null;
        try
        {
            assertEquals(0, Phone.level(1).state);
        }
        finally
        {
            MainCanvas.players[2] = track;
        }
    }
}
