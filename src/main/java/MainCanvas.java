/*
 * Runs a fixed 128x128 game on a MIDP Canvas, with nearly all of its state held in static fields.
 * The run loop samples now, forces a synchronous repaint about every 80 ms, and pads each frame to
 * that length. On each frame, paint first turns raw key masks into pressed, released and
 * double-tap edges, then updateState both advances and draws the current gameState, while
 * stateFrame counts the frames spent in that state. Packed resources are read through openStream,
 * entrySize and closeStream, which share the dirBytes offset table; packed images are rebuilt as
 * PNG bytes in pngBuf before Image.createImage decodes them. A level loads over several frames of
 * state 10, the map is drawn through a wrapping tile buffer, and best scores persist in a
 * RecordStore.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Only one instance is expected to paint. paint stores the first Graphics it receives in the
 * static screenGraphics, and every static drawing method draws through that field. Soft key
 * commands are added to and removed from SC3.screen.
 */
public final class MainCanvas extends Canvas implements Runnable, CommandListener
{

    /**
     * Depends on screenGraphics, which stays null until the first paint call, so a call before
     * then throws a NullPointerException. MIDP setColor ignores the top byte of the value, so
     * 0xff000000 paints black.
     */
    public static final void clearScreen()
    {
        screenGraphics.setClip(0, 0, 128, 128);
        screenGraphics.setColor(0xff000000);
        screenGraphics.fillRect(0, 0, 128, 128);
    }

    /**
     * Registers itself as the CommandListener so the soft key Commands created by setSoftKeys
     * reach commandAction. fontHeight is the line step in drawWrappedText and also sets the page
     * size of the scrolling text in state 6, so the font must be chosen before any text is drawn.
     */
    public MainCanvas()
    {
        Sprite.globalTimer = 0;
        setCommandListener(this);
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontHeight = smallFont.getHeight();
        textColor = colors[0];
    }

    /**
     * Takes the first inactive entry of the 30-sprite pool that loadLevel builds, resets it and
     * returns it. It returns null when all 30 are active. spritePool must exist before the first
     * call.
     */
    public static final Sprite acquireSprite()
    {
        for (int i = 0; i < 30; i++)
        {
            if (!spritePool[i].active)
            {
                spritePool[i].reset();
                return spritePool[i];
            }
        }
        return null;
    }

    /**
     * Same scan as acquireSprite, but it also tags the sprite with the entity slot it is created
     * for.
     */
    public static final Sprite acquireSpriteFor(int index)
    {
        for (int i = 0; i < 30; i++)
        {
            if (!spritePool[i].active)
            {
                spritePool[i].reset();
                // The index is stored as a byte, so it must fit in -128..127.
                spritePool[i].index = (byte)index;
                return spritePool[i];
            }
        }
        return null;
    }

    /**
     * The Graphics from the first call is kept and used for all later drawing. stateFrame is
     * incremented after updateState, so a state that sets stateFrame to -1 sees 0 on its next
     * frame; many states rely on this to run their first-frame work exactly once.
     */
    protected final void paint(Graphics graphics)
    {
        if (screenGraphics == null)
        {
            screenGraphics = graphics;
        }
        updateInput();
        updateState();
        screenGraphics.setColor(0);
        screenGraphics.setClip(0, 0, 128, 128);
        screenGraphics.fillRect(0, 0, 0, 128);
        screenGraphics.fillRect(128, 0, 128, 128);
        stateFrame++;
    }

    /**
     * Owns the frame clock. now is sampled once per frame so every timer read in that frame
     * agrees, and repaint plus serviceRepaints makes paint finish before the wait begins. The
     * yield loop then pads the frame to 80 ms from the sample: for example, if painting takes 30
     * ms, it yields for about 50 ms more. While paused it only yields, leaving now and all timers
     * untouched.
     */
    public final void run()
    {
        while (running)
        {
            if (paused)
            {
                Thread.yield();
                continue;
            }
            now = System.currentTimeMillis();
            repaint();
            serviceRepaints();
            // hold roughly 80 ms per frame
            do
            {
                Thread.yield();
            } while (System.currentTimeMillis() < now + 80L);
        }
        // Reached once running is cleared, which in this class happens only when question 37 is
        // answered yes.
        SC3.instance.destroyApp(true);
    }

    /**
     * Up or left moves the selection back, down or right forward. The selection wraps within
     * 0..count-1. Example: count 7 with selection 0 going up gives 6.
     */
    private static final void moveMenuCursor(int count)
    {
        // step records the direction of the move, so the skip below continues the same way. It
        // stays -1 when nothing is pressed.
        int step = -1;
        if (isPressed(UP_KEY | LEFT_KEY))
        {
            menuSel--;
        }
        else
        if (isPressed(DOWN_KEY | RIGHT_KEY))
        {
            menuSel++;
            step = 1;
        }
        // In the main menu with no level unlocked, entry 1 (the one that opens state 17) is passed
        // over. Example: from selection 0, down gives 1 and then 2; from selection 2, up gives 1
        // and then 0.
        if (gameState == 5 && levelsUnlocked == 0 && menuSel == 1)
        {
            menuSel += step;
        }
        // Adding count before taking the remainder keeps the result non-negative, because Java's %
        // keeps the sign of a negative dividend.
        menuSel += count;
        menuSel %= count;
    }

    /**
     * prevState is the state a no answer returns to. The question text is strings[questionIndex].
     */
    private static final void askYesNo(int i)
    {
        questionIndex = i;
        prevState = gameState;
        gameState = 30;
        stateLinger = 2;
    }

    /**
     * A single switch on gameState does both the logic and the drawing for the current frame. A
     * case moves to another state by assigning gameState, usually with stateFrame = -1 so the new
     * state starts at frame 0, and redraw = true so it repaints its static parts. oldState lets
     * the code after the switch tell whether the state changed this frame.
     */
    private static final void updateState()
    {
        int oldState = gameState;
        switch (gameState)
        {

        case 0:
            // drawProgress returns true once its progress argument reaches 52, or straight away
            // when any key is pressed.
            if (drawProgress(stateFrame))
            {
                redraw = true;
                gameState = 1;
                // stateTimer drives drawProgressBar. It starts at 10 here and gains 30 on each of
                // frames 0 to 2, reaching 40, 70 and then 100, so the bar is full on the last
                // loading frame.
                stateTimer = 10;
                stateFrame = -1;
            }
            break;

        case 1:
            if (stateFrame < 3)
            {
                stateTimer += 30;
                if (redraw)
                {
                    clearScreen();
                    drawProgress(52);
                    redraw = false;
                }
                drawProgressBar();
                // strings may not be loaded yet on frame 0, and strings[108] is needed for the
                // label below.
                if (strings == null)
                {
                    loadStrings();
                }
                screenGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
                screenGraphics.drawString(strings[108], 64, 78, Graphics.TOP | Graphics.HCENTER);
                // Frame 0 only paints the loading screen, so it is visible before the slower loads
                // of frames 1 and 2 run.
                if (stateFrame == 0)
                {
                    break;
                }
            }

            if (stateFrame == 1)
            {
                // The glyph strip is loaded in 3 palette variants. drawMenu and drawMenuItem
                // switch glyphImage between entries 0 and 2 so accent glyphs match the text
                // colour.
                glyphImages = loadImages(false, 20, 3, false);
                glyphImage = glyphImages[0];
                if (strings == null)
                {
                    loadStrings();
                }
                loadAnimSplit();
                break;
            }

            if (stateFrame == 2)
            {
                titleImage = loadImages(false, 19, 1, false)[0];
                redraw = true;
                break;
            }

            // From frame 3 on, redraw stays set, so this block repaints every frame. strings[0]
            // shows for frames 3 to 29 and strings[1] for frames 30 to 59, after which state 26
            // takes over.
            if (redraw)
            {
                clearScreen();
                drawText(strings[stateFrame / 30], 20, 20, 88, 2);
            }
            if (stateFrame >= 59)
            {
                gameState = 26;
                stateFrame = -1;
                redraw = true;
            }
            break;

        // Start-up loading, one resource per frame so the progress bar can advance between steps.
        // System.gc is requested before and after each step.
        case 2:
            if (redraw)
            {
                redraw = false;
                clearScreen();
                drawProgress(52);
            }
            System.gc();
            if (stateFrame == 0)
            {
                stateTimer = 0;
            }
            if (stateFrame == 1)
            {
                // createMapBuffer runs before any menu, because drawMenu renders its entries into
                // mapBuffer. loadSpriteDefs also allocates spriteCountPrefix, which loadLevel
                // needs.
                createMapBuffer();
                loadSpriteDefs();
                stateTimer = 15;
            }
            if (stateFrame == 2)
            {
                // Saved progress is read here, before the main menu decides whether to skip the
                // level select entry and whether a new game needs confirmation.
                loadRecords();
                stateTimer = 20;
                Sprite.globalTimer = 0;
            }
            if (stateFrame == 3)
            {
                baseImage = loadImages(false, 14, 1, false)[0];
                stateTimer += 3;
            }
            if (stateFrame == 4)
            {
                gadgetImages = loadImageSets("/b1.bin", 4, 1, true);
                stateTimer += 3;
            }
            if (stateFrame == 5)
            {
                cardImages = loadImages(false, 0, 1, true);
                stateTimer += 3;
            }
            if (stateFrame == 6)
            {
                panelImages = loadImages(false, 6, 1, true);
                stateTimer += 3;
            }
            if (stateFrame == 7)
            {
                hudSheet = loadImages(false, 1, 1, false)[0];
                stateTimer += 3;
            }
            if (stateFrame == 8)
            {
                bgImage = loadImages(false, 3, 1, false)[0];
                stateTimer += 3;
            }
            if (stateFrame == 9)
            {
                stateTimer += 3;
            }
            if (stateFrame == 10)
            {
                loadingSets = true;
                // Only slots 0 and 1 (palette variant 0, plain and mirrored) are loaded here.
                // loadLevelImages fills slots 2 and 3 for levels 3 and 4, and unloadLevel clears
                // them again.
                Image aimage[][] = loadImageSets("/b1.bin", 8, 1, true);
                playerImages = new Image[4][];
                playerImages[0] = aimage[0];
                playerImages[1] = aimage[1];
                stateTimer += 15;
            }
            if (stateFrame == 11)
            {
                Image aimage[][] = loadImageSets("/b1.bin", 9, 1, true);
                guardImages = new Image[4][];
                guardImages[0] = aimage[0];
                guardImages[1] = aimage[1];
                stateTimer += 15;
                loadingSets = false;
            }
            Sprite.globalTimer++;
            if (stateFrame == 12)
            {
                // loadSounds must run before the menu calls playMusic; otherwise players stays
                // null and playMusic returns without playing.
                loadSounds();
            }
            if (stateFrame == 13)
            {
                // On frame 13 the main menu takes over. stateTimer 100 keeps the bar full for this
                // last loading frame.
                gameState = 5;
                stateLinger = 2;
                stateFrame = -1;
                redraw = true;
                loadMenuBackground();
                stateTimer = 100;
            }
            drawText(strings[108], 39, 83, 128, 1);
            drawProgressBar();
            System.gc();
            break;

        case 5:
            // drawMenu resets stateFrame to 0 whenever the main menu is redrawn, so the menu track
            // restarts two frames after each redraw. playMusic first stops whatever was playing.
            if (stateFrame == 2)
            {
                playMusic(0);
            }
            drawMenu(100, 7, 44, 70);
            // typing the key sequence unlocks the cheats
            if (isPressed(cheatKeys[cheatIndex]))
            {
                // A wrong key restarts the sequence. Once complete, nothing here clears
                // cheatsOn.
                if (++cheatIndex >= 4)
                {
                    // cheatIndex counts the keys matched so far. The fourth match turns cheats on
                    // and restarts the count.
                    cheatIndex = 0;
                    cheatsOn = true;
                }
            } else
            if (anyPressed())
            {
                // Any other key restarts the sequence from its first key. A frame with no new
                // press leaves the count alone.
                cheatIndex = 0;
            }
            // godMode is recomputed on every main menu frame, so it follows cheatsOn from here on.
            godMode = cheatsOn;
            // FIRE or the left soft key selects. The select branch breaks out before
            // moveMenuCursor, so the cursor cannot also move on a select frame.
            if (isPressed(FIRE_KEY | LEFT_SOFTKEY))
            {
                redraw = true;
                switch (menuSel)
                {

                case 0:
                    // With saved progress, a new game first asks question 104. Only a yes there
                    // reaches state 21, which resets levelsUnlocked.
                    if (levelsUnlocked > 0)
                    {
                        askYesNo(104);
                        break;
                    }
                    gameState = 21;
                    keepProgress = false;
                    break;

                case 1:
                    gameState = 17;
                    break;

                case 2:
                    prevState = gameState;
                    gameState = 8;
                    stateLinger = 2;
                    menuSel = 0;
                    break;

                case 3:
                    gameState = 23;
                    stateLinger = 2;
                    stateFrame = -1;
                    break;

                case 4:
                    prevState = gameState;
                    gameState = 15;
                    stateLinger = 2;
                    break;

                case 5:
                    // State 6 reuses pickupFlash as the top of the scrolling window (10 pixels),
                    // alertTimer as the scroll offset and stateTimer as its frame counter.
                    gameState = 6;
                    stateLinger = 2;
                    redraw = true;
                    pickupFlash = 10;
                    alertTimer = 0;
                    stateTimer = 0;
                    break;

                case 6:
                    askYesNo(37);
                    break;

                default:
                    break;
                }
                break;
            }
            // menuSelSaved lets drawMenu restore the main menu position after other screens have
            // reset menuSel.
            moveMenuCursor(7);
            menuSelSaved = menuSel;
            break;

        // Scrolling text page. Every 40 frames, or on FIRE or DOWN, the text moves up by 14 lines.
        // hitFlash receives the y of the last drawn line from the high half of drawText's result;
        // once that line has scrolled above the window top, the page closes. Example: with a
        // fontHeight of 10, each step moves the text 140 pixels.
        case 6:
            if (!redraw)
            {
                // The counter only runs on frames without a repaint, so the 40-frame wait starts
                // after the page has been drawn.
                stateTimer++;
            }
            if (stateTimer >= 40 || isPressed(FIRE_KEY | DOWN_KEY))
            {
                alertTimer += 14 * fontHeight;
                redraw = true;
                stateTimer = 0;
            }
            if (redraw)
            {
                redraw = false;
                clearScreen();
                if (overlayImage != null)
                {
                    screenGraphics.drawImage(overlayImage, 2, 16, 20);
                }
                // The clip confines the text to a window 14 lines tall starting at y =
                // pickupFlash, so lines scrolled above or below it are not shown.
                screenGraphics.setClip(0, pickupFlash, 128, 14 * fontHeight);
                hitFlash = drawText(strings[33], 0, pickupFlash - alertTimer, 128, 2) >> 16;
            }
            if (isPressed(RIGHT_SOFTKEY) || hitFlash < pickupFlash)
            {
                gameState = 5;
                stateLinger = 2;
                redraw = true;
                overlayImage = null;
            }
            break;

        // Options menu: entry 0 toggles music and entry 1 toggles hints. drawMenuItem appends the
        // on or off string to each label.
        case 8:
            drawMenu(30, 2, 52, 128);
            if (isPressed(FIRE_KEY | LEFT_SOFTKEY))
            {
                redraw = true;
                if (menuSel == 0)
                {
                    musicOn = !musicOn;
                    // Either change stops the current track, so turning music off silences it at
                    // once. With no level loaded, turning music on starts the menu track at once.
                    stopMusic(musicIndex, true);
                    if (musicOn && player == null)
                    {
                        playMusic(0);
                    }
                } else
                if (menuSel == 1)
                {
                    hintsOn = !hintsOn;
                }
                break;
            }
            if (isPressed(RIGHT_SOFTKEY))
            {
                // player is null outside a level, so back returns to the main menu there and to
                // the pause menu otherwise. Settings are saved on the way out.
                gameState = player == null ? 5 : 12;
                stateLinger = 2;
                redraw = true;
                saveRecords();
                break;
            }
            moveMenuCursor(2);
            break;

        case 10:
            // All tracks are stopped before updateLoading runs, so the level track that initLevel
            // starts on frame 7 is not cut off in the same frame.
            stopAllSounds();
            updateLoading();
            break;

        // Gameplay. In timed mode, the countdown started by raiseAlert ends the level. The
        // short-circuit decrements it only while it is positive, and the frame it goes from 1 to 0
        // switches to state 13. Example: an alert sets 20, so failure comes 20 frames later, about
        // 1.6 s at 80 ms per frame.
        case 11:
            if (timedMode && countdown > 0 && countdown-- == 1)
            {
                gameState = 13;
                stateFrame = -1;
                break;
            }
            if (levelDone)
            {
                levelDone = false;
                stateFrame = -1;
                gameState = 14;
            } else
            {
                drawWorld();
                // On frame 0 the time since lastTickTime is added to gameTime, so the HUD clock
                // (now - gameTime) does not count that gap.
                if (stateFrame == 0)
                {
                    gameTime += now - lastTickTime;
                }
                drawWipe(true);
            }
            // Pausing is ignored on frames 0 and 1. returnState and savedFrame let the pause menu
            // resume here, and lastTickTime marks when the pause began.
            if (stateFrame > 1 && isPressed(LEFT_SOFTKEY))
            {
                returnState = gameState;
                savedFrame = stateFrame;
                gameState = 12;
                stateLinger = 2;
                redraw = true;
                lastTickTime = now;
            }
            // With cheats on, a double tap of the key mapped to 0x2000 finishes the level.
            if (cheatsOn && wasTapped(0x2000))
            {
                stateFrame = -1;
                gameState = 14;
                stateLinger = 2;
            }
            drawGodMode();
            // Totals are folded in only when statsDirty is set or the level has just ended. Each
            // counter i in 0..7 is added into slot i + 8 and cleared. Slot 15 is then overwritten
            // with health and slot 8 with the seconds shown on the clock, which are the values
            // drawScore weighs.
            if (!statsDirty && gameState != 14)
            {
                break;
            }
            for (int i = 0; i < 8; i++)
            {
                stats[i + 8] += stats[i];
                stats[i] = 0;
            }
            stats[15] = player.health;
            stats[8] = secondsShown;
            statsDirty = false;
            break;

        case 12: // pause menu
            // Pause menu with six entries. The right soft key selects entry 0 and fakes a FIRE
            // press, so the resume branch below runs in the same frame.
            drawMenu(30, 6, 85, 128);
            if (difficulty == 2)
            {
                screenGraphics.setClip(0, 0, 128, 128);
                drawText(strings[101 + variant], 0, 100, 128, 2);
            }
            if (isPressed(RIGHT_SOFTKEY))
            {
                menuSel = 0;
                pressedMask = FIRE_KEY;
            }
            if (isPressed(FIRE_KEY | LEFT_SOFTKEY))
            {
                redraw = true;
                if (menuSel == 0)
                {
                    // stateFrame is set one below the saved value because paint increments it
                    // after this call. hudFlags 175 makes drawHud repaint every part and the
                    // clock, since the menu has drawn over the HUD.
                    stateFrame = savedFrame - 1;
                    gameState = returnState;
                    stateLinger = 2;
                    hudFlags = 175;
                    if (returnState == 11)
                    {
                        if (stateFrame < 0)
                        {
                            gameTime += lastTickTime - gameTime;
                        } else
                        {
                            // Adds the time spent paused to gameTime so the clock skips it.
                            gameTime += now - lastTickTime;
                        }
                    }
                } else
                if (menuSel == 1)
                {
                    prevState = gameState;
                    gameState = 8;
                    stateLinger = 2;
                    menuSel = 0;
                } else
                if (menuSel == 2)
                {
                    prevState = gameState;
                    gameState = 15;
                    stateLinger = 2;
                } else
                if (menuSel == 3)
                {
                    // Entries 3 to 5 ask questions 105, 106 and 37. A yes in state 30 leads to
                    // state 41 (reload this level), state 40 (back to the main menu) or the end of
                    // the run loop.
                    prevState = gameState;
                    askYesNo(105);
                } else
                if (menuSel == 4)
                {
                    askYesNo(106);
                } else
                if (menuSel == 5)
                {
                    askYesNo(37);
                }
                break;
            }
            moveMenuCursor(6);
            break;

        // Failed level. Frame 0 shows the waiting text. On the next frame the level's sprites and
        // data are released while gameState is still 13, which tells unloadLevel to keep the level
        // images for a retry; the retry question of state 42 follows.
        case 13:
            if (stateFrame == 0)
            {
                clearScreen();
                drawText(strings[108], 0, 95, 128, 2);
                break;
            }
            lastTickTime = now;
            stateTimer = 0;
            unloadLevel();
            System.gc();
            Thread.yield();
            gameState = 42;
            break;

        case 14:
            // Level finished. unloadLevel runs with gameState 14 and so frees the level images
            // too. levelsUnlocked only grows, so replaying an earlier level does not lower it.
            // Because currentLevel is incremented here, drawScore in state 18 reads the best score
            // at currentLevel - 1.
            unloadLevel();
            currentLevel++;
            if (levelsUnlocked < currentLevel)
            {
                levelsUnlocked = currentLevel;
            }
            gameState = 18;
            stateFrame = -1;
            menuSel++;
            break;

        // Three help pages, cycled with UP and DOWN. Page 2 shows the labelled HUD from
        // drawHudHelp; the other pages show framed text.
        case 15:
            if (redraw)
            {
                clearScreen();
                redraw = false;
                if (helpPage == 2)
                {
                    drawHudHelp();
                }
                if (helpPage == 2)
                {
                    drawHudHelp();
                } else
                {
                    screenGraphics.setColor(-15196136);
                    screenGraphics.fillRect(9, 15, 110, 98);
                    screenGraphics.setClip(0, 0, 128, 128);
                    screenGraphics.setColor(-14071495);
                    screenGraphics.drawLine(0, 15, 128, 15);
                    screenGraphics.drawLine(0, 113, 128, 113);
                    screenGraphics.drawLine(9, 0, 9, 128);
                    screenGraphics.drawLine(119, 0, 119, 128);
                    drawText(strings[34], 0, 5, 128, 2);
                    if (helpPage == 0)
                    {
                        drawText(strings[35], 12, 25, 108, 1);
                    } else
                    if (helpPage == 1)
                    {
                        drawText(strings[36], 12, 25, 108, 1);
                    }
                }
            }
            if (isPressed(DOWN_KEY))
            {
                redraw = true;
                if (helpPage < 2)
                {
                    helpPage++;
                } else
                {
                    helpPage = 0;
                }
                redraw = true;
            }
            if (isPressed(UP_KEY))
            {
                redraw = true;
                if (helpPage > 0)
                {
                    helpPage--;
                } else
                {
                    helpPage = 2;
                }
                redraw = true;
            }
            // Two green triangles are drawn every frame, each made of four rows 7, 5, 3 and 1
            // pixels wide. The bottom one points down and the top one points up.
            screenGraphics.setColor(0, 255, 0);
            for (int j = 0; j <= 3; j++)
            {
                screenGraphics.drawLine(60 + j, 108 + j, 66 - j, 108 + j);
                screenGraphics.drawLine(60 + j, 20 - j, 66 - j, 20 - j);
            }
            if (isPressed(RIGHT_SOFTKEY))
            {
                helpPage = 0;
                gameState = prevState;
                stateLinger = 2;
                redraw = true;
            }
            break;

        // Level select lists the unlocked levels plus the next one, up to 7 entries. Example:
        // levelsUnlocked 2 gives three entries, levels 0 to 2; at 7 no extra entry is added.
        case 17: // level select
            keepProgress = false;
            drawMenu(30, levelsUnlocked + (levelsUnlocked < 7 ? 1 : 0), 55, 128);
            if (isPressed(RIGHT_SOFTKEY))
            {
                gameState = 5;
                stateLinger = 2;
                redraw = true;
                break;
            }
            if (isPressed(FIRE_KEY | LEFT_SOFTKEY))
            {
                gameState = 10;
                redraw = true;
                currentLevel = menuSel;
                stateFrame = -1;
                clearScreen();
                break;
            }
            // With cheats on, the key mapped to 0x2000 unlocks all 7 entries at once.
            if (cheatsOn && isPressed(0x2000))
            {
                levelsUnlocked = 7;
                redraw = true;
            }
            moveMenuCursor(levelsUnlocked + (levelsUnlocked < 7 ? 1 : 0));
            break;

        // Score screen. Frames 0 to 7 close the wipe, then drawScore reveals one row per frame
        // from frame 8. Records are saved on frame 12, after drawScore has already updated
        // bestScores. A key after frame 12 goes to level select with the new currentLevel chosen
        // and a faked FIRE press, and the recursive updateState call starts that level in the same
        // frame. redraw is cleared so drawMenu does not reset menuSel.
        case 18:
            if (stateFrame == 12)
            {
                saveRecords();
            }
            if (drawWipe(false))
            {
                break;
            }
            drawScore();
            if (anyPressed() && stateFrame > 12)
            {
                gameState = 17;
                stateLinger = 2;
                menuSel = currentLevel;
                redraw = false;
                pressedMask = FIRE_KEY;
                updateState();
            }
            break;

        // Sequence playback. The right soft key sets sequenceActive, and the loop then keeps
        // calling playSequence within this frame until the sequence end clears the flag, which
        // skips the rest of the sequence. While the flag is clear, playSequence runs once per
        // frame.
        case 20:
            if (isPressed(RIGHT_SOFTKEY))
            {
                sequenceActive = true;
            }
            do
            {
                playSequence();
            } while (sequenceActive);
            break;

        case 21:
            // Difficulty select with three entries. Choosing one starts a fresh game at level 0
            // and resets levelsUnlocked.
            drawMenu(30, 3, 56, 128);
            if (isPressed(RIGHT_SOFTKEY))
            {
                gameState = 5;
                stateLinger = 2;
                redraw = true;
                break;
            }
            if (isPressed(FIRE_KEY | LEFT_SOFTKEY))
            {
                difficulty = menuSel;
                currentLevel = 0;
                stateFrame = -1;
                gameState = 10;
                stateLinger = 2;
                redraw = true;
                levelsUnlocked = 0;
                break;
            }
            moveMenuCursor(3);
            break;

        // Entered when a sequence of a state-18 sprite ends. The level is released on the first
        // frame, after which player is null. Frame 3 loads the picture from file 17 into
        // overlayImage, and frame 6 opens the scrolling text of state 6 over it, with track 0
        // playing.
        case 22:
            if (player != null)
            {
                unloadLevel();
                System.gc();
                Thread.yield();
            }
            if (stateFrame == 3)
            {
                overlayImage = loadImages(false, 17, 1, false)[0];
            }
            if (stateFrame == 6)
            {
                gameState = 6;
                stateLinger = 2;
                redraw = true;
                pickupFlash = 10;
                alertTimer = 0;
                stateTimer = 0;
                playMusic(0);
            }
            break;

        case 23:
            drawResults();
            if (isPressed(RIGHT_SOFTKEY))
            {
                gameState = 5;
                stateLinger = 2;
                redraw = true;
            }
            break;

        // The title image stays centred for about 30 frames. It is then dropped, because
        // titleImage is reused for the menu picture from file 18.
        case 26:
            if (redraw)
            {
                redraw = false;
                clearScreen();
                screenGraphics.drawImage(titleImage, (128 - titleImage.getWidth()) / 2,
                                             (128 - titleImage.getHeight()) / 2, 20);
            }
            if (stateFrame > 30)
            {
                gameState = 27;
                titleImage = null;
                stateFrame = -1;
                redraw = true;
            }
            break;

        // strings[2] shows for about 30 frames, then question 3 is asked. Its answer sets
        // soundReady and musicOn before loading continues in state 2.
        case 27:
            if (redraw)
            {
                redraw = false;
                clearScreen();
                drawText(strings[2], 20, 15, 88, 2);
            }
            if (stateFrame > 30)
            {
                askYesNo(3);
            }
            break;

        // Yes/no question screen, redrawn every frame: the left soft key answers yes and the right
        // answers no. Question 3 proceeds either way; every other question returns to prevState on
        // no.
        case 30:
            clearScreen();
            drawText(strings[questionIndex], 12, 42, 102, 2);
            if (!isPressed(LEFT_SOFTKEY | RIGHT_SOFTKEY))
            {
                break;
            }
            boolean yes = isPressed(LEFT_SOFTKEY);
            if (questionIndex == 3)
            {
                clearScreen();
                gameState = 2;
                redraw = true;
                stateFrame = -1;
                soundReady = yes;
                musicOn = soundReady;
                break;
            }
            if (!yes)
            {
                gameState = prevState;
                stateLinger = 2;
                redraw = true;
                break;
            }
            if (questionIndex == 104)
            {
                gameState = 21;
                keepProgress = false;
                break;
            }
            if (questionIndex == 105)
            {
                gameState = 41;
                stateFrame = -1;
                break;
            }
            if (questionIndex == 106)
            {
                gameState = 40;
                stateFrame = -1;
                break;
            }
            if (questionIndex == 37)
            {
                running = false;
            }
            break;

        // Quit to the main menu. Frame 0 paints the waiting text so it is visible while the next
        // frame unloads the level.
        case 40:
            if (stateFrame == 0)
            {
                clearScreen();
                drawText(strings[108], 0, 95, 128, 2);
                break;
            }
            unloadLevel();
            gameState = 5;
            stateLinger = 2;
            break;

        // Restart. After unloading, state 10 reloads the same level, and keepProgress false makes
        // loading clear coins, checkpointFlags and doneFlags.
        case 41:
            if (stateFrame == 0)
            {
                clearScreen();
                drawText(strings[108], 0, 95, 128, 2);
                break;
            }
            unloadLevel();
            gameState = 10;
            keepProgress = false;
            redraw = true;
            stateFrame = -1;
            stateLinger = 2;
            break;

        // Retry question after a failed level. Yes reloads the level with isRetry set, so loading
        // keeps the clock and the running totals, and stats[14] counts the retry; checkpoints
        // survive only if coins were collected. No frees the kept level images and returns to the
        // main menu.
        case 42:
            clearScreen();
            drawText(strings[67], 0, 30, 128, 2);
            if (isPressed(LEFT_SOFTKEY))
            {
                keepProgress = coinCount > 0;
                stateFrame = -1;
                stats[14]++;
                isRetry = true;
                screenGraphics.setClip(0, 0, 128, 109);
                gameState = 10;
                redraw = false;
                break;
            }
            if (isPressed(RIGHT_SOFTKEY))
            {
                stateLinger = 2;
                unloadLevel();
                gameState = 5;
                stateFrame = -1;
                redraw = true;
                keepProgress = false;
            }
            break;

        default:
            break;
        }
        // Soft key labels are refreshed only while the state is unchanged. The listed states
        // refresh them every frame. Other states count stateLinger down and refresh once it
        // reaches 0. Example: a transition sets stateLinger to 2, the first unchanged frame makes
        // it 1, and the second makes it 0 and refreshes.
        if (oldState == gameState)
        {
            if (gameState == 18 || gameState == 21 || gameState == 2 || gameState == 13 || gameState == 42 || gameState == 20 || gameState == 19 || gameState == 17 || gameState == 40 || gameState == 41)
            {
                updateSoftKeys();
                return;
            }
            if (stateLinger > 0 && --stateLinger == 0)
            {
                updateSoftKeys();
            }
        }
    }

    /**
     * The focus point is the sequence target when targetX is set (adding 64 moves it to the middle
     * of a 128-wide view). Otherwise it is camSprite's hot spot: its position shifted right by 8
     * plus offsets[4] and offsets[5].
     */
    public static final void updateCamera(boolean snap)
    {
        // At this exact Sprite.globalTimer value the camera is left where it is.
        if (Sprite.globalTimer == -48879)
        {
            return;
        }
        int i = targetX + 64;
        int l = targetY + 64;
        if (targetX == -1)
        {
            i = (camSprite.posX >> 8) + camSprite.offsets[4];
            l = (camSprite.posY >> 8) + camSprite.offsets[5];
        }
        // Snapping aligns the view to the room grid, 128 pixels across and 109 down, and forces a
        // full map redraw. Example: a focus at (300, 250) gives camera (256, 218).
        if (snap)
        {
            cameraX = i - i % 128;
            cameraY = l - l % 109;
            dirty = true;
            return;
        }
        int i1 = 0;
        int j1 = 0;
        int j2;
        int k2;
        // Room mode keeps the camera inside the 128x128 room that holds the focus. Horizontally
        // the only allowed position is the room's left edge. Vertically the camera may move 19
        // pixels, the 128-pixel room less the 109-pixel view. Crossing into another room sets
        // dirty. Outside room mode the limits are the whole map, whose size is counted in 8-pixel
        // tiles.
        if ((targetX < 0 || freeCam) && camMode != 1)
        {
            if (cameraX / 128 != i / 128 || cameraY / 128 != l / 128)
            {
                dirty = true;
            }
            i1 = i - i % 128;
            j1 = l - l % 128;
            j2 = (i1 + 128) - 128;
            k2 = (j1 + 128) - 109;
        } else
        {
            j2 = mapWidth * 8 - 128;
            k2 = mapHeight * 8 - 109;
        }
        // These are the focus offsets from the view centre, which sits 64 pixels right of and 54
        // pixels below the camera corner. k3 is the bottom edge of the camera's current 128-pixel
        // room.
        int i3 = i - (cameraX + 64);
        int j3 = l - (cameraY + 54);
        int k3 = cameraY - cameraY % 128 + 128;
        if (camSprite == player && gameState != 20)
        {
            if (player.state >= 43 && j3 < k3 - 13)
            {
                j3 += 12;
            }
            if (player.state == 3
                    || player.state == 4
                    || player.state == 45
                    || player.state == 46)
            {
                // In these player states the vertical focus ramps with Sprite.globalTimer: (t -
                // 90) * 24 / 90 gives -24 at t = 0, -12 at t = 45 and 0 at t = 90.
                j3 += ((Sprite.globalTimer - 90) * 24) / 90;
            }
        }
        if (player.state != 11)
        {
            cameraX += cameraStep(i3, camSprite.velX >> 8);
        }
        // Vertical following is skipped for the player in states 11 to 13, in state 17, and in
        // state 34 while holding, unless gameState is 20 and freeCam is off. Any other focus
        // sprite is always followed.
        if (camSprite != player
                || gameState == 20 && !freeCam
                || (player.state < 11 || player.state > 13)
                && player.state != 17
                && (player.state != 34 || !player.holding))
        {
            cameraY += cameraStep(j3, camSprite.velY >> 8);
        }
        if (cameraX < i1)
        {
            cameraX = i1;
        } else
        if (cameraX > j2)
        {
            cameraX = j2;
        }
        if (cameraY < j1)
        {
            cameraY = j1;
            return;
        }
        if (cameraY > k2)
        {
            cameraY = k2;
        }
    }

    /**
     * Returns the camera move for a distance i, given the focus velocity j. If the distance is no
     * larger than the velocity's size, the whole distance is covered at once. Otherwise any
     * velocity pointing the same way is taken out first, and the remainder becomes 1 below 2
     * pixels, half below 32, and 16 beyond that. A velocity in the direction of the move is then
     * added back. Examples: i = 40, j = 0 gives 16; i = 20, j = 0 gives 10; i = 40, j = 4 gives
     * 36, capped to 16, plus 4, which is 20.
     */
    private static final int cameraStep(int i, int j)
    {
        int k = Math.abs(i);
        int l = Math.abs(j);
        if (k > l)
        {
            if (l != 0 && i / j > 0)
            {
                i -= j;
            }
            int i1 = i > 0 ? 1 : -1;
            if ((k = Math.abs(i)) < 2)
            {
                i = i1;
            } else
            if (k < 32)
            {
                i /= 2;
            } else
            {
                i = i1 * 16;
            }
            if (j * i1 > 0)
            {
                i += j;
            }
        }
        return i;
    }

    /**
     * Runs only for stateFrame 0..7 and returns true while it runs. Eight black bars 16 pixels
     * apart, 2*i wide: opening they shrink from 16 to 2, closing they grow from 0.
     */
    private static final boolean drawWipe(boolean opening)
    {
        if (stateFrame < 0 || stateFrame >= 8)
        {
            return false;
        }
        hudFlags = 175;
        // Input is cleared on every wipe frame, so key presses during the wipe do not reach the
        // state that follows.
        pressedMask = 0;
        heldMask = 0;
        screenGraphics.setClip(0, 0, 128, 128);
        screenGraphics.setColor(0);
        int i = opening ? 8 - stateFrame : stateFrame;
        for (int j = 0; j < 8; j++)
        {
            screenGraphics.fillRect(j * 16, 0, i * 2, 128);
        }

        return true;
    }

    /**
     * Draws the width x height region at (srcX, srcY) of image to (x, y) by clipping. Anchor 20 is
     * TOP|LEFT.
     */
    public static final void drawImageClipped(Graphics graphics, Image image, int srcX, int srcY, int width, int height,
            int flags, int x, int y, int anchor)
    {
        // Returns early when the destination lies wholly off the 128x128 screen.
        if (x > 128 || x + width < 0 || y > (inHud ? 128 : 128) || y + height < 0)
        {
            return;
        }

        // A negative destination is trimmed and the source origin is moved by the same amount, so
        // the clip starts on screen. Example: x = -5 with width 13 becomes x = 0, width 8, srcX +
        // 5.
        if (x < 0)
        {
            width += x;
            srcX -= x;
            x = 0;
        }
        if (y < 0)
        {
            height += y;
            srcY -= y;
            y = 0;
        }

        if (image == null)
        {
            return;
        }
        // The whole image is drawn, offset by the source origin, under a clip the size of the
        // target rectangle, so only that region appears.
        graphics.setClip(x, y, width, height);
        graphics.drawImage(image, x - srcX, y - srcY, anchor);
    }

    /**
     * The data starts with a signed short count; each sequence is then a short length followed by
     * that many step bytes. Any exception is swallowed.
     */
    private static final void loadSequences()
    {
        try
        {
            DataInputStream datainputstream;
            sequenceCount = (datainputstream = openStream("/c.bin", 8)).readShort();
            sequences = new byte[sequenceCount][];
            for (int i = 0; i < sequenceCount; i++)
            {
                short length = datainputstream.readShort();
                sequences[i] = new byte[length];
                datainputstream.read(sequences[i], 0, length);
            }
            closeStream(datainputstream);
        }
        catch (Exception e)
        {
            return;
        }
    }

    /**
     * Runs one frame of a scripted sequence for activeSprite. Key masks are cleared first, so
     * sprites updated by drawWorld see no input. The sequence is chosen as activeSprite.state - 9
     * (state 12 plays sequence 3), and lastTickTime marks its start so the clock can leave it out
     * at the end.
     */
    private static final void playSequence()
    {
        heldMask = 0;
        pressedMask = 0;
        releasedMask = 0;
        doubleTapMask = 0;
        if (currentSequence == null)
        {
            if (sequences == null || activeSprite == null)
            {
                // Nothing to play also ends a skip, so state 20's loop stops.
                sequenceActive = false;
                return;
            }
            currentSequence = sequences[activeSprite.state - 9];
            sequencePos = 0;
            stateTimer = 0;
            lastTickTime = now;
        }
        int i;
        // Steps whose repeat count has reached 0 are passed over. sequencePos advances past them,
        // so later frames start the search after finished steps.
        for (i = sequencePos * 8; i < currentSequence.length
                && currentSequence[i + 2] == 0; i += 8)
        {
            sequencePos++;
        }

        // A sprite whose checkpointFlags entry is set jumps straight to the end, so a sequence is
        // not replayed.
        if (checkpointFlags[activeSprite.index] != 0)
        {
            i = currentSequence.length;
        } else
        if (stateTimer == 0)
        {
            // On the first frame the player is stopped. Sprites in states above 14 start with
            // stateTimer 5, so the letterbox is already full and steps run at once; the others
            // grow it over five frames.
            player.stopMoving();
            if (activeSprite.state > 14)
            {
                stateTimer = 5;
            }
        }
        // The end hands control back: it marks doneFlags, grants the reward, releases the camera
        // target and returns to state 11. State 18 instead goes to 22.
        if (i >= currentSequence.length)
        {
            doneFlags[activeSprite.index] = 1;
            if (activeSprite.state == 12)
            {
                player.spawn(16, 0, 0);
            } else
            {
                Sprite sprite;
                if (activeSprite.state == 15 && (sprite = Sprite.create(18, 0, 8)) != null)
                {
                    sprite.posX = player.posX;
                }
            }
            sequenceActive = false;
            targetX = -1;
            currentSequence = null;
            alertTimer = activeSprite.alertTime;
            gameState = 11;
            stateLinger = 2;
            if (activeSprite.state == 18)
            {
                stateFrame = -1;
                gameState = 22;
            }
            activeSprite.active = false;
            activeSprite = null;
            hudFlags = 175;
            // The time since the sequence started is added to gameTime, so the clock does not
            // count it.
            gameTime += now - lastTickTime;
            return;
        }
        // each step is 8 bytes: type, group, repeat count, and two arguments
        for (int j = 0; i < currentSequence.length
                && (currentSequence[i + 1] == j || currentSequence[i + 1] <= -1)
                && 5 * stateTimer >= 21; j = -1, i += 8)
        {
            // Only the first step of a batch needs group 0. After it, j is -1, so the batch
            // continues over the following steps with a negative group and stops at the first
            // non-negative one. Nothing runs until stateTimer reaches 5, since 5 * 4 = 20 is below
            // 21. Type 0 sets the camera focus in 8-pixel units, or releases it when byte 3 is -1;
            // other types set sprite slot byte 3 to state byte 4.
            if (currentSequence[i + 0] == 0)
            {
                if (currentSequence[i + 3] == -1)
                {
                    targetX = -1;
                } else
                {
                    targetX = currentSequence[i + 3] * 8;
                    targetY = currentSequence[i + 4] * 8;
                }
            } else
            {
                byte entity = currentSequence[i + 3];
                // Group -2 marks a step that has already run once, so its state change is not
                // repeated while its count runs down on later passes.
                if (currentSequence[i + 1] > -2 && sprites[entity] != null)
                {
                    sprites[entity].setState(currentSequence[i + 4]);
                    if (sprites[entity].kind == 8 && sprites[entity].state == 11)
                    {
                        sprites[entity].restY = sprites[entity].posY;
                    }
                }
            }
            // The sequence bytes are rewritten while it plays, so a sequence plays once per load;
            // loadSequences reads fresh copies each level.
            currentSequence[i + 2]--;
            currentSequence[i + 1] = -2;
        }

        drawWorld();
        drawWipe(true);
        screenGraphics.setColor(0);
        screenGraphics.setClip(0, 0, 128, 128);
        // Letterbox bars at top and bottom grow 5 pixels per stateTimer step: 0, 5, 10, 15, 20 and
        // finally 25.
        screenGraphics.fillRect(0, 0, 128, 5 * stateTimer);
        screenGraphics.fillRect(0, 128 - 5 * stateTimer, 128, 5 * stateTimer);
        setSoftKeys(strings[65], null);
        if (5 * stateTimer < 21)
        {
            stateTimer++;
            sequencePos = 0;
        }
    }

    /**
     * Loads a level over frames 0 to 7 of state 10, one stage per frame, so the progress bar
     * (driven by stateTimer) is drawn between stages. Frame 7 ends in state 11.
     */
    private static final void updateLoading()
    {
        if (stateFrame == 0)
        {
            // Frame 0 reclaims memory, collecting repeatedly around a one-second sleep, and resets
            // the per-level counters. With isRetry set, the clock and the running totals in
            // stats[8..15] are kept.
            for (int i = 0; i < 10; i++)
            {
                System.gc();
            }

            try
            {
                Thread.sleep(1000L);
            }
            catch (Exception exception) { }
            for (int j = 0; j < 10; j++)
            {
                System.gc();
            }

            titleImage = null;
            camMode = 0;
            alertTimer = 0;
            countdown = 0;
            flashStart = 0L;
            targetTime = -1L;
            deaths = 0;
            hitFlash = 0;
            msgTimer = 0;
            godTimer = 0;
            Sprite.globalTimer = 0;
            if (!isRetry)
            {
                gameTime = now;
                lastTickTime = now;
            }
            for (int k = 0; k < 8; k++)
            {
                stats[k] = 0;
                if (!isRetry)
                {
                    stats[k + 8] = 0;
                }
            }

            isRetry = false;
            stateTimer = 15;
            timedMode = false;
            bonusMode = false;
            // On difficulty 2 each level gets a rule. Levels 5 and up are both bonus and timed
            // (variant 2), levels 1 and 3 are bonus only (variant 0), and levels 0, 2 and 4 are
            // timed only (variant 1). variant selects the hint string strings[101 + variant].
            if (difficulty == 2)
            {
                if (currentLevel >= 5)
                {
                    bonusMode = true;
                    timedMode = true;
                    variant = 2;
                } else
                if (currentLevel != 7 && (currentLevel & 1) != 0)
                {
                    bonusMode = true;
                    variant = 0;
                } else
                {
                    timedMode = true;
                    variant = 1;
                }
            }
            Sprite.globalTimer = 0;
        }
        if (stateFrame == 1)
        {
            updateSoftKeys();
            // Sprite.globalTimer is 0 only on the first pass, so the map is read once even if this
            // frame number repeats.
            if (Sprite.globalTimer == 0)
            {
                loadMap();
            }
            System.gc();
            Sprite.globalTimer++;
        }
        if (stateFrame == 2)
        {
            if (!loadLevelImages())
            {
                stateTimer += 2;
                stateFrame--;
            }
            System.gc();
        }
        if (stateFrame == 3 || stateFrame == 4)
        {
            // Frames 3 and 4 both call loadTileSets; the second call loads nothing when both
            // sheets already exist.
            if (tileSheet == null || tileSheetAlt == null)
            {
                loadTileSets();
            }
            System.gc();
            stateTimer = 60;
        }
        if (stateFrame == 5)
        {
            // Order matters: loadEntities reads entityData, loadLevel builds the sprite tables
            // from it, and initLevel on frame 7 needs those tables.
            loadEntities();
            System.gc();
            stateTimer = 75;
        }
        if (stateFrame == 6)
        {
            loadLevel();
            System.gc();
            stateTimer = 85;
        }
        if (stateFrame == 7)
        {
            loadSequences();
            initLevel();
            System.gc();
            stateTimer = 100;
            // checkpointFlags survive only when keepProgress is set. doneFlags then starts as a
            // copy of them.
            if (!keepProgress)
            {
                coinCount = 0;
                for (int l = 0; l < 96; l++)
                {
                    checkpointFlags[l] = 0;
                    doneFlags[l] = 0;
                }

            }
            stateFrame = -1;
            hudFlags = 175;
            pickupFlash = 0;
            redraw = false;
            System.arraycopy(checkpointFlags, 0, doneFlags, 0, 96);
            gameState = 11;
            stateLinger = 2;
        }

        // The level title is painted once, and on difficulty 2 the rule hint is added for levels
        // below 7. The progress bar below is redrawn every frame.
        if (redraw)
        {
            clearScreen();
            drawText(strings[93 + currentLevel], 0, 10, 128, 2);
            if (difficulty == 2 && currentLevel < 7)
            {
                drawText(strings[101 + variant], 0, 73, 128, 2);
            }
            redraw = false;
        }

        drawProgressBar();
        System.gc();
    }

    /**
     * Draws one gameplay frame: it moves the camera, streams entity sprites in and out, updates
     * them, then draws the map, the sprites, any queued lines, the aiming preview, the HUD and the
     * hint.
     */
    private static final void drawWorld()
    {
        int i = sprites.length;
        // While Sprite.shake is set, the translation alternates between 0 and 1 each frame. The
        // HUD is then flagged for a full repaint because it moved.
        shakeOffset = Sprite.shake ? 1 - shakeOffset : 0;
        screenGraphics.translate(0, shakeOffset);
        if (shakeOffset != 0)
        {
            hudFlags = 175;
        }
        updateCamera(false);
        // For entity slots 0 to spriteCount - 1: an entity gets a pooled sprite when it is visible
        // and bit 8 of its record byte 4 is set. It gives the sprite back, storing its state into
        // entityData, when it is off screen or inactive. Releasing the locked entity also clears
        // lockSpriteIndex.
        for (int j = 0; j < spriteCount; j++)
        {
            if (sprites[j] == null && isSpriteVisible(cameraX, cameraY, j)
                    && (entityData[entityOffsets[j] + 4] & 8) != 0)
            {
                sprites[j] = acquireSpriteFor(j);
                sprites[j].load(entityData, entityOffsets[j]);
            }
            if (sprites[j] != null
                    && (!sprites[j].active || !isSpriteVisible(cameraX, cameraY, j)))
            {
                sprites[j].store(entityData, entityOffsets[j]);
                if (j == lockSpriteIndex)
                {
                    lockSpriteIndex = -1;
                }
                sprites[j].active = false;
                sprites[j] = null;
            }
        }

        // Slots spriteCount to spriteCount + 14 hold sprites created during play. Inactive ones
        // are dropped both before and after the updates.
        for (int k = spriteCount; k < spriteCount + 15; k++)
        {
            if (sprites[k] != null && !sprites[k].active)
            {
                sprites[k] = null;
            }
        }

        if (!sequenceActive)
        {
            drawMap(screenGraphics, cameraX, cameraY);
        }
        // The player is updated before every other sprite, then the entity sprites, then the extra
        // slots, so the others see the player's new position in the same frame.
        player.update();
        for (int l = 0; l < spriteCount; l++)
        {
            if (sprites[l] != null && sprites[l] != player
                    && sprites[l].active)
            {
                sprites[l].update();
            }
        }

        for (int i1 = spriteCount; i1 < i; i1++)
        {
            if (sprites[i1] != null && sprites[i1].active)
            {
                sprites[i1].update();
            }
        }
        for (int i1 = spriteCount; i1 < spriteCount + 15; i1++)
        {
            if (sprites[i1] != null && !sprites[i1].active)
            {
                sprites[i1] = null;
            }
        }
        // On levels 3 and 4, background sprites are drawn before all others. The player in state
        // 17 is drawn after everything else. A kind-9 sprite attached to the player is drawn right
        // after the player instead of in its own slot order.
        if (currentLevel >= 3 && currentLevel <= 4)
        {
            for (int j1 = 0; j1 < i; j1++)
            {
                if (sprites[j1] != null && sprites[j1].active
                        && sprites[j1].background)
                {
                    sprites[j1].draw(cameraX, cameraY);
                }
            }

        }

        // guardAttached is computed once, before the draw loop, and decides whether the attached
        // sprite is drawn with the player instead of in its own slot.
        boolean guardAttached = player.attached != null && player.attached.kind == 9;
        for (int k2 = 0; k2 < i; k2++)
        {
            if (sprites[k2] != null && sprites[k2].active
                    && (!sprites[k2].background)
                    && (sprites[k2] != player || player.state != 17)
                    && (!guardAttached || sprites[k2] != player.attached))
            {
                sprites[k2].draw(cameraX, cameraY);
                if (guardAttached && sprites[k2] == player)
                {
                    player.attached.draw(cameraX, cameraY);
                }
            }
        }

        if (player.state == 17)
        {
            player.draw(cameraX, cameraY);
        }
        if (Sprite.overlaySprite != null)
        {
            Sprite.overlaySprite.update();
            Sprite.overlaySprite.draw(cameraX, cameraY);
        }
        screenGraphics.setClip(0, 0, 128, 108);
        // Lines queued by addLine are drawn newest first, and the queue is left empty.
        while (pendingLines > 0)
        {
            pendingLines--;
            screenGraphics.setColor(pendingLineCoords[pendingLines * 5]);
            screenGraphics.drawLine(pendingLineCoords[pendingLines * 5 + 1], pendingLineCoords[pendingLines * 5 + 2],
                                    pendingLineCoords[pendingLines * 5 + 3], pendingLineCoords[pendingLines * 5 + 4]);
        }
        // simulate a throw to draw the aiming trajectory
        if (Sprite.weaponMode != 0 && (player.state == 0 || player.state == 6 || player.state == 33 || player.state == 43))
        {
            // Builds a preview projectile by briefly switching the player to state 50 (from states
            // 43 and up) or 35, so that spawn uses that state's animation. The player's state and
            // animation are restored straight after.
            int j3 = player.state;
            int l3 = player.animId;
            player.state = player.state >= 43 ? 50 : 35;
            player.animId = player.def.stateTable[player.state][2];
            Sprite sprite = player.spawn(13, 1, 0);
            player.state = j3;
            player.animId = l3;
            if (sprite != null)
            {
                sprite.restY = -1;
                screenGraphics.setClip(0, 0, 128, 109);
                screenGraphics.setColor(0xff00);
                // The projectile is stepped up to 10 times, and ticks are drawn only at steps
                // trajectoryPhase to trajectoryPhase + 4, so a five-mark dash moves along the path
                // as the phase cycles through 0..9. Example: phase 3 simulates steps 0 to 7 and
                // marks steps 3 to 7.
                for (int l4 = 0; l4 < 10 && l4 <= trajectoryPhase + 4; l4++)
                {
                    sprite.update();
                    if (l4 >= trajectoryPhase)
                    {
                        int k5 = (sprite.posX >> 8) - cameraX;
                        int i6 = (sprite.posY >> 8) - cameraY;
                        screenGraphics.drawLine(k5, i6, sprite.velX > 0 ? k5 - 2 : k5 + 2, i6);
                        screenGraphics.drawLine(k5, i6, k5, sprite.velY > 0 ? i6 - 2 : i6 + 2);
                    }
                }

                trajectoryPhase = (trajectoryPhase + 1) % 10;
                // The preview sprite is deactivated so it is not kept as a real projectile.
                // strings[92] blinks above the player, shown two frames in every four.
                sprite.active = false;
                if ((stateFrame % 4) < 2)
                {
                    drawText(strings[92], (player.posX >> 8) + player.offsets[0] - cameraX,
                                            (player.posY >> 8) + player.offsets[1] - cameraY - 10, 20, 2);
                }
            }
        }

        // The shake translation is undone before the HUD is drawn, so the HUD does not shake.
        screenGraphics.translate(0, -shakeOffset);
        if (gameState == 11 || gameState == 13)
        {
            drawHud();
        }
        // A hint set by showHint shows while msgTimer counts down, and only when hints are on. The
        // timer does not run down while hints are off.
        if (msgIndex >= 0 && msgTimer > 0 && hintsOn)
        {
            msgTimer--;
            screenGraphics.setClip(0, 0, 128, 109);
            drawText(strings[msgIndex], 2, 2, 92, 1);
        }
    }

    /**
     * Intro animation of /game.png over two colour fills. For progress below 26 the top fill is 27
     * - progress high, shrinking from 27 to 2; from 26 on it is progress % 26 high, growing from 0
     * to 25. Examples: 10 gives 17 and 30 gives 4. A key press jumps to 52, which finishes the
     * animation and frees the image.
     */
    private static final boolean drawProgress(int progress)
    {
        if (gameImage == null)
        {
            try
            {
                gameImage = Image.createImage("/game.png");
            }
            catch (IOException e) {}
        }
        screenGraphics.setClip(0, 0, 128, 128);
        if (progress == 0 || redraw)
        {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 128, 128);
        }
        if (anyPressed())
        {
            progress = 52;
        }

        int h = progress % 26;
        if (progress < 26)
        {
            h = 27 - progress;
        }

        screenGraphics.setColor(-8455042);
        screenGraphics.fillRect(11, 50, 105, h);

        screenGraphics.setColor(462343);
        screenGraphics.fillRect(11, 50 + h, 105, 27 - h);

        screenGraphics.drawImage(gameImage, 11, 50, Graphics.TOP | Graphics.LEFT);

        if (progress >= 52)
        {
            gameImage = null;
            return true;
        }
        return false;
    }

    /**
     * The bar is stateTimer * 50 / 100 pixels wide, so stateTimer 0..100 fills the 50-pixel frame.
     * Example: 60 gives 30 pixels.
     */
    public static final void drawProgressBar()
    {
        screenGraphics.setClip(0, 0, 128, 128);

        screenGraphics.setColor(4161087);
        screenGraphics.fillRect(39, 98, stateTimer * 50 / 100, 6);

        screenGraphics.setColor(8322174);
        screenGraphics.drawRect(39, 98, 50, 6);
    }

    /**
     * Reveals the level score one row per frame. Frame 8 clears the screen, frame 9 adds the
     * titles, frames 10 to 17 add the eight stat rows 10 pixels apart, frame 18 the total and
     * frame 19 a closing line. Rows already drawn stay because the screen is not cleared again,
     * while the totals are recomputed every frame.
     */
    static final void drawScore()
    {
        int i = 0;
        if (stateFrame == 8)
        {
            clearScreen();
            screenGraphics.setColor(4358214);
            screenGraphics.drawLine(0, 11, 128, 11);
            screenGraphics.drawLine(0, 100, 128, 100);
        }
        if (stateFrame == 9)
        {
            drawText(currentLevel <= 6 ? strings[70] : strings[71], 0, 3, 128, 2);
            drawText(strings[72], 0, 13, 128, 2);
        }
        int k = 22;
        int i1;
        for (i1 = 0; i1 < 8; i1++)
        {
            // Each row is a total times its scoreWeights entry. Row 0 (seconds) also gets 1500
            // added and cannot fall below -maxPenalty, which is -90. Every row is then floored at
            // -1500. Example: 200 seconds gives 1300; 1600 seconds gives -100, raised to -90.
            int j1 = stats[i1 + 8] * scoreWeights[i1];
            if (i1 == 0 && (j1 += 1500) < -maxPenalty)
            {
                j1 = -maxPenalty;
            }
            if (j1 < -1500)
            {
                j1 = -1500;
            }
            i += j1;
            if (stateFrame == 8 + i1 + 2)
            {
                drawText(strings[i1 + 73], 2, k, 80, 1);
                drawText("" + stats[i1 + 8], 68, k, 30, 3);
                drawText("" + j1, 98, k, 30, 3);
            }
            k += 10;
        }

        if (stateFrame == 8 + i1 + 3)
        {
            drawText(strings[82], 2, 102, 80, 1);
        }
        // A negative total counts as 0. bestScores is indexed by currentLevel - 1 because state 14
        // has already advanced currentLevel.
        if (i < 0)
        {
            i = 0;
        }
        if (bestScores[currentLevel - 1] < i)
        {
            bestScores[currentLevel - 1] = i;
        }
        if (stateFrame == 8 + i1 + 2)
        {
            drawText(strings[81], 68, 102, 30, 3);
            drawText("" + i, 98, 102, 30, 3);
        }
    }

    /**
     * Shows the best score of each unlocked level, one row per frame, then a rule line, the sum
     * label, the sum and finally the back soft key. The first row's y centres the list: 5 + (9 -
     * levelsUnlocked) * 12 / 2, so 7 unlocked levels start at 17 and 1 at 53.
     */
    public static final void drawResults()
    {
        if (stateFrame == 0)
        {
            clearScreen();
        }
        int l = 0;
        screenGraphics.setClip(0, 0, 128, 128);
        drawText(strings[47], 0, 5, 128, 2);
        int k = 5 + ((7 - levelsUnlocked + 2) * 12) / 2;
        for (int j = 0; j < levelsUnlocked; j++)
        {
            if (stateFrame == j)
            {
                drawText(strings[55] + ' ' + (j + 1), 10, k, 128, 1);
                // A negative best score is written back as 0, so the next save stores 0.
                if (bestScores[j] < 0)
                {
                    bestScores[j] = 0;
                }
                drawText("" + bestScores[j], 80, k, 40, 3);
            }
            k += 11;
            l += bestScores[j];
        }

        screenGraphics.setColor(4358214);
        if (stateFrame == levelsUnlocked + 1)
        {
            screenGraphics.drawLine(0, 95, 128, 95);
        }
        if (stateFrame == levelsUnlocked + 2)
        {
            drawText(strings[83], 10, 101, 128, 1);
        }
        if (stateFrame == levelsUnlocked + 3)
        {
            drawText("" + l, 80, 101, 40, 3);
        }
        if (stateFrame == levelsUnlocked + 4)
        {
            setSoftKeys("", strings[63]);
        }
    }

    /**
     * Shows strings[i] as a hint for 50 frames; drawWorld counts the timer down.
     */
    static final void showHint(int i)
    {
        msgIndex = i;
        msgTimer = 50;
        strings[i].length();
    }

    public static final int drawText(String text, int x, int y, int width, int align)
    {
        return drawWrappedText(text, 0, x, y, width, align);
    }

    // draws one line from index i and recurses for the rest; align 1 = left, 2 = centre, 3 = right.
    // Returns the line's left edge - 3 in the low bits and the last line's y in the high 16 bits.
    public static final int drawWrappedText(String s, int i, int j, int k, int l, int i1)
    {
        // Every character advances 6 pixels whatever the font, so line widths are counted rather
        // than measured.
        screenGraphics.setFont(smallFont);
        screenGraphics.setColor(textColor);
        int lastSpace = -1;
        int breakAt = -1;
        int lineWidth = 0;
        int widthAtSpace = 0;
        int length = s.length();
        int lineStart = i;
        int column = 0;
        boolean hasAccents = false;
        boolean logoLine = false;
        while (i < length)
        {
            char c;
            // '^' forces a line break
            if ((c = s.charAt(i)) == '^')
            {
                breakAt = i;
                break;
            }
            if (c == '\u00a9')
            {
                screenGraphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
                logoLine = true;
            }
            if (c == ' ')
            {
                lastSpace = i;
                widthAtSpace = lineWidth;
            }
            switch (c)
            {
            case '\u00a1':
                accentPos[5] = column + 1;
                hasAccents = true;
                break;

            case '\u00bf':
                accentPos[0] = column + 1;
                hasAccents = true;
                break;

            case '\u00c4':
            case '\u00e4':
                accentPos[7] = column + 1;
                hasAccents = true;
                break;

            case '\u00d6':
            case '\u00f6':
                accentPos[8] = column + 1;
                hasAccents = true;
                break;

            case '\u00dc':
            case '\u00fc':
                accentPos[9] = column + 1;
                hasAccents = true;
                break;

            case '\u00df':
                accentPos[6] = column + 1;
                hasAccents = true;
                break;

            case '\u0153':
                accentPos[1] = column + 1;
                hasAccents = true;
                break;

            default:
                break;
            }
            lineWidth += 6;
            // A line breaks at the last space once the current character would push its width past
            // l, and the width up to that space is kept for alignment. A run with no space is
            // never broken, so its width can exceed l.
            if (lastSpace >= 0 && lineWidth - 1 > l)
            {
                breakAt = lastSpace;
                lineWidth = widthAtSpace;
                break;
            }
            i++;
            column++;
        }
        int lineEnd;
        // Without a break the line runs to the end of the string. With one, the recursion below
        // restarts after the space or '^' that caused it.
        if (breakAt == -1)
        {
            lineEnd = s.length();
        } else
        {
            lineEnd = breakAt;
        }
        int count = lineEnd - lineStart;
        // map characters outside the font to plain letters; the special ones are drawn from the glyph image
        for (int n = 0; n < count; n++)
        {
            if (s.charAt(lineStart + n) > 'z' && s.charAt(lineStart + n) != '\u00a9')
            {
                switch (s.charAt(lineStart + n))
                {
                case '\u00a1':
                case '\u00bf':
                case '\u00c4':
                case '\u00d6':
                case '\u00dc':
                case '\u00df':
                case '\u00e4':
                case '\u00f6':
                case '\u00fc':
                case '\u0153':
                    glyphBuf[n] = ' ';
                    break;

                case '\u00c1':
                case '\u00e0':
                case '\u00e1':
                case '\u00e2':
                    glyphBuf[n] = 'a';
                    break;

                case '\u00c9':
                case '\u00e8':
                case '\u00e9':
                case '\u00ea':
                    glyphBuf[n] = 'e';
                    break;

                case '\u00cd':
                case '\u00ec':
                case '\u00ed':
                    glyphBuf[n] = 'i';
                    break;

                case '\u00d3':
                case '\u00f2':
                case '\u00f3':
                case '\u00f4':
                    glyphBuf[n] = 'o';
                    break;

                case '\u00da':
                case '\u00f9':
                case '\u00fa':
                    glyphBuf[n] = 'u';
                    break;

                case '\u00f1':
                    glyphBuf[n] = 'n';
                    break;

                default:
                    break;
                }
            } else
            {
                glyphBuf[n] = s.charAt(lineStart + n);
            }
        }

        int left;
        // left places the line by align: (align - 1) * (l - lineWidth) / 2 adds nothing for 1,
        // half the spare room for 2 and all of it for 3. Example: a 10-character line is 60
        // pixels, so in width 128 with align 2 it starts 34 pixels in.
        int drawX = left = j + (i1 - 1) * (l - lineWidth) / 2;
        int drawY = k;
        if (logoLine)
        {
            drawX = left - 50;
            drawY = k + fontHeight - 5;
        }
        for (int n = 0; n < count; n++)
        {
            screenGraphics.drawChar(glyphBuf[n], drawX + n * 6, drawY, 20);
        }

        if (hasAccents)
        {
            for (int n = 0; n < 10; n++)
            {
                if (accentPos[n] > 0 && accentPos[n] - 1 < count)
                {
                    screenGraphics.setClip(left + (accentPos[n] - 1) * 6, drawY - 2, 6, 7);
                    // glyphImage is a strip of 7-pixel glyph cells. Slot n is cell n, and the clip
                    // shows one 6x7 cell over the blank left in its place.
                    screenGraphics.drawImage(glyphImage, left + (accentPos[n] - 1) * 6, drawY - n * 7 - 2, 20);
                    // Each accent slot is cleared after drawing, so a later line does not redraw
                    // it.
                    accentPos[n] = -1;
                    screenGraphics.setClip(0, 0, 128, 128);
                }
            }
        }
        int bottom = k;
        if (breakAt >= 0)
        {
            // The rest of the text is drawn one fontHeight lower, and the deepest line's y is
            // passed back up.
            bottom = drawWrappedText(s, lineStart + count + 1, j, k + fontHeight, l, i1) >> 16;
        }
        return (left - 3) + (bottom << 16);
    }

    /**
     * Two menu styles. The main menu (state 5) shows one entry at a time over titleImage, with
     * animated arrows. Every other menu prerenders all j entries into mapBuffer on redraw and
     * blits that each frame, with a crosshair easing toward the selected entry. i is the first
     * row's y, k the first string index and l the text width.
     */
    private static final void drawMenu(int i, int j, int k, int l)
    {
        if (redraw)
        {
            // mapBuffer is about to be overwritten, so the next drawMap must rebuild the map in
            // full.
            dirty = true;
            if (gameState == 5)
            {
                menuSel = menuSelSaved;
                stateFrame = 0;
                if (titleImage == null)
                {
                    titleImage = loadImages(false, 18, 1, false)[0];
                }
            } else
            {
                // The options menu keeps its selection on redraw, since toggling an entry sets
                // redraw; other menus start at entry 0.
                if (gameState != 8)
                {
                    menuSel = 0;
                }
                // clearScreen and drawText draw through screenGraphics, so it is pointed at the
                // buffer's Graphics while the entries are rendered and restored afterwards.
                Graphics graphics = screenGraphics;
                screenGraphics = mapBufferGraphics;
                clearScreen();
                for (int i1 = 0; i1 < j; i1++)
                {
                    drawMenuItem(i + i1 * 10, k, i1, l, 1);
                }

                screenGraphics = graphics;
            }
            textColor = colors[0];
            glyphImage = glyphImages[0];
        }
        clearScreen();
        if (gameState == 5)
        {
            screenGraphics.setColor(0xff000000);
            screenGraphics.fillRect(0, 0, 0, 43);
            screenGraphics.fillRect(0, 43, 64, 77);
            screenGraphics.fillRect(0, 120, 39, 85);
            if (titleImage != null)
            {
                screenGraphics.drawImage(titleImage, 0, 0, 20);
            }
            // posX cycles through 0, 1 and 2 with the frame, nudging the arrows in and out.
            posX = stateFrame % 3;
            // four offset passes draw the outline, the last one the text itself
            for (int j1 = 0; j1 < 5; j1++)
            {
                selY = 0;
                selX = 0;
                if (j1 == 0)
                {
                    selX = -1;
                } else
                if (j1 == 1)
                {
                    selX = 1;
                } else
                if (j1 == 2)
                {
                    selY = -1;
                } else
                if (j1 == 3)
                {
                    selY = 1;
                } else
                if (j1 == 4)
                {
                    textColor = 5987163;
                    glyphImage = glyphImages[2];
                }
                drawText("<", (selX + posX) - 45, 100 + selY, 128, 2);
                drawText(">", (selX - posX) + 45, 100 + selY, 128, 2);
                drawText(strings[k + menuSel], selX, 100 + selY, 128, 2);
            }

            textColor = colors[0];
            glyphImage = glyphImages[0];
            redraw = false;
            return;
        }
        screenGraphics.drawImage(mapBuffer, 0, 0, 20);
        posY = i + menuSel * 10;
        // The low 16 bits of drawMenuItem's result are the text's left edge minus 3, where the
        // vertical crosshair line sits. selY sits 7 pixels below the entry's top.
        posX = drawMenuItem(posY, k, menuSel, l, 0) & 0xffff;
        if (redraw)
        {
            redraw = false;
            selX = posX;
            selY = posY + 7;
        }
        // cameraStep with no velocity eases the crosshair: it covers half the remaining distance
        // per frame, at most 16 pixels and at least 1.
        selX += cameraStep(posX - selX, 0);
        selY += cameraStep(posY + 7 - selY, 0);
        screenGraphics.setClip(0, 0, 128, 128);
        screenGraphics.setColor(4358214 / (stateFrame % 2 + 1));
        screenGraphics.drawLine(selX, 0, selX, mapBufferHeight);
        screenGraphics.drawLine(0, selY, 128, selY);
        // posX and posY are reused as the heads of moving highlights. posX steps 4 pixels per
        // frame across 0..124 and posY steps across the buffer height; each highlight is drawn as
        // three shaded segments.
        posX = (stateFrame % 32) * 4;
        posY = (stateFrame % (mapBufferHeight / 4)) * 4;
        screenGraphics.setColor(4358214);
        screenGraphics.drawLine(selX, posY - 8, selX, posY + 1);
        screenGraphics.drawLine(posX - 8, selY, posX + 1, selY);
        screenGraphics.setColor(6537065);
        screenGraphics.drawLine(selX, posY - 5, selX, posY + 1);
        screenGraphics.drawLine(posX - 5, selY, posX + 1, selY);
        screenGraphics.setColor(8715916);
        screenGraphics.drawLine(selX, posY - 2, selX, posY);
        screenGraphics.drawLine(posX - 2, selY, posX, selY);
    }

    /**
     * Style 1 uses colors[1] and the glyphImages[2] glyph strip; style 0 uses colors[0] and
     * glyphImages[0]. Accent glyphs come from glyphImage, so the strip must match the colour.
     */
    static final int drawMenuItem(int i, int j, int k, int l, int i1)
    {
        // The colour and glyph strip stay set after return, so text drawn afterwards uses them
        // too.
        textColor = colors[i1];
        if (i1 == 1)
        {
            glyphImage = glyphImages[2];
        } else
        {
            glyphImage = glyphImages[0];
        }
        // Level select entries are strings[55] followed by the level number counted from 1.
        if (gameState == 17)
        {
            String s = strings[55] + (k + 1);
            return drawText(s, 40, i, l, 1);
        }
        String s1 = strings[k + j];
        if (gameState == 8)
        {
            if (k == 0)
            {
                s1 += " " + (musicOn ? strings[59] : strings[60]);
            } else
            if (k == 1)
            {
                s1 += " " + (hintsOn ? strings[59] : strings[60]);
            }
        }
        return drawText(s1, 0, i, l, 2);
    }

    /**
     * Both labels must be non-null; a null leaves the current commands unchanged. When either
     * label differs from the last pair, both commands are removed and recreated, so repeating the
     * same pair every frame changes nothing. An empty label still produces a command.
     */
    private static final void setSoftKeys(String left, String right)
    {
        try
        {
            if (left == null || right == null || SC3.screen == null)
            {
                return;
            }
            MainCanvas canvas = SC3.screen;
            if (lastLeft == null || lastRight == null || left.compareTo(lastLeft) != 0 || right.compareTo(lastRight) != 0)
            {
                if (leftCommand != null)
                {
                    canvas.removeCommand(leftCommand);
                    leftCommand = null;
                }
                if (rightCommand != null)
                {
                    canvas.removeCommand(rightCommand);
                    rightCommand = null;
                }
                lastLeft = left;
                lastRight = right;
                rightCommand = new Command(right, Command.OK, 1);
                leftCommand = new Command(left, Command.OK, 2);
                canvas.addCommand(rightCommand);
                canvas.addCommand(leftCommand);
            }
        }
        catch (Exception e)
        {
            return;
        }
    }

    /**
     * Soft key commands are turned into the key codes that keyToMask maps to LEFT_SOFTKEY and
     * RIGHT_SOFTKEY. resetInput clears lastHeld first, so the next updateInput sees the faked key
     * as a fresh press.
     */
    public final void commandAction(Command command, Displayable displayable)
    {
        if (command == leftCommand)
        {
            resetInput();
            keyPressed(-7);
            return;
        }
        if (command == rightCommand)
        {
            resetInput();
            keyPressed(-6);
            return;
        }
        // Any other command of type EXIT ends the application.
        if (command.getCommandType() == Command.EXIT)
        {
            SC3.instance.destroyApp(true);
        }
    }

    private static final void clearSoftKeys()
    {
        try
        {
            if (SC3.screen == null)
            {
                return;
            }
            MainCanvas canvas = SC3.screen;
            if (leftCommand != null)
            {
                canvas.removeCommand(leftCommand);
            }
            if (rightCommand != null)
            {
                canvas.removeCommand(rightCommand);
            }
            lastLeft = null;
            lastRight = null;
            leftCommand = null;
            rightCommand = null;
        }
        catch (Exception e)
        {
            return;
        }
    }

    /**
     * Chooses the labels for the current state; updateState calls this once a state change has
     * settled. States not listed get no commands.
     */
    public static final void updateSoftKeys()
    {
        switch (gameState)
        {

        case 5:
            setSoftKeys(strings[62], "");
            return;

        case 6:
        case 15:
            setSoftKeys("", strings[63]);
            return;

        case 8:
            setSoftKeys(strings[64], strings[63]);
            return;

        case 9:
        case 24:
        case 25:
        case 30:
            setSoftKeys(strings[5], strings[4]);
            return;

        case 11:
            setSoftKeys(strings[107], "");
            return;

        case 12:
        case 17:
        case 21:
            setSoftKeys(strings[62], strings[61]);
            return;

        case 20:
            setSoftKeys("", strings[65]);
            return;

        case 42:
            setSoftKeys(strings[69], strings[68]);
            return;

        default:
            clearSoftKeys();
            return;
        }
    }

    /**
     * Repaints the HUD parts below the 109-pixel play area that hudFlags marks, since drawMap only
     * covers the play area. Bit 0x80 is the panel, 0x20 or 0x40 the face, 2 the health bar, 0x10
     * the alternate bar and 1 the weapon box. The clock is redrawn when its second changes or when
     * hudFlags is exactly 175. All flags are cleared at the end, so later frames repaint only
     * newly flagged parts.
     */
    public static final void drawHud()
    {
        inHud = true;
        screenGraphics.setClip(0, 0, 128, 128);
        if ((hudFlags & 0x80) != 0)
        {
            drawImageClipped(screenGraphics, hudSheet, 0, 0, 128, 18, 0, 0, 109, 20);
        }
        if ((hudFlags & 0x20) != 0 || (hudFlags & 0x40) != 0 || hitFlash > 0)
        {
            // Flag 0x40 restarts a 12-frame hit flash. The hit face shows when hitFlash & 3 is 3,
            // that is at counts 11, 7 and 3.
            if ((hudFlags & 0x40) != 0)
            {
                hitFlash = 12;
            }
            if (hitFlash > 0)
            {
                hitFlash--;
            }
            if (hitFlash > 0 && (hitFlash & 3) > 2)
            {
                drawImageClipped(screenGraphics, hudSheet, 13, 18, 13, 16, 0, 3, 110, 20);
            } else
            if (!player.hidden)
            {
                drawImageClipped(screenGraphics, hudSheet, 3, 1, 13, 16, 0, 3, 110, 20);
            } else
            {
                drawImageClipped(screenGraphics, hudSheet, 0, 18, 13, 16, 0, 3, 110, 20);
            }
        }
        if (alertTimer > 1)
        {
            if (stateFrame % 4 >= 2 && (hudFlags & 0x80) == 0)
            {
                // The divisor matches raiseAlert's refill (150 or 100), so a fresh alert fills
                // 34 pixels. Example: 75 at difficulty 0 gives 25 pixels.
                drawImageClipped(screenGraphics, hudSheet, 26, 26, (34 * alertTimer) / (difficulty >= 1 ? 150 : 100), 8, 0, 18, 118, 20);
            } else
            {
                drawImageClipped(screenGraphics, hudSheet, 26, 18, 34, 8, 0, 18, 118, 20);
            }
            // While an alert runs, the play area gets a two-pixel border that alternates colour
            // every three frames.
            screenGraphics.setColor((stateFrame / 3 & 1) == 0 ? 9043968 : 16711680);
            screenGraphics.setClip(0, 0, 128, 109);
            screenGraphics.drawRect(0, 0, 127, 108);
            screenGraphics.drawRect(1, 1, 125, 106);
            alertTimer--;
        }
        // The last alert frame draws the empty meter and ends the countdown.
        if (alertTimer == 1)
        {
            alertTimer = 0;
            drawImageClipped(screenGraphics, hudSheet, 18, 9, 34, 8, 0, 18, 118, 20);
        }
        if ((hudFlags & 2) != 0 && !Sprite.altBar)
        {
            drawImageClipped(screenGraphics, hudSheet, 19, 4, 32, 3, 0, 19, 113, 20);
            // Health is out of 9 over a 32-pixel bar. Example: health 6 gives 21 pixels.
            if (player.health != 0)
            {
                drawImageClipped(screenGraphics, hudSheet, 60, 21, (32 * player.health) / 9, 3, 0, 19, 113, 20);
            }
        }
        if ((hudFlags & 0x10) != 0 && Sprite.altBar)
        {
            drawImageClipped(screenGraphics, hudSheet, 19, 4, 32, 3, 0, 19, 113, 20);
            drawImageClipped(screenGraphics, hudSheet, 60, 18, (32 * Sprite.altBarValue) / 32, 3, 0, 19, 113, 20);
        }
        if ((hudFlags & 1) != 0)
        {
            drawImageClipped(screenGraphics, hudSheet, 100, 3, 23, 10, 0, 100, 112, 20);
            // Ammo is shown as 2 pixels per round beside the icon, plus a 3x5 digit cut from the
            // sheet at x = digit * 3.
            if (Sprite.weaponMode == 0 && player.armed)
            {
                drawImageClipped(screenGraphics, hudSheet, 67, 30, 23, 10, 0, 100, 112, 20);
                drawImageClipped(screenGraphics, hudSheet, 101, 36, 2 * Sprite.ammo, 3, 0, 109, 117, 20);
                drawImageClipped(screenGraphics, hudSheet, Sprite.ammoDigit * 3, 35, 3, 5, 0, 123, 115, 20);
            } else
            if (Sprite.weaponMode == 1)
            {
                drawImageClipped(screenGraphics, hudSheet, 90, 30, 9, 10, 0, 100, 112, 20);
                drawImageClipped(screenGraphics, hudSheet, Sprite.gadgetCount * 3, 35, 3, 5, 0, 123, 115, 20);
            } else
            {
                screenGraphics.setClip(123, 115, 3, 5);
                screenGraphics.setColor(0);
                screenGraphics.fillRect(123, 115, 3, 5);
            }
        }
        if (pickupFlash > 0)
        {
            int k1;
            if ((k1 = (int)(stateFrame - flashStart)) > pickupFlash)
            {
                k1 = 0;
            }
            drawImageClipped(screenGraphics, hudSheet, 82, 3 + (4 - pickupFlash) * 3, 4 * pickupFlash, 3 * pickupFlash, 0, 82,
                                    112 + (4 - pickupFlash) * 3, 20);
            drawImageClipped(screenGraphics, hudSheet, 99, 24 + (4 - k1) * 3, 4 * pickupFlash - 1, 3 * k1, 0, 82,
                                    112 + (4 - k1) * 3, 20);
            if (stateFrame - flashStart > 4L)
            {
                pickupFlash = 0;
            }
        }
        // Seconds since gameTime, capped at 5999 so the display stops at 99:59. Example: 125
        // seconds shows 02:05, each digit a 3-pixel-wide cut at x = 98 + digit * 3.
        int l1 = (int)((now - gameTime) / 1000L);
        if (hudFlags == 175 || secondsShown != l1)
        {
            secondsShown = l1;
            if (l1 > 5999)
            {
                l1 = 5999;
            }
            int i2 = l1 / 60 % 100;
            int j2 = l1 % 60;
            drawImageClipped(screenGraphics, hudSheet, 98 + (i2 / 10) * 3, 18, 3, 6, 0, 60, 114, 20);
            drawImageClipped(screenGraphics, hudSheet, 98 + (i2 % 10) * 3, 18, 3, 6, 0, 64, 114, 20);
            drawImageClipped(screenGraphics, hudSheet, 98 + (j2 / 10) * 3, 18, 3, 6, 0, 70, 114, 20);
            drawImageClipped(screenGraphics, hudSheet, 98 + (j2 % 10) * 3, 18, 3, 6, 0, 74, 114, 20);
        }
        screenGraphics.setClip(0, 0, 128, 109);
        // With a target time set, the remaining seconds are shown as m:ss and blink once below 30;
        // reaching 0 fails the level. Example: 75 remaining shows 1:15.
        if (targetTime >= 0L)
        {
            int j3;
            if ((j3 = (int)(targetTime - l1)) >= 30 || stateFrame % 6 < 3)
            {
                screenGraphics.setColor(16711716);
                drawText((j3 / 60) + ":" + ((j3 % 60) / 10) + ((j3 % 60) % 10), 102, 4, 64, 1);
            }
            if (j3 == 0)
            {
                gameState = 13;
                stateFrame = -1;
            }
        } else
        if (currentLevel == 4 || currentLevel == 6)
        {
            // Levels 4 and 6 show a collected count out of 6 or 2 as three characters, so the
            // count must stay a single digit.
            int l2 = currentLevel == 4 ? 6 : 2;
            countChars[0] = (char)('0' + Sprite.collected);
            countChars[1] = '/';
            countChars[2] = (char)('0' + l2);
            screenGraphics.setColor(textColor);
            screenGraphics.setFont(smallFont);
            screenGraphics.drawChars(countChars, 0, 3, 102, 4, 20);
            spriteDefs[2].drawFrame(currentLevel == 4 ? 16 : 28, 92, 11, false, false, -1, 0);
        }
        hudFlags = 0;
        inHud = false;
    }

    /**
     * Fixed diagram for help page 2: the same hudSheet cuts that drawHud uses, placed mid-screen
     * with labels strings[38] to strings[43] and green pointer lines.
     */
    public static final void drawHudHelp()
    {
        drawImageClipped(screenGraphics, hudSheet, 0, 0, 128, 18, 0, 0, 59, 20);
        drawImageClipped(screenGraphics, hudSheet, 26, 26, 34, 8, 0, 18, 68, 20);
        drawImageClipped(screenGraphics, hudSheet, 60, 21, 32, 3, 0, 19, 63, 20);
        drawImageClipped(screenGraphics, hudSheet, 67, 30, 23, 10, 0, 100, 62, 20);
        drawImageClipped(screenGraphics, hudSheet, 101, 36, 14, 3, 0, 109, 67, 20);
        drawImageClipped(screenGraphics, hudSheet, 36, 35, 3, 5, 0, 123, 65, 20);
        drawImageClipped(screenGraphics, hudSheet, 99, 24, 16, 12, 0, 82, 62, 20);
        drawImageClipped(screenGraphics, hudSheet, 98, 18, 3, 6, 0, 60, 64, 20);
        drawImageClipped(screenGraphics, hudSheet, 98, 18, 3, 6, 0, 64, 64, 20);
        drawImageClipped(screenGraphics, hudSheet, 98, 18, 3, 6, 0, 70, 64, 20);
        drawImageClipped(screenGraphics, hudSheet, 98, 18, 3, 6, 0, 74, 64, 20);
        screenGraphics.setClip(0, 0, 128, 128);
        drawText(strings[38], 3, 50, 128, 1);
        drawText(strings[39], 43, 50, 128, 1);
        drawText(strings[40], 90, 50, 128, 1);
        drawText(strings[41], 5, 81, 128, 1);
        drawText(strings[42], 55, 81, 128, 1);
        drawText(strings[43], 93, 81, 128, 1);
        screenGraphics.setClip(0, 0, 128, 128);
        screenGraphics.setColor(0xff00);
        screenGraphics.drawLine(13, 57, 13, 62);
        screenGraphics.drawLine(48, 57, 48, 62);
        screenGraphics.drawLine(100, 57, 100, 62);
        screenGraphics.drawLine(30, 75, 30, 80);
        screenGraphics.drawLine(65, 75, 65, 80);
        screenGraphics.drawLine(96, 75, 96, 80);
    }

    /**
     * Loads the image sets a level needs, each only when it is null, so sets shared by consecutive
     * levels stay loaded until unloadLevel clears them. For levels 3 and 4 the player and guard
     * sets gain their slots 2 and 3.
     */
    private static final boolean loadLevelImages()
    {
        if (currentLevel == 3 || currentLevel == 4)
        {
            loadingSets = true;
            if (guardImages[2] == null || guardImages[3] == null)
            {
                Image aimage[][] = loadImageSets("/b1.bin", 9, 2, true);
                guardImages[2] = aimage[2];
                guardImages[3] = aimage[3];
            }
            System.gc();
            if (playerImages[2] == null || playerImages[3] == null)
            {
                Image aimage[][] = loadImageSets("/b1.bin", 8, 2, true);
                playerImages[2] = aimage[2];
                playerImages[3] = aimage[3];
            }
            System.gc();
            loadingSets = false;
            if (bonusImages == null)
            {
                bonusImages = loadImages(false, 12, 1, true);
            }
        }
        if ((currentLevel == 0 || currentLevel == 1) && pickupImages == null)
        {
            pickupImages = loadImages(false, 15, 1, true);
        }
        if ((currentLevel == 1 || currentLevel >= 5) && sideImages == null)
        {
            sideImages = loadImages(false, 10, 1, true);
        }
        if (currentLevel >= 2 && currentLevel != 4 && enemyImages == null)
        {
            enemyImages = loadImages(false, 11, 1, true);
        }
        if ((currentLevel == 0 || currentLevel == 5) && menuBg == null)
        {
            menuBg = loadImages(false, 2, 1, false)[0];
        }
        if (currentLevel != 0 && currentLevel != 3 && extraImages == null)
        {
            extraImages = loadImages(false, 7, 1, true);
        }
        if (currentLevel == 1 && bossImages == null)
        {
            bossImages = loadImages(false, 13, 1, true);
        }
        if ((currentLevel == 0 || currentLevel == 5) && spriteImages == null)
        {
            spriteImages = loadImages(false, 5, 1, true);
        }
        if (tileBacking == null && (currentLevel < 3 || currentLevel == 7))
        {
            tileBacking = loadImages(false, 16, 1, false)[0];
        }
        System.gc();
        return true;
    }

    /**
     * tiles picks /p<file>.bin over /b<file>.bin. When mirrored, each palette variant is followed
     * by its mirrored copy, for example [variant 0, variant 0 mirrored]. Returns null on any
     * failure.
     */
    public static final Image[] loadImages(boolean tiles, int file, int variants, boolean mirrored)
    {
        // copies is 2 when each variant also gets a mirrored image.
        int copies = mirrored ? 2 : 1;
        Image images[] = new Image[variants * copies];
        try
        {
            DataInputStream datainputstream;
            byte data[];
            int size;
            // Tile files are read whole. Other files start with an int whose low byte counts
            // 12-byte table entries, and those entries are skipped. Example: a count of 2 skips 24
            // bytes and leaves size - 28 bytes of image data.
            if (tiles)
            {
                datainputstream = openStream("/p" + file + ".bin", 0);
                size = entrySize(0);
                data = new byte[size];
            } else
            {
                datainputstream = openStream("/b" + file + ".bin", 0);
                size = entrySize(0);
                int header = datainputstream.readInt();
                data = new byte[size - 12 * (header & 0xff) - 4];
                datainputstream.skip(12 * (header & 0xff));
            }
            datainputstream.read(data);
            closeStream(datainputstream);
            for (int n = 0; n < variants * copies; n++)
            {
                // With loadingSets set, start-up (state 2) keeps only images 0 to 3 and returns
                // early, while any other state skips images 0 to 3 and decodes the rest. Example:
                // 3 mirrored variants give 6 images; state 2 gets 0 to 3, and other states get 4
                // and 5.
                if (loadingSets)
                {
                    if (gameState == 2)
                    {
                        if (n >= 4)
                        {
                            return images;
                        }
                    } else
                    if (n < 4)
                    {
                        continue;
                    }
                }
                // Image n uses palette variant n / copies.
                images[n] = decodeImage(data, 0, n / copies);
                if (mirrored)
                {
                    // The mirrored copy is decoded into the next slot, and n moves past it.
                    images[++n] = decodeMirroredImage(data, 0, n / copies);
                }
            }

            return images;
        }
        catch (Exception e)
        {
            System.gc();
        }
        return null;
    }

    /**
     * Result is indexed [slot][sub-image]. Even slots are plain, odd slots mirrored, and the
     * palette variant is slot / copies. Returns null on any failure.
     */
    public static final Image[][] loadImageSets(String name, int file, int variants, boolean mirrored)
    {
        // The header matches the table loadImages skips. The low byte of the first int is the
        // count; 4 * count bytes of data sizes are read, and the following 8 * count bytes are
        // skipped.
        int copies = mirrored ? 2 : 1;
        Image sets[][] = new Image[variants * copies][];
        try
        {
            int count = 0;
            DataInputStream datainputstream = openStream("/b" + file + ".bin", 0);
            int sizes[] = new int[count = datainputstream.readInt() & 0xff];
            for (int n = 0; n < count; n++)
            {
                sizes[n] = datainputstream.readInt();
            }

            datainputstream.skip(8 * count);
            byte data[][];
            // File 9 with two variants keeps only its first 9 sub-images.
            if (file == 9 && variants == 2)
            {
                count = 9;
            }
            data = new byte[count][];
            for (int n = 0; n < count; n++)
            {
                data[n] = new byte[sizes[n]];
                datainputstream.readFully(data[n]);
            }

            // For files 8 and 9 with two variants, slots 0 and 1 are left null: state 2 already
            // loaded them, and loadLevelImages copies only slots 2 and 3.
            int first = 0;
            if (file == 9 && variants == 2 || file == 8 && variants == 2)
            {
                first = 2;
            }
            for (int slot = first; slot < variants * copies; slot++)
            {
                sets[slot] = new Image[count];
                for (int n = 0; n < count; n++)
                {
                    if (slot % 2 == 0)
                    {
                        sets[slot][n] = decodeImage(data[n], 0, slot / copies);
                    } else
                    {
                        sets[slot][n] = decodeMirroredImage(data[n], 0, slot / copies);
                    }
                }

            }

            closeStream(datainputstream);
            System.gc();
        }
        catch (Exception e)
        {
            sets = null;
        }
        return sets;
    }

    /**
     * The menu picture is loaded only if titleImage is empty, since the same field also holds the
     * splash picture in states 1 and 26.
     */
    static final void loadMenuBackground()
    {
        if (titleImage == null)
        {
            titleImage = loadImages(false, 18, 1, false)[0];
            System.gc();
        }
    }

    /**
     * Builds the runtime tables for the level in entityData. The record list starts with a 2-byte
     * count, and each record begins with a 2-byte length, so the next record starts at k + 2 +
     * length.
     */
    public static final void loadLevel()
    {
        if (spritePool == null)
        {
            spritePool = new Sprite[30];
            for (int i = 0; i < 30; i++)
            {
                spritePool[i] = new Sprite();
            }

        }
        // The pool survives between levels, so every sprite is released here before new ones are
        // handed out.
        for (int j = 0; j < 30; j++)
        {
            spritePool[j].active = false;
        }

        spriteCount = readBigEndian(entityData, 0, 2, true);
        spriteRects = new short[spriteCount][];
        sprites = new Sprite[spriteCount + 15];
        entityOffsets = new short[spriteCount];
        int k = 2;
        int l = spriteCountPrefix.length;
        for (int j1 = 0; j1 < l; j1++)
        {
            spriteCountPrefix[j1] = 0;
        }

        for (int k1 = 0; k1 < spriteCount; k1++)
        {
            entityOffsets[k1] = (short)k;
            // Counts entities by kind in slot kind + 1. The prefix sum below then makes each slot
            // k hold the number of entities whose kind is below k. Example: counts [0, 2, 1, 3]
            // become [0, 2, 3, 6], so 3 entities have kind 0 or 1.
            spriteCountPrefix[entityData[k + 2] + 1]++;
            // The kind-8 entity becomes the player and the camera's focus.
            if (entityData[k + 2] == 8)
            {
                player = acquireSprite();
                player.index = (byte)k1;
                sprites[k1] = player;
                camSprite = player;
            }
            spriteRects[k1] = new short[4];
            byte byte0;
            // The position is packed in bytes 6 to 8 as two 12-bit values: the low nibble of byte
            // 6 tops up x and its high nibble tops up y. Bytes 9 to 12 are signed offsets,
            // multiplied by 4, that give the rect's corners. Example: bytes 0x12, 0x34, 0x56 give
            // x = 564 and y = 342.
            int l1 = (((byte0 = entityData[k + 6]) & 0xf) << 8) + (entityData[k + 6 + 1] & 0xff);
            int k2 = (((byte0 >> 4) & 0xf) << 8) + (entityData[k + 6 + 2] & 0xff);
            spriteRects[k1][0] = (short)(l1 + entityData[k + 6 + 3] * 4);
            spriteRects[k1][1] = (short)(k2 + entityData[k + 6 + 4] * 4);
            spriteRects[k1][2] = (short)(l1 + entityData[k + 6 + 5] * 4);
            spriteRects[k1][3] = (short)(k2 + entityData[k + 6 + 6] * 4);
            // A kind-2 record with byte 3 at most 2 and a positive byte 13 gets a blank mutable
            // image the size of its rect, stored in overlayImage.
            if (entityData[k + 2] == 2 && entityData[k + 3] <= 2
                    && entityData[k + 13] > 0)
            {
                overlayImage = Image.createImage(spriteRects[k1][2] - spriteRects[k1][0],
                                                           spriteRects[k1][3] - spriteRects[k1][1]);
            }
            k += 2 + readBigEndian(entityData, k, 2, true);
        }

        for (int l2 = 1; l2 < l; l2++)
        {
            spriteCountPrefix[l2] += spriteCountPrefix[l2 - 1];
        }

    }

    /**
     * /a.bin holds an unsigned short count, then for each definition a 2-byte value that is
     * skipped before SpriteData reads its frames. spriteCountPrefix is sized one longer than the
     * count for loadLevel's counting by kind. Failures are swallowed.
     */
    private static final void loadSpriteDefs()
    {
        try
        {
            DataInputStream datainputstream = new DataInputStream(SC3.instance.getClass().getResourceAsStream("/a.bin"));
            int count = datainputstream.readUnsignedShort();
            spriteDefs = new SpriteData[count];
            spriteCountPrefix = new byte[count + 1];
            for (int j = 0; j < count; j++)
            {
                datainputstream.readUnsignedShort();
                SpriteData spritedata = new SpriteData();
                spriteDefs[j] = spritedata;
                spritedata.readFrames(datainputstream);
            }

            datainputstream.close();
        }
        catch (Exception e)
        {
            return;
        }
    }

    /**
     * /AnimSplit.bin holds an int count, then for each entry an int length and that many rows of
     * four shorts. A failure prints the trace and keeps what was read so far.
     */
    static final void loadAnimSplit()
    {
        InputStream inputstream = "a".getClass().getResourceAsStream("/AnimSplit.bin");
        DataInputStream splitIn = new DataInputStream(inputstream);

        try
        {
            int count = splitIn.readInt();
            animSplit = new short[count][][];
            for (int i = 0; i < count; i++)
            {
                int len = splitIn.readInt();
                animSplit[i] = new short[len][4];

                if (len > 0)
                {
                    for (int j = 0; j < len; j++)
                    {
                        for (int i2 = 0; i2 < 4; i2++)
                        {
                            animSplit[i][j][i2] = splitIn.readShort();
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        // Closed whether the read ended or failed.
        try
        {
            splitIn.close();
        }
        catch (Exception exception) { }
    }

    private static final void loadEntities()
    {
        try
        {
            // Entries 0-7 of /c.bin are the levels' entity blocks. Entry 8 holds the sequences
            // that loadSequences reads.
            DataInputStream datainputstream = openStream("/c.bin", currentLevel);
            int size;
            entityData = new byte[size = entrySize(currentLevel)];
            datainputstream.readFully(entityData, 0, size);
            closeStream(datainputstream);
        }
        catch (Exception e)
        {
            return;
        }
    }

    /**
     * /s.bin holds an unsigned short count followed by modified UTF-8 strings, after which the
     * version is put into strings[33]. Any failure is swallowed, leaving strings partly filled or
     * null.
     */
    static final void loadStrings()
    {
        try
        {
            int length;
            DataInputStream datainputstream = new DataInputStream("/s.bin".getClass().getResourceAsStream("/s.bin"));

            strings = new String[(length = datainputstream.readUnsignedShort())];
            for (int j = 0; j < length; j++)
            {
                strings[j] = datainputstream.readUTF();
            }

            datainputstream.close();
            patchVersion();
        }
        catch (Exception exception) { }
    }

    // puts the MIDlet version in place of the '|' in the about text
    static final void patchVersion()
    {
        // The application property is tried first. Without it, the version is cut from the
        // manifest's first 400 bytes: it starts 16 characters after the key, past the colon and a
        // space, and ends one character before the newline, dropping the carriage return of a CRLF
        // line.
        String s = SC3.instance.getAppProperty("MIDlet-Version");
        if (s == null || s.compareTo("null") == 0)
        {
            try
            {
                byte abyte0[] = new byte[400];
                InputStream inputstream = "a".getClass().getResourceAsStream("/META-INF/MANIFEST.MF");
                inputstream.read(abyte0);
                inputstream.close();
                String s1 = new String(abyte0);
                int k = s1.indexOf("MIDlet-Version:");
                s = s1.substring(k + 16, s1.indexOf("\n", k) - 1);
                System.gc();
            }
            catch (Exception exception)
            {
                exception.printStackTrace();
            }
        }
        // strings[33] must contain '|'; the text is rebuilt with the version in its place.
        String s1 = strings[33];
        int j = s1.indexOf("|");
        strings[33] = s1.substring(0, j) + s + s1.substring(j + 1);
    }

    /**
     * Finishes loading on frame 7. Sprite definitions load their images, sprites already placed
     * (after loadLevel, only the player) read their state from entityData, the camera snaps to the
     * player's room, and the lock starts closed. The level track is 1 for level 0 and 1 + (level +
     * 1) / 2 otherwise, so levels 1-2, 3-4 and 5-6 share tracks 2, 3 and 4; level 7 gets no track.
     */
    public static final void initLevel()
    {
        try
        {
            for (int i = 0; i < spriteDefs.length; i++)
            {
                spriteDefs[i].loadImages();
            }

            for (int i = 0; i < spriteCount; i++)
            {
                if (sprites[i] != null)
                {
                    sprites[i].load(entityData, entityOffsets[i]);
                }
            }
            updateCamera(true);
            lockClosed = true;
            if (currentLevel < 7)
            {
                playMusic(1 + (currentLevel == 0 ? 0 : (currentLevel + 1) / 2));
            }
        }
        catch (Exception e)
        {
            return;
        }
    }

    /**
     * Frees level state. With gameState 13 (a failed level) the tile sheets and level image sets
     * are kept for a retry. With 42 only those are freed, and the rest, already released in state
     * 13, is skipped.
     */
    public static final void unloadLevel()
    {
        if (gameState != 13)
        {
            tileSheet = null;
            tileSheetAlt = null;
            tileFlags = null;
            tileBacking = null;
            bossImages = null;
            sideImages = null;
            enemyImages = null;
            menuBg = null;
            extraImages = null;
            bonusImages = null;
            spriteImages = null;
            pickupImages = null;
            guardImages[2] = null;
            guardImages[3] = null;
            playerImages[2] = null;
            playerImages[3] = null;
        }
        if (gameState == 42)
        {
            return;
        }
        for (int i = 0; i < sprites.length; i++)
        {
            if (i < spriteCount)
            {
                spriteRects[i] = null;
            }
        }

        mapData = null;
        sprites = null;
        spriteRects = null;
        entityOffsets = null;
        player = null;
        camSprite = null;
        entityData = null;
        lockBounds = null;
        Sprite.hazard = null;
        Sprite.overlaySprite = null;
        Sprite.target = null;

        // The definitions themselves stay loaded; only their images are dropped, and initLevel
        // reloads them.
        for (int j = 0; j < spriteDefs.length; j++)
        {
            spriteDefs[j].image = null;
        }

        activeSprite = null;
        sequenceActive = false;
        currentSequence = null;
        for (int k = 0; k < 10; k++)
        {
            Sprite.slots[k] = null;
        }

        sequences = null;
        targetX = -1;
        lockBounds = null;
        overlayImage = null;
        lockSpriteIndex = -1;
        lockSprite = -1;
        if (sequences != null)
        {
            for (int l = 0; l < sequences.length; l++)
            {
                sequences[l] = null;
            }

        }
        sequences = null;
        currentSequence = null;
        System.gc();
    }

    /**
     * Bit 4 of record byte 4 makes an entity always visible. Otherwise its rect is tested against
     * the 128x128 room that holds the camera, or against the exact camera window in camera mode 1
     * or state 20. Example: camera x 300 tests the room from 256 to 384.
     */
    private static final boolean isSpriteVisible(int i, int j, int k)
    {
        if ((entityData[entityOffsets[k] + 4] & 4) != 0)
        {
            return true;
        }
        int l = i - (i % 128);
        int i1 = j - (j % 128);
        if (camMode == 1 || gameState == 20)
        {
            l = i;
            i1 = j;
        }
        if (l > spriteRects[k][2] || i1 > spriteRects[k][3]
                || l + 128 < spriteRects[k][0] || i1 + 128 < spriteRects[k][1])
        {
            return false;
        } else
        {
            return true;
        }
    }

    /**
     * Coming back into view forces a repaint. The score and results screens restart their reveal
     * from the frame that clears the screen, so the whole screen is drawn again.
     */
    public final void showNotify()
    {
        redraw = true;
        if (gameState == 18)
        {
            stateFrame = 8;
        }
        if (gameState == 23)
        {
            stateFrame = 0;
        }
        paused = false;
    }

    /**
     * All key state is dropped, so no key stays held on return. Gameplay and sequence states go to
     * the pause menu with their return state and frame saved; in gameplay, lastTickTime marks the
     * start of the pause for the clock.
     */
    public final void hideNotify()
    {
        paused = true;
        heldMask = 0;
        pressedMask = 0;
        doubleTapMask = 0;
        releasedMask = 0;
        tapFrames = 0;
        lastTapMask = 0;
        if (gameState == 11 || gameState == 20 || gameState == 19)
        {
            if (gameState == 11)
            {
                lastTickTime = now;
            }
            returnState = gameState;
            gameState = 12;
            stateLinger = 2;
            savedFrame = stateFrame;
        }
    }

    /**
     * Record 1 of store SC3CT holds 17 bytes: seven best scores as little-endian 16-bit values in
     * bytes 0 to 13, levelsUnlocked in byte 14, difficulty in byte 15, and byte 16, which
     * saveRecords sets on level 7. An empty store leaves the defaults.
     */
    private static final void loadRecords()
    {
        try
        {
            RecordStore recordstore;
            if ((recordstore = RecordStore.openRecordStore("SC3CT", true)).getNumRecords() == 0)
            {
                recordstore.closeRecordStore();
                return;
            }
            recordstore.getRecord(1, recordBuf, 0);
            recordstore.closeRecordStore();
            for (int i = 0; i < 7; i++)
            {
                // Scores are read back unsigned. Example: bytes 0x14, 0x05 give 1300.
                bestScores[i] = (recordBuf[i << 1] & 0xff) +
                        ((recordBuf[(i << 1) + 1] << 8) & 0xff00);
            }

            levelsUnlocked = recordBuf[14];
            difficulty = recordBuf[15];
        }
        catch (Exception exception) { }
    }

    /**
     * Only the low 16 bits of each score are stored. The record is added on the first save and
     * overwritten after that; any storage error is swallowed.
     */
    public static final void saveRecords()
    {
        for (int i = 0; i < 7; i++)
        {
            recordBuf[i << 1] = (byte)bestScores[i];
            recordBuf[(i << 1) + 1] = (byte)((bestScores[i] & 0xff00) >> 8);
        }

        recordBuf[14] = (byte)levelsUnlocked;
        recordBuf[15] = (byte)difficulty;
        if (currentLevel == 7)
        {
            recordBuf[16] = 1;
        }
        try
        {
            RecordStore recordstore;
            if ((recordstore = RecordStore.openRecordStore("SC3CT", true)).getNumRecords() == 0)
            {
                recordstore.addRecord(recordBuf, 0, 17);
            } else
            {
                recordstore.setRecord(1, recordBuf, 0, 17);
            }
            recordstore.closeRecordStore();
        }
        catch (Exception exception) { }
    }

    /**
     * Reads length bytes big-endian. Example: 0x01, 0x02 gives 258. Four bytes with the top bit
     * set give a negative int.
     */
    static final int readBigEndian(byte data[], int offset, int length, boolean flag)
    {
        int value = 0;
        for (int n = 0; n < length; n++)
        {
            value = (value << 8) | data[offset + n] & 0xff;
        }

        return value;
    }

    // derives pressed/released edges and detects a double tap of the same key within 4 frames
    private static final void updateInput()
    {
        // tapFrames counts frames since the last press. A second press of the same mask fewer than
        // 4 frames later becomes a double tap for one frame. Example: presses on frames 10 and 12
        // give tapFrames 2, a double tap, and the next press starts a new count. pressedMask and
        // releasedMask are recomputed each frame from lastHeld, so each edge lasts exactly one
        // frame.
        tapFrames++;
        pressedMask = ~lastHeld & heldMask;
        releasedMask = lastHeld & ~heldMask;
        lastHeld = heldMask;
        if (pressedMask != 0)
        {
            if (lastTapMask != 0 && tapFrames < 4 && lastTapMask == pressedMask)
            {
                doubleTapMask = pressedMask;
                lastTapMask = 0;
                return;
            }
            tapFrames = 0;
            doubleTapMask = 0;
            lastTapMask = pressedMask;
            return;
        }
        if (doubleTapMask != 0)
        {
            doubleTapMask = 0;
        }
    }

    protected final void keyPressed(int keyCode)
    {
        // A press replaces the whole held mask with the new key, so only the latest key counts as
        // held.
        heldMask = keyToMask(keyCode);
        int mask;
        if (((mask = keyToMask(keyCode)) & 0xf) != 0)
        {
            heldMask &= ~0xf;
        }
        heldMask |= mask;
    }

    protected final void keyRepeated(int keyCode)
    {
        // A repeat likewise resets the held mask to that key alone.
        heldMask = keyToMask(keyCode);
    }

    protected final void keyReleased(int keyCode)
    {
        heldMask &= ~keyToMask(keyCode);
        releasedMask |= keyToMask(keyCode);
    }

    static final boolean anyPressed()
    {
        return pressedMask != 0;
    }

    static final boolean isHeld(int mask)
    {
        return (heldMask & mask) != 0;
    }

    static final boolean wasTapped(int mask)
    {
        return (doubleTapMask & mask) != 0;
    }

    static final boolean isPressed(int mask)
    {
        return (pressedMask & mask) != 0;
    }

    /**
     * Clears every mask and the tap tracking. commandAction calls this before faking a key, so the
     * fake key registers as a fresh press.
     */
    static final void resetInput()
    {
        tapFrames = 0;
        lastHeld = 0;
        lastTapMask = 0;
        doubleTapMask = 0;
        releasedMask = 0;
        pressedMask = 0;
        heldMask = 0;
    }

    /**
     * Each direction and FIRE accept three codes: a negative one, a small positive one, and a MIDP
     * number-key code (50, 52, 53, 54 and 56 serve as up, left, fire, right and down).
     */
    private static final int keyToMask(int keyCode)
    {
        switch (keyCode)
        {
        case -7:
        case 22:
            return LEFT_SOFTKEY;

        case -6:
        case 21:
            return RIGHT_SOFTKEY;

        case -5:
        case 20:
        case 53:
            return FIRE_KEY;

        case -3:
        case 2:
        case 52:
            return LEFT_KEY;

        case -1:
        case 1:
        case 50:
            return UP_KEY;

        case -4:
        case 5:
        case 54:
            return RIGHT_KEY;

        case -2:
        case 6:
        case 56:
            return DOWN_KEY;

        // The remaining digit keys, '*' and '#' get single bits of their own. Menus test
        // FIRE_KEY | LEFT_SOFTKEY as select, RIGHT_SOFTKEY as back and 0x2000 as key 9.
        case 48:
            return 16;

        case 49:
            return 32;

        case 51:
            return 128;

        case 55:
            return 2048;

        case 57:
            return 8192;

        case 35:
            return 32768;

        case 42:
            return 16384;

        case 23:
            return MIDDLE_KEY;

        default:
            return 0;
        }
    }

    /**
     * The line shows for as long as godTimer stays non-negative after its per-frame decrement.
     */
    private static final void drawGodMode()
    {
        godTimer--;
        if (godTimer >= 0)
        {
            screenGraphics.setClip(0, 0, 128, 128);
            drawText("GOD " + (godMode ? "ON" : "OFF"), 10, 20, 128, 1);
        }
    }

    /**
     * A new alert (when none is running) is counted once in stats[5], which scores -15 per alert.
     * Every call refills the meter to 150 on difficulty 1 and up, or 100 otherwise, and starts the
     * 20-frame countdown used in timed mode unless one is already running.
     */
    static final void raiseAlert()
    {
        if (alertTimer == 0)
        {
            stats[5]++;
        }
        alertTimer = difficulty >= 1 ? 150 : 100;
        if (countdown == 0)
        {
            countdown = 20;
        }
    }

    /**
     * Queues a line for drawWorld as five ints in pendingLineCoords. At most 5 lines are held
     * until drawWorld empties the queue; further calls are ignored.
     */
    public static final void addLine(int color, int x1, int y1, int x2, int y2)
    {
        if (pendingLines < 5)
        {
            pendingLineCoords[pendingLines * 5] = color;
            pendingLineCoords[pendingLines * 5 + 1] = x1;
            pendingLineCoords[pendingLines * 5 + 2] = y1;
            pendingLineCoords[pendingLines * 5 + 3] = x2;
            pendingLineCoords[pendingLines * 5 + 4] = y2;
            pendingLines++;
        }
    }

    // opens a packed resource: a count, a table of end offsets, then the entries
    static final DataInputStream openStream(String name, int entry)
            throws Exception
    {
        DataInputStream datainputstream;
        // dirBytes keeps the end-offset table for entrySize until closeStream clears it, so entry
        // sizes must be read between the two calls.
        entryCount = (datainputstream = new DataInputStream(name.getClass().getResourceAsStream(name))).readUnsignedShort();
        dirBytes = new byte[entryCount * 4];
        datainputstream.readFully(dirBytes, 0, entryCount * 4);
        int start = 0;
        // Entry n starts where entry n - 1 ends. Example: ends 100 and 250 make entry 1 start at
        // 100 with size 150.
        if (entry > 0)
        {
            start = readBigEndian(dirBytes, (entry - 1) * 4, 4, true);
        }
        // Offsets count from the first byte after the table, so skipping start bytes lands on the
        // entry.
        datainputstream.skip(start);
        return datainputstream;
    }

    /**
     * Reads the table of the stream opened last. After closeStream the table is gone and this
     * throws.
     */
    static final int entrySize(int entry)
    {
        int start = 0;
        if (entry > 0)
        {
            start = readBigEndian(dirBytes, (entry - 1) * 4, 4, true);
        }
        int end = readBigEndian(dirBytes, entry * 4, 4, true);
        return end - start;
    }

    static final void closeStream(DataInputStream in)
            throws Exception
    {
        in.close();
        dirBytes = null;
        System.gc();
    }

    /**
     * Entries 0 to 4 of /sound.bin are contiguous, so they are read back to back, and each becomes
     * a MIDI Player. A track that fails leaves a null entry.
     */
    static final void loadSounds()
    {
        try
        {
            DataInputStream datainputstream = openStream("/sound.bin", 0);
            players = new Player[5];
            for (int j = 0; j < 5; j++)
            {
                byte abyte0[] = new byte[entrySize(j)];
                datainputstream.read(abyte0);
                createPlayer(j, abyte0);
            }

            datainputstream.close();
            System.gc();
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * A loop count of 1 plays the track once. realize is done here, before any start.
     */
    static final boolean createPlayer(int i, byte abyte0[])
    {
        try
        {
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0);
            players[i] = Manager.createPlayer(bytearrayinputstream, "audio/midi");
            players[i].setLoopCount(1);
            players[i].realize();
            System.gc();
            return true;
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
            players[i] = null;
            System.gc();
        }
        return false;
    }

    /**
     * Does nothing when music is off or the sound question was answered no, and ignores track
     * numbers outside players.
     */
    static final void playMusic(int i)
    {
        stopMusic(musicIndex, true);
        if (!musicOn || !soundReady)
        {
            return;
        }
        if (players == null || i >= players.length || i < 0)
        {
            return;
        }
        try
        {
            if (musicIndex >= 0)
            {
                if (players[musicIndex].getState() == Player.STARTED)
                {
                    return;
                }
                players[musicIndex].stop();
                players[musicIndex].deallocate();
                musicIndex = -1;
            }
            if (i >= 0 && players[i] != null)
            {
                players[i].start();
                musicIndex = i;
            }
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Stops the current track and marks none as playing. An exception from stop is swallowed.
     */
    static final void stopMusic(int i, boolean flag)
    {
        try
        {
            if (musicIndex >= 0 && players != null && players[musicIndex] != null)
            {
                players[musicIndex].stop();
                musicIndex = -1;
            }
        }
        catch (MediaException mediaexception) { }
    }

    /**
     * Called every frame of state 10. A track that failed to load has a null entry and is passed
     * over.
     */
    static final void stopAllSounds()
    {
        try
        {
            for (int i = 0; i < 5; i++)
            {
                if (players != null && players[i] != null)
                {
                    players[i].stop();
                    musicIndex = -1;
                }
            }
        }
        catch (MediaException mediaexception) { }
        System.gc();
    }

    /**
     * Levels 0 to 2 and 7 use tile files p0 and p1, levels 3 and 4 use p2 and p3, and levels 5 and
     * 6 use p4 and p5. Each sheet comes with a mirrored copy for flipped tiles, and its column
     * count is its width in 8-pixel tiles. dirty forces a full map render with the new sheets.
     */
    public static final void loadTileSets()
    {
        try
        {
            int j = 0;
            if (currentLevel == 3 || currentLevel == 4)
            {
                j = 2;
            }
            if (currentLevel == 5 || currentLevel == 6)
            {
                j = 4;
            }
            if (tileSheet == null)
            {
                Image aimage[];
                tileSheet = (aimage = loadImages(true, j, 1, true))[0];
                tileSheetFlipped = aimage[1];
                tileSheetCols = tileSheet.getWidth() / 8;
            }
            if (tileSheetAlt == null)
            {
                Image aimage1[];
                tileSheetAlt = (aimage1 = loadImages(true, j + 1, 1, true))[0];
                tileSheetAltFlipped = aimage1[1];
                tileSheetAltCols = tileSheetAlt.getWidth() / 8;
            }
            dirty = true;
        }
        catch (Exception exception) { }
        System.gc();
    }

    /**
     * Map file layout: unsigned shorts for a version, the width and the height in tiles, then one
     * byte naming the /mapping.bin entry, then the cells, which fill the entry size minus those 7
     * bytes. tileFlags is loaded only when null, after skipping 6 bytes of the mapping entry.
     */
    public static final void loadMap()
    {
        try
        {
            DataInputStream datainputstream = openStream("/map" + currentLevel + ".bin", 0);
            int j = entrySize(0) - 7;
            mapVersion = datainputstream.readUnsignedShort();
            mapWidth = datainputstream.readUnsignedShort();
            mapHeight = datainputstream.readUnsignedShort();
            byte byte0 = datainputstream.readByte();
            mapData = new byte[j];
            datainputstream.readFully(mapData, 0, j);
            datainputstream.close();
            if (tileFlags == null)
            {
                datainputstream = openStream("/mapping.bin", byte0);
                int k;
                tileFlags = new byte[(k = entrySize(byte0)) - 6];
                datainputstream.skip(6L);
                datainputstream.read(tileFlags, 0, k - 6);
            }
            closeStream(datainputstream);
        }
        catch (Exception exception) { }
    }

    /**
     * 136 pixels is 17 tiles, one more than the 16 that fill the 128-pixel width, so the 17
     * columns drawMap keeps fit while the view sits between tile edges.
     */
    public static final void createMapBuffer()
    {
        mapBufferWidth = 136;
        mapBufferHeight = 136;
        mapBuffer = Image.createImage(mapBufferWidth, mapBufferHeight);
        mapBufferGraphics = mapBuffer.getGraphics();
    }

    // the map is kept in a wrapping tile buffer; only newly exposed rows and columns are redrawn
    static final void drawMap(Graphics graphics, int i, int j)
    {
        // While the locked sprite's region is on screen, the map is drawn with lockClosed off,
        // then overlayImage is drawn over that region. The flag is restored before return, and the
        // height is cut so the overlay stops at the 109-pixel play area.
        if (lockClosed && lockSprite >= 0 && lockSprite == lockSpriteIndex
                && graphics == screenGraphics
                && overlayImage != null && gameState == 11)
        {
            lockClosed = false;
            drawMap(graphics, i, j);
            lockClosed = true;
            int k = spriteRects[lockSpriteIndex][0] - cameraX;
            int i1 = spriteRects[lockSpriteIndex][1] - cameraY;
            int j1;
            if ((j1 = lockBounds[3] - lockBounds[1]) + i1 > 109)
            {
                j1 = 109 - i1;
            }
            graphics.setClip(k, i1, lockBounds[2] - lockBounds[0], j1);
            graphics.drawImage(overlayImage, k, i1, 20);
            return;
        }
        // The view spans tiles l to l + 16 and j2 to j2 + 16 inclusive, 17 in each direction.
        int l = i / 8;
        int i2 = l + 16;
        int j2 = j / 8;
        int k2 = j2 + 16;
        // A full redraw is needed after loading, after a room change in updateCamera, and after
        // drawMenu has used mapBuffer as its backdrop.
        if (dirty)
        {
            dirty = false;
            renderTiles(l, j2, i2, k2);
            viewTileX = l;
            viewTileY = j2;
            viewTileX2 = i2;
            viewTileY2 = k2;
        }
        // When the view moves sideways, only the newly exposed columns are rendered. Example:
        // moving the camera from x 80 to 88 shifts the left tile from 10 to 11 and renders only
        // column 27.
        if (viewTileX != l)
        {
            int l1;
            int j3;
            if (viewTileX < l)
            {
                l1 = viewTileX2 + 1;
                j3 = i2;
            } else
            {
                l1 = l;
                j3 = viewTileX - 1;
            }
            renderTiles(l1, j2, j3, k2);
            viewTileX = l;
            viewTileX2 = i2;
        }
        if (viewTileY != j2 || viewTileY2 != k2)
        {
            int i1;
            int k3;
            if (viewTileY < j2)
            {
                i1 = viewTileY2 + 1;
                k3 = k2;
            } else
            {
                i1 = j2;
                k3 = viewTileY - 1;
            }
            renderTiles(l, i1, i2, k3);
            viewTileY = j2;
            viewTileY2 = k2;
        }
        // Buffer coordinates wrap at 136, so the view may straddle the buffer's right or bottom
        // edge, and each case below copies one, two or four pieces. Example: camera x 100 starts
        // at buffer x 100 and its right end wraps to 92, so 36 pixels come from x 100 to 135 and
        // 92 from x 0.
        int k1 = i % mapBufferWidth;
        int l2 = j % mapBufferHeight;
        int i3 = (i + 128) % mapBufferWidth;
        int l3 = (j + 109) % mapBufferHeight;

        if (i3 > k1)
        {
            if (l3 > l2)
            {
                blitBuffer(graphics, k1, l2, 128, 109, 0, 0);
                return;
            }
            blitBuffer(graphics, k1, l2, 128, 109 - l3, 0, 0);
            blitBuffer(graphics, k1, 0, 128, l3, 0, 109 - l3);
            return;
        }
        if (l3 > l2)
        {
            blitBuffer(graphics, k1, l2, 128 - i3, 109, 0, 0);
            blitBuffer(graphics, 0, l2, i3, 109, 128 - i3, 0);
            return;
        }
        blitBuffer(graphics, k1, l2, 128 - i3, 109 - l3, 0, 0);
        blitBuffer(graphics, k1, 0, 128 - i3, l3, 0, 109 - l3);
        blitBuffer(graphics, 0, l2, i3, 109 - l3, 128 - i3, 0);
        blitBuffer(graphics, 0, 0, i3, l3, 128 - i3, 109 - l3);
    }

    /**
     * Renders tiles i to k by j to l, inclusive, into their wrapped buffer cells. Each cell has
     * two layer bytes: byte +1 is drawn first from tileSheet, then byte +0 over it from
     * tileSheetAlt. A byte's low 7 bits pick the tile, with 127 meaning empty, and its top bit
     * draws the tile mirrored.
     */
    private static final void renderTiles(int i, int j, int k, int l)
    {
        int j0 = j * 8 % mapBufferHeight;
        for (int l0 = j; l0 <= l; l0++)
        {
            int i1 = i * 8 % mapBufferWidth;
            for (int i3 = i; i3 <= k; i3++)
            {
                int k3 = tileIndex(i3, l0);
                mapBufferGraphics.setClip(i1, j0, 8, 8);
                if (k3 >= 0)
                {
                    for (byte l5 = 1; l5 >= 0; l5--)
                    {
                        int i5;
                        if ((i5 = mapData[k3 + l5] & 0x7f) != 0x7f)
                        {
                            int i4 = l5 == 1 ? tileSheetCols : tileSheetAltCols;
                            // Tile n sits at row n / cols and column n % cols of its sheet.
                            // Example: with 16 columns, tile 20 gives source (32, 8); mirrored, it
                            // is read from the flipped sheet at x (16 - 1) * 8 - 32 = 88.
                            int j4 = i5 / i4 * 8;
                            int l3 = i5 % i4 * 8;
                            int i2 = 0;
                            if ((mapData[k3 + l5] & 0x80) != 0)
                            {
                                i2 = 2;
                            }
                            // The second-drawn layer (byte +0) is skipped inside lockBounds unless
                            // lockClosed is set.
                            if (l5 > 0)
                            {
                                int j5 = mapData[k3 + l5] & 0x7f;
                                // Layer-1 tiles 2 to 6 first get the backing image, with its row
                                // picked by the cell's row modulo 8, but only in the upper half of
                                // each 16-row band.
                                if (tileBacking != null && j5 > 1 && j5 < 7 && l0 % 16 < 8)
                                {
                                    drawImageClipped(mapBufferGraphics, tileBacking, 0, (l0 % 8) * 8, 8, 8, 0,
                                                            i1, j0, 20);
                                }
                                if (i2 == 0)
                                {
                                    drawImageClipped(mapBufferGraphics, tileSheet, l3, j4, 8, 8, i2,
                                                            i1, j0, 20);
                                } else
                                {
                                    drawImageClipped(mapBufferGraphics, tileSheetFlipped, (tileSheetCols - 1) * 8
                                                            - l3, j4, 8, 8, i2, i1, j0, 20);
                                }
                            } else
                            if (!insideBounds(i3 * 8, l0 * 8)
                                    || lockClosed)
                            {
                                if (i2 == 0)
                                {
                                    drawImageClipped(mapBufferGraphics, tileSheetAlt, l3, j4, 8, 8, i2,
                                                            i1, j0, 20);
                                } else
                                {
                                    drawImageClipped(mapBufferGraphics, tileSheetAltFlipped, (tileSheetAltCols - 1)
                                                            * 8 - l3, j4, 8, 8, i2, i1, j0, 20);
                                }
                            }
                        }
                    }

                }
                i1 += 8;
                if (i1 >= mapBufferWidth)
                {
                    i1 -= mapBufferWidth;
                }
            }

            j0 += 8;
            if (j0 >= mapBufferHeight)
            {
                j0 -= mapBufferHeight;
            }
        }

    }

    /**
     * Copies the k by l rectangle at (i, j) of mapBuffer to (i1, j1) by clipping the target and
     * drawing the whole buffer offset.
     */
    private static final void blitBuffer(Graphics graphics, int i, int j, int k, int l, int i1, int j1)
    {
        graphics.setClip(i1, j1, k, l);
        graphics.drawImage(mapBuffer, i1 - i, j1 - j, 20);
    }

    /**
     * The bounds are strict, so a point on an edge of lockBounds counts as outside. Example:
     * bounds 80 to 160 treat 80 and 160 as outside and 88 to 152 as inside.
     */
    private static final boolean insideBounds(int i, int j)
    {
        if (lockBounds == null || i <= lockBounds[0]
                || j <= lockBounds[1] || i >= lockBounds[2]
                || j >= lockBounds[3])
        {
            return false;
        } else
        {
            return true;
        }
    }

    /**
     * Touching Sprite.hazard blocks at once, and raises the alert when the touching sprite is the
     * camera's focus. Otherwise the sprite's hot spot is tested against layer byte +0 of its cell.
     * Cells outside the map and empty cells never block, and the shape comes from tileFlags.
     */
    public static final boolean isBlocked(Sprite sprite)
    {
        if (Sprite.hazard != null && sprite.intersects(Sprite.hazard))
        {
            if (sprite == camSprite)
            {
                raiseAlert();
            }
            return true;
        }
        int j = (sprite.posX >> 8) + sprite.offsets[4];
        int k = (sprite.posY >> 8) + sprite.offsets[5];
        int tileX = j / 8;
        int tileY = k / 8;
        int l1;
        if ((l1 = tileIndex(tileX, tileY)) < 0)
        {
            return false;
        }
        byte byte0;
        if ((byte0 = mapData[l1]) == -1 || byte0 == 0x7f)
        {
            return false;
        }
        // For mirrored tiles, x within the tile is reversed so the shape mirrors with the tile.
        // Shapes: 0 solid, 2 lower half, 3 upper half, 4 to 7 the four diagonal halves; any other
        // shape never blocks. Example: shape 4 at x 3, y 2 blocks because 2 <= 3.
        int l = j % 8;
        if ((byte0 & 0x80) != 0)
        {
            l = 8 - l;
        }
        int i1 = k % 8;
        // upper nibble of the tile flags gives the collision shape
        int i2 = (tileFlags[byte0 & 0x7f] >> 4) & 0xf;
        boolean flag = false;
        switch (i2)
        {
        case 0:
            flag = true;
            break;

        case 2:
            flag = i1 >= 4;
            break;

        case 3:
            flag = i1 <= 4;
            break;

        case 4:
            flag = i1 <= l;
            break;

        case 5:
            flag = i1 >= l;
            break;

        case 6:
            flag = i1 >= 8 - l;
            break;

        case 7:
            flag = i1 <= 8 - l;
            break;

        default:
            break;
        }
        // Inside lockBounds a solid shape counts only while lockClosed is set.
        if (flag && (!insideBounds(tileX * 8, tileY * 8) || lockClosed))
        {
            return true;
        }
        return false;
    }

    /**
     * Returns the low nibble of tileFlags for layer byte +1 at tile (i, j): 1 outside the map or
     * on an empty cell, and 0 in place of 15.
     */
    public static final int getTileFlag(int i, int j)
    {
        int k;
        if ((k = tileIndex(i, j)) < 0)
        {
            return 1;
        }
        byte byte0;
        if ((byte0 = mapData[k + 1]) == -1 || byte0 == 0x7f)
        {
            return 1;
        }
        int l;
        if ((l = tileFlags[byte0 & 0x7f] & 0xf) == 15)
        {
            return 0;
        } else
        {
            return l;
        }
    }

    /**
     * Returns the offset of a cell's two bytes in row-major order, or -1 outside the map. Example:
     * width 40 and tile (3, 2) give (2 * 40 + 3) * 2 = 166.
     */
    public static final int tileIndex(int i, int j)
    {
        if (i < 0 || i >= mapWidth || j < 0 || j >= mapHeight)
        {
            return -1;
        }
        return ((j * mapWidth) + i) << 1;
    }

    /**
     * Rebuilds the packed image at offset i as a PNG in the shared pngBuf and decodes it. Any
     * failure returns null. pngBuf and the header fields are shared, so calls must not overlap.
     */
    public static final Image decodeImage(byte abyte0[], int i)
    {
        try
        {
            encodeImage(abyte0, i);
            return Image.createImage(pngBuf, 0, pngBuf.length);
        }
        catch (Exception exception)
        {
            return null;
        }
    }

    /**
     * Mirrored counterpart of decodeImage, except that exceptions pass through to the caller.
     */
    public static final Image decodeMirroredImage(byte abyte0[], int i)
            throws Exception
    {
        encodeMirroredImage(abyte0, i, -1);
        return Image.createImage(pngBuf, 0, pngBuf.length);
    }

    // variant j swaps in the j-th alternative palette stored after the pixel data
    public static final Image decodeImage(byte abyte0[], int i, int j)
            throws Exception
    {
        // A variant of 0 or below uses the stored palette as is.
        if (j <= 0)
        {
            return decodeImage(abyte0, i);
        }

        readHeader(abyte0, i);
        // k is the pixel data size: each row holds ceil(width * depth / 8) bytes plus one filter
        // byte. The chosen palette is copied over the main one, the image is built, and the saved
        // copy is put back, so the source array is unchanged afterwards. The swap does not spoil
        // the stored IDAT checksums, since writeHeader computes the PLTE CRC itself.
        int k = (((imgWidth * bitDepth + 7) / 8) + 1) * imgHeight;
        byte abyte1[] = new byte[paletteLen];
        System.arraycopy(abyte0, i + 4, abyte1, 0, paletteLen);
        System.arraycopy(abyte0, i + 4 + k + 16 + paletteLen * j, abyte0, i + 4, paletteLen);
        Image image = decodeImage(abyte0, i);
        System.arraycopy(abyte1, 0, abyte0, i + 4, paletteLen);
        return image;
    }

    public static final Image decodeMirroredImage(byte abyte0[], int i, int j)
            throws Exception
    {
        if (j <= 0)
        {
            return decodeMirroredImage(abyte0, i);
        }
        readHeader(abyte0, i);
        // Same palette swap as the plain variant decoder.
        int k = (((imgWidth * bitDepth + 7) / 8) + 1) * imgHeight;
        byte abyte1[] = new byte[paletteLen];
        System.arraycopy(abyte0, i + 4, abyte1, 0, paletteLen);
        System.arraycopy(abyte0, i + 4 + k + 16 + paletteLen * j, abyte0, i + 4, paletteLen);
        Image image = decodeMirroredImage(abyte0, i);
        System.arraycopy(abyte1, 0, abyte0, i + 4, paletteLen);
        return image;
    }

    /**
     * Writes the low count bytes of value big-endian at outPos and advances it.
     */
    private static final void writeBytes(int value, int count)
    {
        for (; count > 0; count--)
        {
            pngBuf[outPos++] = (byte)(value >> ((count - 1) * 8));
        }
    }

    /**
     * Builds the standard CRC-32 table with the reflected polynomial 0xedb88320. Clearing the sign
     * bit after a signed shift of a negative value gives the same result as an unsigned shift by
     * 1.
     */
    private static final void initCrcTable()
    {
        if (crcTable != null)
        {
            return;
        }
        crcTable = new int[256];
        for (int k = 0; k < 256; k++)
        {
            int l = k;
            for (int i = 0; i < 8; i++)
            {
                if ((l & 1) != 0)
                {
                    l = 0xedb88320 ^ (l >> 1 >= 0 ? l >> 1 : l >> 1 ^ 0x80000000);
                } else
                {
                    l = l >> 1 >= 0 ? l >> 1 : l >> 1 ^ 0x80000000;
                }
            }

            crcTable[k] = l;
        }
    }

    /**
     * Continues a CRC-32 from i over k bytes at offset j and returns its complement; callers pass
     * -1 to start fresh. The shift expression gives the unsigned shift by 8 of a negative value,
     * putting the old sign bit back at bit 23.
     */
    private static final int crc32(int i, byte abyte0[], int j, int k)
    {
        int l = i;
        initCrcTable();
        for (int i1 = 0; i1 < k; i1++)
        {
            l = crcTable[(l ^ abyte0[j + i1]) & 0xff] ^ (l >= 0 ? l >> 8 : (l ^ 0x80000000) >> 8 | 0x800000);
        }

        return ~l;
    }

    /**
     * Adler-32 as zlib uses it. Reducing modulo 65521 after every byte keeps both sums small, and
     * the result packs the second sum above the first.
     */
    private static final int adler32(byte abyte0[], int i, int j)
    {
        int k = 1;
        int l = 0;
        for (int i1 = 0; i1 < j; i1++)
        {
            k = (k + (abyte0[i1 + i] & 0xff)) % 65521;
            l = (l + k) % 65521;
        }

        return (l << 16) + k;
    }

    // tRNS chunk: palette entry i - 1 transparent, the others opaque
    private static final void writeTransparency(int i)
    {
        // The CRC covers the chunk type and the data, i + 4 bytes starting at the type field.
        writeBytes(i, 4);
        int j = outPos;
        writeBytes(1951551059, 4);
        for (int l = 0; l < i - 1; l++)
        {
            writeBytes(255, 1);
        }

        writeBytes(0, 1);
        int k = crc32(-1, pngBuf, j, i + 4);
        writeBytes(k, 4);
    }

    /**
     * The 4-byte header packs, from the top: bit 30 the flag that adds a transparency chunk, bits
     * 26-29 the bit depth, bits 17-25 the width, bits 8-16 the height, and the low byte the
     * palette size minus one. Example: a low byte of 15 means 16 entries, 48 bytes.
     */
    private static final void readHeader(byte abyte0[], int i)
    {
        int j = readBigEndian(abyte0, i, 4, true);
        alphaFlag = j >> 30 & 1;
        bitDepth = j >> 26 & 0xf;
        paletteLen = ((j & 0xff) + 1) * 3;
        imgHeight = j >> 8 & 0x1ff;
        imgWidth = j >> 17 & 0x1ff;
    }

    /**
     * Returns the packed row size and sets rawLen and idatOffset. Example: width 10 at depth 4
     * needs 5 bytes per row, 6 with the filter byte, so 8 rows give rawLen 48. idatOffset points
     * at the IDAT type field: 33 bytes of signature and IHDR, the palette plus 12 bytes of chunk
     * overhead, the optional 13, then the 4-byte length.
     */
    private static final int pngLayout(int i, int j, int k, int l, int i1)
    {
        int j1 = (i * k + 7) / 8;
        // The 13 matches writeTransparency(1): 4 length, 4 type, 1 data and 4 CRC bytes.
        transparencyLength = i1 == 0 ? 0 : 13;
        rawLen = (j1 + 1) * j;
        idatOffset = 33 + l + 12 + transparencyLength + 4;
        return j1;
    }

    // writes the PNG signature, IHDR, PLTE, optional tRNS and the start of an uncompressed IDAT
    private static final void writeHeader(byte abyte0[], int i, int j, int k, int l, int i1, int j1, int k1)
    {
        outPos = 0;
        writeBytes(-1991225785, 4);
        writeBytes(218765834, 4);
        // The IHDR CRC covers its type and 13 data bytes, 17 bytes from offset 12. The PLTE CRC
        // starts at 37, after the 33 bytes before it and its own 4-byte length.
        writeBytes(13, 4);
        writeBytes(1229472850, 4);
        writeBytes(i, 4);
        writeBytes(j, 4);
        writeBytes(k, 1);
        writeBytes(50331648, 4);
        int l1 = crc32(-1, pngBuf, 12, 17);
        writeBytes(l1, 4);
        writeBytes(l, 4);
        writeBytes(1347179589, 4);
        System.arraycopy(abyte0, i1, pngBuf, outPos, l);
        outPos += l;
        int l2 = crc32(-1, pngBuf, 37, l + 4);
        writeBytes(l2, 4);
        if (j1 != 0)
        {
            writeTransparency(1);
        }
        // The IDAT length is the raw rows plus 11: the three bytes written next, the four length
        // bytes, and the four-byte Adler-32 that writeImageEnd adds. A single stored block holds
        // at most 65535 bytes, and the whole PNG must fit in pngBuf's 8500 bytes.
        writeBytes(11 + k1, 4);
        writeBytes(1229209940, 4);
        writeBytes(7904257, 3);
        int i2;
        // Swaps the two low bytes so the big-endian writeBytes emits the length little-endian, as
        // deflate stored blocks require, followed by its one's complement. Example: rawLen 144 is
        // written as 0x90 0x00, then 0x6F 0xFF.
        writeBytes(i2 = (k1 << 8 | k1 >> 8 & 0xff) & 0xffff, 2);
        writeBytes(~i2, 2);
    }

    // finishes IDAT (computed or stored checksums) and appends IEND
    private static final void writeImageEnd(int i, int j, byte abyte0[], int k, boolean flag)
    {
        // With flag set (mirrored pixels), Adler-32 is computed over the rows and the IDAT CRC
        // from idatOffset. Otherwise the two stored checksums are copied, which is valid because
        // the rows were copied unchanged. Either way an empty IEND chunk ends the file.
        if (flag)
        {
            int l = adler32(pngBuf, outPos, j);
            outPos += j;
            writeBytes(l, 4);
            int k1 = outPos - i;
            int j1 = crc32(-1, pngBuf, i, k1);
            writeBytes(j1, 4);
        } else
        {
            int i1 = readBigEndian(abyte0, k, 4, true);
            outPos += j;
            writeBytes(i1, 4);
            int l1 = readBigEndian(abyte0, k + 4, 4, true);
            writeBytes(l1, 4);
        }
        writeBytes(0, 4);
        writeBytes(1229278788, 4);
        writeBytes(-1371381630, 4);
    }

    // builds a horizontally mirrored PNG from the packed image
    private static final void encodeMirroredImage(byte abyte0[], int i, int j)
    {
        int k = i;
        readHeader(abyte0, k);
        int l = imgWidth;
        // A negative j means all of the image's rows.
        if (j < 0)
        {
            j = imgHeight;
        }
        int i1 = j;
        pngLayout(l, i1, bitDepth, paletteLen, alphaFlag);
        k += 4;
        writeHeader(abyte0, l, i1, bitDepth, paletteLen, k, alphaFlag, rawLen);
        int l1 = k + paletteLen;
        int i2 = (l * bitDepth + 7) / 8;
        int j2;
        // j2 becomes log2 of the bit depth, so pixel n starts at bit n << j2. Example: depth 4
        // gives j2 = 2, so pixel 3 starts at bit 12, which is bit 4 of byte 1.
        for (j2 = 0; 1 << j2 < bitDepth; j2++)
        {
        }
        byte byte0 = (byte)(8 - bitDepth);
        byte byte1 = (byte)(255 << byte0);
        byte byte2 = (byte)~(255 << bitDepth);
        int k2 = 0;
        for (int i3 = 0; i3 < i1; i3++)
        {
            // Each row's filter byte is copied first. Every pixel is then moved to position width
            // - 1 - x and masked into its target byte, so the other pixels sharing that byte are
            // kept.
            pngBuf[outPos + k2] = abyte0[l1 + k2];
            k2++;
            for (int j3 = 0; j3 < l; j3++)
            {
                int k3 = j3 << j2;
                byte byte3 = abyte0[l1 + (k2 + (k3 >> 3))];
                int l3 = k3 & 7;
                byte byte4 = (byte)((byte3 & (byte1 >> l3)) >> (byte0 - l3));
                int m3 = (l - j3 - 1) << j2;
                int i4 = k2 + (m3 >> 3);
                byte byte5 = pngBuf[outPos + i4];
                int j4 = m3 & 7;
                byte byte6 = (byte)((byte5 & (255 << (8 - j4) | 255 >> (j4 + bitDepth))) |
                                          ((byte4 & byte2) << (byte0 - j4)));
                pngBuf[outPos + i4] = byte6;
            }

            k2 += i2;
        }

        // The stored checksums belong to the unmirrored rows, so they are recomputed here.
        writeImageEnd(idatOffset, rawLen, abyte0, l1 + rawLen + 8, true);
    }

    private static final void encodeImage(byte abyte0[], int i)
    {
        int j = i;
        readHeader(abyte0, j);
        int k = imgWidth;
        int l = imgHeight;
        pngLayout(k, l, bitDepth, paletteLen, alphaFlag);
        j += 4;
        writeHeader(abyte0, k, l, bitDepth, paletteLen, j, alphaFlag, rawLen);
        int k1 = j + paletteLen;
        // Pixel rows are copied as stored, which is why writeImageEnd can reuse the stored
        // checksums.
        System.arraycopy(abyte0, k1, pngBuf, outPos, rawLen);
        writeImageEnd(idatOffset, rawLen, abyte0, k1 + rawLen, false);
    }

    private static int mapVersion;
    static Image tileSheet;
    static Image tileSheetAlt;
    private static int tileSheetCols;
    private static int tileSheetAltCols;
    static Image overlayImage;
    public static byte[] mapData;
    public static byte[] tileFlags;
    static int mapWidth;
    static int mapHeight;
    /**
     * Wrapping 136x136 tile buffer, used by drawMap and, as a menu backdrop, by drawMenu.
     */
    private static Image mapBuffer = null;
    private static Graphics mapBufferGraphics;
    private static int mapBufferWidth;
    private static int mapBufferHeight;
    /**
     * Tile range currently rendered into mapBuffer; drawMap compares it with the new view to find
     * newly exposed rows and columns.
     */
    private static int viewTileX;
    private static int viewTileY;
    private static int viewTileX2;
    private static int viewTileY2;
    /**
     * Set to make the next drawMap render every visible tile.
     */
    static boolean dirty;
    /**
     * Pixel rectangle of the lock. Layer +0 tiles inside it are drawn and solid only while
     * lockClosed is set.
     */
    static short[] lockBounds;
    static boolean lockClosed = true;
    static int lockSprite = -1;
    static int lockSpriteIndex = -1;
    static int textColor;
    /**
     * Text colours by style index; drawMenuItem picks entry 0 or 1.
     */
    static final int[] colors =
    {
        4456192, 5987163, 16724273, 3158064, 1
    };
    static boolean paused;
    public static int currentLevel;
    static byte[] entityData;
    static int spriteCount;
    static Sprite[] sprites;
    static short[][] spriteRects;
    static short[] entityOffsets;
    static int difficulty;
    static boolean soundReady;
    static boolean musicOn = true;
    static boolean hintsOn = true;
    static int menuSel;
    static int menuSelSaved;
    static long gameTime;
    static long lastTickTime;
    static int secondsShown;
    public static int[] bestScores = new int[7];
    public static int deaths;
    public static int coinCount;
    public static int spawnCount;
    public static int extraCount;
    public static int extraIndex;
    /**
     * Per-entity flags, 96 slots. Each level load clears them unless keepProgress is set, then
     * copies them into doneFlags.
     */
    public static byte[] checkpointFlags = new byte[96];
    public static byte[] doneFlags = new byte[96];
    public static boolean keepProgress;
    public static long targetTime;
    public static int stateTimer;
    public static int levelsUnlocked;
    public static boolean bonusMode;
    public static boolean timedMode;
    public static int countdown;
    public static int variant;
    public static boolean cheatsOn;
    public static int cheatIndex;
    /**
     * The masks keyToMask returns for key codes 49, 57, 55 and 51, to be pressed in that order in
     * the main menu.
     */
    public static final int[] cheatKeys =
    {
        32, 8192, 2048, 128
    };
    static Font smallFont;
    static int fontHeight;
    public static Sprite[] spritePool;
    public static Graphics screenGraphics;
    static boolean running = true;
    /**
     * Frames since the current state began. paint increments it after each update, so -1 means the
     * next frame is frame 0.
     */
    static int stateFrame;
    static int savedFrame;
    public static long now;
    /**
     * Current case of updateState's switch. prevState and returnState hold where questions and the
     * pause menu go back to.
     */
    public static int gameState;
    public static int prevState;
    public static int returnState;
    public static boolean sequenceActive;
    public static boolean levelDone;
    static int questionIndex;
    static int helpPage = 0;
    /**
     * Unchanged frames left before updateState refreshes the soft key labels after a state change.
     */
    static int stateLinger;
    static boolean freeCam = false;
    public static Sprite camSprite;
    public static int camMode = 0;
    public static int cameraX = -1;
    public static int cameraY = -1;
    /**
     * Sequence camera focus in pixels; -1 means the camera follows camSprite.
     */
    private static int targetX = -1;
    private static int targetY;
    public static Sprite activeSprite;
    private static short sequenceCount;
    private static byte[][] sequences;
    private static byte[] currentSequence;
    private static int sequencePos = 0;
    public static boolean isRetry;
    static Sprite player;
    private static int shakeOffset;
    private static int trajectoryPhase;
    public static Image gameImage;
    /**
     * Score multipliers for stats[8..15]. The last one also derives maxPenalty.
     */
    static final int[] scoreWeights =
    {
        -1, -3, -6, -5, -10, -15, -100, 10
    };
    /**
     * Slots 0-7 count during a level; slots 8-15 hold the totals that drawScore weighs.
     */
    public static int[] stats = new int[16];
    public static boolean statsDirty;
    /**
     * 10 * 9 = 90: the largest health bonus, also used as the floor of the time row.
     */
    public static final int maxPenalty = scoreWeights[7] * 9;
    static int msgTimer;
    static int msgIndex;
    public static char[] glyphBuf = new char[50];
    /**
     * Column + 1 of a pending accent glyph for each slot; 0 or -1 means none.
     */
    static int[] accentPos = new int[10];
    private static boolean redraw;
    private static int posX;
    private static int posY;
    private static int selX;
    private static int selY;
    static Image titleImage;
    private static String lastLeft;
    private static String lastRight;
    private static Command leftCommand;
    private static Command rightCommand;
    /**
     * Bits of the HUD parts drawHud repaints this frame. The value 175 requests all of them plus
     * the clock.
     */
    public static int hudFlags;
    static int pickupFlash;
    static long flashStart;
    static int hitFlash;
    static boolean inHud;
    static char[] countChars = new char[3];
    public static Image hudSheet;
    public static Image menuBg;
    public static Image glyphImage;
    public static Image[] glyphImages;
    public static Image[][] guardImages;
    public static Image[][] playerImages;
    public static Image baseImage;
    public static Image[][] gadgetImages;
    public static Image[] cardImages;
    public static Image[] sideImages;
    public static Image[] panelImages;
    public static Image[] enemyImages;
    public static Image tileBacking;
    public static Image[] bossImages;
    public static Image[] extraImages;
    public static Image[] bonusImages;
    public static Image[] pickupImages;
    public static Image[] spriteImages;
    public static Image bgImage;
    public static boolean loadingSets;
    static SpriteData[] spriteDefs;
    static byte[] spriteCountPrefix;
    static short[][][] animSplit;
    public static String[] strings;
    /**
     * The 17-byte record read by loadRecords and written by saveRecords.
     */
    public static byte[] recordBuf = new byte[17];
    /**
     * Key bits currently down. pressedMask and releasedMask are one-frame edges that updateInput
     * derives from it.
     */
    public static int heldMask;
    public static int pressedMask;
    public static int releasedMask;
    public static int doubleTapMask;
    private static int lastTapMask;
    private static int lastHeld;
    private static int tapFrames;
    public static boolean godMode = false;
    static int godTimer;
    static int alertTimer;
    /**
     * Up to five lines of five ints each: colour, x1, y1, x2, y2.
     */
    public static int[] pendingLineCoords = new int[25];
    public static int pendingLines;
    /**
     * End-offset table of the stream opened last, four bytes per entry.
     */
    static byte[] dirBytes;
    static int entryCount = 0;
    static Player[] players;
    /**
     * Index of the playing track in players, or -1 when none plays.
     */
    static int musicIndex = -1;
    static Image tileSheetFlipped;
    static Image tileSheetAltFlipped;
    /**
     * Header fields of the image being rebuilt, set by readHeader and read by the encoders. They
     * are shared, so only one image can be built at a time.
     */
    static int imgWidth = 0;
    static int imgHeight = 0;
    static int bitDepth = 0;
    static int paletteLen = 0;
    static int alphaFlag = 0;
    static int rawLen = 0;
    static int transparencyLength = 0;
    static int idatOffset = 0;
    static int outPos = 0;
    static int[] crcTable;
    /**
     * Output buffer for rebuilt PNGs; every image must fit in its 8500 bytes.
     */
    static byte[] pngBuf = new byte[8500];

    /**
     * The soft keys, middle and fire use bits 16 to 20, above the digit-key bits that go up to
     * 32768. The directions use the low four bits, so all masks can be combined with OR.
     */
    public static final int LEFT_SOFTKEY = 131072;
    public static final int RIGHT_SOFTKEY = 65536;
    public static final int FIRE_KEY = 1048576;
    public static final int MIDDLE_KEY = 262144;

    public static final int UP_KEY = 0x00000001;
    public static final int DOWN_KEY = 0x00000002;
    public static final int LEFT_KEY = 0x00000004;
    public static final int RIGHT_KEY = 0x00000008;
}
