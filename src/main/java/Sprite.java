import javax.microedition.lcdui.Graphics;

/**
 * One game object, taken from MainCanvas's pool: a zone (kind 0), an object (2), the player (8), a
 * guard (9), or a spawned gadget (13), explosion (14), supply drop (16) or extraction craft (18).
 * Positions and speeds are 8.8 fixed point, and the position is the sprite's feet: the first
 * pixel row below its body. Example: a player standing on a floor whose top row is y 112 has
 * posY 112 << 8 and a body from row 92 to 111.
 */
public final class Sprite
{
    /**
     * Ticks that MainCanvas's loading counts with. In play it is the look-ahead of states 3, 4, 45
     * and 46 (90 level, 0 up, 180 down), and -48879 holds the camera while the player dies.
     */
    static int globalTimer;
    static boolean shake;
    /**
     * The explosion playing, drawn above everything else. It is not listed in MainCanvas.sprites.
     */
    static Sprite overlaySprite;
    /**
     * 0 gun, 1 gadget.
     */
    static int weaponMode;
    /**
     * While set, the HUD's health bar shows altBarValue (0-32), the progress of a hack.
     */
    static boolean altBar;
    static int altBarValue;
    /**
     * Rounds in the clip (0-7), spare clips (0-9) and gadgets (0-9).
     */
    static int ammo;
    static int ammoDigit;
    static int gadgetCount;
    static int collected;
    /**
     * The laser that is on. MainCanvas.isBlocked treats its box as solid.
     */
    static Sprite hazard;
    /**
     * The terminal being hacked.
     */
    static Sprite target;
    /**
     * Doors and lasers by their param, so a terminal with the same param can reach them.
     */
    static Sprite[] slots = new Sprite[10];

    boolean active;
    boolean background;
    boolean hidden;
    boolean armed;
    boolean holding;
    byte index;
    int kind;
    int state;
    int posX;
    int posY;
    int velX;
    int velY;
    int restY;
    int alertTime;
    int health;
    int animId;
    /**
     * The box (left, top, width, height) relative to the position, then the reference point
     * (left + width / 2, top + height) that the camera and MainCanvas.isBlocked use.
     */
    int[] offsets = new int[6];
    Sprite attached;
    SpriteData def;

    private boolean facingLeft;
    private int subtype;
    private int param;
    /**
     * The current (frame, duration) pair of the animation and the frames spent on it.
     */
    private int cell;
    private int cellTime;
    /**
     * A guard's frames to the next shot, or left to be stunned, and its frames out of sight.
     */
    private int timer;
    private int lostTime;
    /**
     * A zone's memory that the player stood in it last frame, so it acts once per entry.
     */
    private boolean touching;

    /**
     * Clears a pool sprite for reuse and marks it taken.
     */
    final void reset()
    {
        active = true;
        background = hidden = armed = holding = facingLeft = touching = false;
        kind = state = subtype = param = animId = cell = cellTime = timer = lostTime = 0;
        posX = posY = velX = velY = restY = alertTime = health = 0;
        for (int i = 0; i < 6; i++)
        {
            offsets[i] = 0;
        }
        attached = null;
        def = null;
    }

    /**
     * Reads the entity record at o (layout in MainCanvas.loadLevel). An entity whose doneFlags
     * entry is set was taken, opened, knocked out or played before and loads inactive.
     */
    final void load(byte[] data, int o)
    {
        kind = data[o + 2];
        def = MainCanvas.spriteDefs[kind];
        subtype = data[o + 3];
        facingLeft = (data[o + 4] & 1) != 0;
        background = (data[o + 4] & 16) != 0;
        posX = (((data[o + 6] & 15) << 8) + (data[o + 7] & 255)) << 8;
        posY = ((((data[o + 6] >> 4) & 15) << 8) + (data[o + 8] & 255)) << 8;
        param = data[o + 13] & 255;
        // The player is always live: initLevel loads it before the loading clears the flags that
        // the last level left, where another entity may have had its index.
        active = kind == 8 || MainCanvas.doneFlags[index] == 0;
        setState(data[o + 5]);
        if (kind == 8)
        {
            // Every level starts with a full clip, one spare clip and three gadgets; the bonus
            // rule takes the gun away.
            health = 9;
            ammo = 7;
            ammoDigit = 1;
            gadgetCount = 3;
            weaponMode = 0;
            collected = 0;
            altBar = false;
            altBarValue = 0;
            shake = false;
            armed = !MainCanvas.bonusMode;
            MainCanvas.camMode = subtype;
            // The timed rule gives param tens of seconds. Example: param 18 gives 3:00.
            if (MainCanvas.timedMode)
            {
                MainCanvas.targetTime = param * 10;
            }
        }
        else if (kind == 9)
        {
            health = 2;
        }
        else if (kind == 2 && subtype <= 2)
        {
            loadDoor();
        }
        else if (kind == 2 && subtype == 4)
        {
            slots[param] = this;
            if (active)
            {
                hazard = this;
            }
        }
    }

    /**
     * The level's one door: its rectangle is the lock, and its picture is painted into
     * MainCanvas.overlayImage, which drawMap shows over the locked tiles while it is shut.
     */
    private final void loadDoor()
    {
        if (!active)
        {
            // Opened before a checkpoint: the locked tiles stay open.
            if (MainCanvas.lockClosed)
            {
                MainCanvas.lockClosed = false;
                MainCanvas.dirty = true;
            }
            return;
        }
        short[] r = MainCanvas.spriteRects[index];
        MainCanvas.lockSprite = index;
        MainCanvas.lockSpriteIndex = index;
        MainCanvas.lockBounds = r;
        slots[param] = this;
        if (MainCanvas.overlayImage != null)
        {
            Graphics graphics = MainCanvas.screenGraphics;
            MainCanvas.screenGraphics = MainCanvas.overlayImage.getGraphics();
            def.drawFrame(def.cells[animId][0], (posX >> 8) - r[0], (posY >> 8) - r[1], facingLeft, true, kind, 0);
            MainCanvas.screenGraphics = graphics;
        }
    }

    /**
     * Writes state, position and facing back into the entity record, so a sprite that leaves the
     * view resumes where it was.
     */
    final void store(byte[] data, int o)
    {
        int x = posX >> 8;
        int y = posY >> 8;
        data[o + 4] = (byte)(data[o + 4] & ~1 | (facingLeft ? 1 : 0));
        data[o + 5] = (byte)state;
        data[o + 6] = (byte)((y >> 8) << 4 | (x >> 8) & 15);
        data[o + 7] = (byte)x;
        data[o + 8] = (byte)y;
    }

    /**
     * Enters state s and restarts the animation that the state table gives it.
     */
    final void setState(int s)
    {
        state = s;
        animId = def.stateTable[s][2];
        cell = 0;
        cellTime = 0;
        if (kind == 0 || kind == 2 && subtype == 4)
        {
            // Zones and lasers span their entity rectangle. Example: rectangle (96, 64, 104,
            // 128) around position (100, 128) gives the box (-4, -64, 8, 64).
            short[] r = MainCanvas.spriteRects[index];
            offsets[0] = r[0] - (posX >> 8);
            offsets[1] = r[1] - (posY >> 8);
            offsets[2] = r[2] - r[0];
            offsets[3] = r[3] - r[1];
        }
        else
        {
            for (int i = 0; i < 4; i++)
            {
                offsets[i] = def.cellOffsets[animId * 4 + i];
            }
        }
        offsets[4] = offsets[0] + offsets[2] / 2;
        offsets[5] = offsets[1] + offsets[3];
    }

    /**
     * Enters state s unless the sprite is in it already, so a held key does not restart the
     * animation every frame.
     */
    private final void enter(int s)
    {
        if (state != s)
        {
            setState(s);
        }
    }

    /**
     * Steps the animation one frame and returns true on the frame its last pair ends. Example:
     * pairs (0, 2), (1, 2) end on the fourth frame.
     */
    private final boolean animate()
    {
        byte[] pairs = def.cells[animId];
        if (++cellTime < pairs[cell * 2 + 1])
        {
            return false;
        }
        cellTime = 0;
        if (++cell * 2 < pairs.length)
        {
            return false;
        }
        cell = 0;
        return true;
    }

    final void draw(int cameraX, int cameraY)
    {
        // The player and the guards take their second palette on levels 3 and 4.
        int slot = (kind == 8 || kind == 9) && MainCanvas.currentLevel >= 3 && MainCanvas.currentLevel <= 4 ? 2 : 0;
        def.drawFrame(def.cells[animId][cell * 2], (posX >> 8) - cameraX, (posY >> 8) - cameraY, facingLeft, true, kind, slot);
        // An explosion that ended this frame is drawn once more, then leaves the overlay.
        if (this == overlaySprite && !active)
        {
            overlaySprite = null;
        }
    }

    final boolean intersects(Sprite other)
    {
        int x = (posX >> 8) + offsets[0];
        int y = (posY >> 8) + offsets[1];
        int otherX = (other.posX >> 8) + other.offsets[0];
        int otherY = (other.posY >> 8) + other.offsets[1];
        return x < otherX + other.offsets[2] && otherX < x + offsets[2]
                && y < otherY + other.offsets[3] && otherY < y + offsets[3];
    }

    /**
     * A pool sprite of the kind in the first free run-time slot after the entities, at pixel row
     * y. Null when no slot or pool sprite is free.
     */
    static final Sprite create(int kind, int state, int y)
    {
        for (int i = MainCanvas.spriteCount; i < MainCanvas.spriteCount + 15; i++)
        {
            if (MainCanvas.sprites[i] == null)
            {
                Sprite sprite = MainCanvas.acquireSprite();
                if (sprite == null)
                {
                    return null;
                }
                sprite.index = (byte)i;
                sprite.kind = kind;
                sprite.def = MainCanvas.spriteDefs[kind];
                sprite.posY = y << 8;
                sprite.setState(state);
                MainCanvas.sprites[i] = sprite;
                return sprite;
            }
        }
        return null;
    }

    /**
     * Creates a sprite at the action point of this one's current animation (its first frame),
     * mirrored when facing left, dy pixels lower. A gadget is thrown 3 pixels a frame forward
     * and 4 up.
     */
    final Sprite spawn(int kind, int state, int dy)
    {
        int frame = def.cells[animId][0] * 8;
        int x = def.partOffsets[frame + 4];
        Sprite sprite = create(kind, state, (posY >> 8) + def.partOffsets[frame + 5] + dy);
        if (sprite != null)
        {
            sprite.posX = posX + ((facingLeft ? -x : x) << 8);
            sprite.facingLeft = facingLeft;
            if (kind == 13)
            {
                sprite.velX = facingLeft ? -3 << 8 : 3 << 8;
                sprite.velY = -4 << 8;
            }
        }
        return sprite;
    }

    /**
     * Stops the sprite; a player on the ground stands.
     */
    final void stopMoving()
    {
        velX = 0;
        velY = 0;
        if (kind == 8 && blockedAt(0, 0))
        {
            setState(0);
        }
    }

    final void update()
    {
        switch (kind)
        {
        case 0:
            updateZone();
            break;

        case 2:
            updateObject();
            break;

        case 8:
            updatePlayer();
            break;

        case 9:
            updateGuard();
            break;

        case 13:
            animate();
            fly();
            break;

        case 14:
            // The screen shakes while the explosion plays.
            if (animate())
            {
                shake = false;
                active = false;
            }
            break;

        case 16:
            animate();
            fall();
            if (intersects(MainCanvas.player))
            {
                // The supply drop fills the gadgets and brings two spare clips.
                gadgetCount = 9;
                ammoDigit = Math.min(9, ammoDigit + 2);
                MainCanvas.hudFlags |= 1;
                flash();
                active = false;
            }
            break;

        case 18:
            // The craft descends 4 pixels a frame from the ceiling until it stands on a floor (solid
            // under it, free above), then waits there to pick the player up. Example: 2 pixels
            // above the floor it lands after 2.
            for (int dy = 0; dy < 4 && !(blockedAt(0, 0) && !blockedAt(0, -1)); dy++)
            {
                posY += 256;
            }
            if (intersects(MainCanvas.player))
            {
                MainCanvas.levelDone = true;
            }
            break;

        default:
            break;
        }
    }

    /**
     * True when the reference point moved by (dx, dy) pixels is solid, or the box moved with it
     * touches the hazard. Example: blockedAt(0, 0) is true for a sprite standing on a floor.
     */
    private final boolean blockedAt(int dx, int dy)
    {
        posX += dx << 8;
        posY += dy << 8;
        boolean blocked = MainCanvas.isBlocked(this);
        posX -= dx << 8;
        posY -= dy << 8;
        return blocked;
    }

    /**
     * Moves dx pixels one at a time and returns false at a wall, which the leading side of the box
     * meets at its lowest row, its middle or its top. A wall one pixel high is climbed, and a
     * floor one pixel lower is stepped down to, so slopes can be walked.
     */
    private final boolean moveX(int dx)
    {
        int step = dx > 0 ? 1 : -1;
        int side = (dx > 0 ? offsets[0] + offsets[2] - 1 : offsets[0]) - offsets[4];
        for (; dx != 0; dx -= step)
        {
            int y = posY;
            posX += step << 8;
            if (blockedAt(side, -1) && !blockedAt(side, -2))
            {
                posY -= 256;
            }
            if (blockedAt(side, -1) || blockedAt(side, offsets[1] / 2) || blockedAt(side, offsets[1]))
            {
                posX -= step << 8;
                posY = y;
                return false;
            }
            if (y == posY && !blockedAt(0, 0) && blockedAt(0, 1))
            {
                posY += 256;
            }
        }
        return true;
    }

    /**
     * Adds gravity (three quarters of a pixel a frame, at most 8) and moves down or up one pixel
     * at a time. Returns true when the feet stand on something. A head that meets a ceiling
     * stops rising.
     */
    private final boolean fall()
    {
        if (velY < 8 << 8)
        {
            velY += 192;
        }
        for (int dy = velY >> 8; dy != 0; dy -= dy > 0 ? 1 : -1)
        {
            if (blockedAt(0, dy > 0 ? 0 : offsets[1] - 1))
            {
                break;
            }
            posY += dy > 0 ? 256 : -256;
        }
        if (velY < 0 && blockedAt(0, offsets[1] - 1))
        {
            velY = 0;
        }
        if (velY >= 0 && blockedAt(0, 0))
        {
            velY = 0;
            return true;
        }
        return false;
    }

    private final void flash()
    {
        MainCanvas.pickupFlash = 4;
        MainCanvas.flashStart = MainCanvas.stateFrame;
    }

    /**
     * Marks the entity done for good: it loads inactive until the level is reloaded, and after a
     * checkpoint even then.
     */
    private final void finish()
    {
        MainCanvas.doneFlags[index] = 1;
        active = false;
    }

    /**
     * The player: keys drive it in play, a sequence can hold it in state 11, and state 17 dies.
     */
    private final void updatePlayer()
    {
        if (animate())
        {
            if (state == 17)
            {
                MainCanvas.gameState = 13;
                MainCanvas.stateFrame = -1;
                return;
            }
            // A throw lets the gadget go as its animation ends, from the throw's action point.
            if ((state == 35 || state == 50) && spawn(13, 1, 0) != null)
            {
                gadgetCount--;
                MainCanvas.hudFlags |= 1;
            }
            // A throw or shot from a pipe goes back to hanging.
            if (def.stateTable[state][0] != state)
            {
                setState(holding ? 33 : def.stateTable[state][0]);
            }
        }
        if (state == 17 || state == 35 || state == 36 || state >= 50)
        {
            return;
        }
        if (state == 11)
        {
            posY = restY;
            return;
        }
        // The background tile around the lowest body row hides the player: flag 0 is shadow.
        boolean shadow = MainCanvas.getTileFlag((posX >> 8) / 8, ((posY >> 8) - 1) / 8) == 0;
        if (shadow != hidden)
        {
            hidden = shadow;
            MainCanvas.hudFlags |= 0x20;
        }
        if (MainCanvas.cheatsOn && MainCanvas.isPressed(32768))
        {
            MainCanvas.godMode = !MainCanvas.godMode;
            MainCanvas.godTimer = 20;
        }
        if (MainCanvas.isPressed(16))
        {
            weaponMode ^= 1;
            MainCanvas.hudFlags |= 1;
        }
        int dir = MainCanvas.isHeld(MainCanvas.LEFT_KEY) ? -1 : MainCanvas.isHeld(MainCanvas.RIGHT_KEY) ? 1 : 0;
        if (dir != 0 && state != 37)
        {
            facingLeft = dir < 0;
        }
        if (state == 37)
        {
            // A second press knocks the held guard out.
            if (MainCanvas.isPressed(MainCanvas.FIRE_KEY))
            {
                attached.knockDown();
                MainCanvas.stats[3]++;
                attached = null;
                setState(0);
            }
        }
        else if (state == 12 || state == 13)
        {
            updateAir(dir);
        }
        else if (state == 33 || state == 34)
        {
            updatePipe(dir);
        }
        else
        {
            updateGround(dir);
        }
        // Falling off the map kills.
        if ((posY >> 8) > MainCanvas.mapHeight * 8 + 32)
        {
            die();
        }
    }

    /**
     * Standing (0, 3, 4, 6) and crouching (43 to 46): walk, jump, crouch or stand, look, act.
     */
    private final void updateGround(int dir)
    {
        boolean crouch = state >= 43;
        velX = 0;
        if (!fall())
        {
            velY = 0;
            setState(13);
        }
        else if (MainCanvas.isPressed(MainCanvas.FIRE_KEY))
        {
            act(crouch);
        }
        else if (!crouch && MainCanvas.isPressed(MainCanvas.UP_KEY))
        {
            // A jump rises 30 pixels in 8 frames: a pipe 5 tiles above the floor can be caught,
            // and a wall 4 tiles high cannot be climbed.
            velX = dir * def.stateTable[12][1] << 8;
            velY = -1728;
            setState(12);
        }
        else if (MainCanvas.isPressed(MainCanvas.DOWN_KEY))
        {
            setState(crouch ? 0 : 43);
        }
        else if (dir != 0)
        {
            enter(crouch ? 44 : 6);
            velX = dir * def.stateTable[state][1] << 8;
            moveX(dir * def.stateTable[state][1]);
        }
        else if (MainCanvas.isHeld(32) || MainCanvas.isHeld(128))
        {
            // Looking moves the view 15 steps a frame from level (90) to up (0) or down (180).
            int look = MainCanvas.isHeld(32) ? 0 : 180;
            int s = (crouch ? 45 : 3) + (look == 0 ? 0 : 1);
            if (state != s)
            {
                setState(s);
                globalTimer = 90;
            }
            globalTimer += globalTimer < look ? 15 : globalTimer > look ? -15 : 0;
        }
        else
        {
            enter(crouch ? 43 : 0);
        }
    }

    /**
     * Jumping (12) and falling (13). The keys steer; a jump into a pipe tile catches it.
     */
    private final void updateAir(int dir)
    {
        if (dir != 0)
        {
            velX = dir * def.stateTable[state][1] << 8;
        }
        moveX(velX >> 8);
        if (fall())
        {
            velX = 0;
            setState(dir != 0 ? 6 : 0);
            return;
        }
        int x = (posX >> 8) / 8;
        int head = (posY >> 8) + offsets[1];
        if (state == 12 && MainCanvas.getTileFlag(x, head / 8) == 2)
        {
            // The hands take the pipe 2 pixels into its tile.
            setState(33);
            holding = true;
            velX = 0;
            velY = 0;
            posY = (head / 8 * 8 + 2 - offsets[1]) << 8;
        }
        else if (state == 12 && velY >= 0)
        {
            setState(13);
        }
    }

    /**
     * Hanging (33) and moving along a pipe (34): the hands stop where the pipe ends; 8 drops.
     */
    private final void updatePipe(int dir)
    {
        velX = 0;
        if (MainCanvas.isPressed(MainCanvas.DOWN_KEY))
        {
            holding = false;
            setState(13);
        }
        else if (MainCanvas.isPressed(MainCanvas.FIRE_KEY))
        {
            act(false);
        }
        else if (dir != 0)
        {
            enter(34);
            int speed = def.stateTable[34][1];
            int x = (posX >> 8) + dir * speed;
            if (MainCanvas.getTileFlag(x / 8, ((posY >> 8) + offsets[1]) / 8) == 2)
            {
                velX = dir * speed << 8;
                moveX(dir * speed);
            }
        }
        else
        {
            enter(33);
        }
    }

    /**
     * Key 5: grab a guard from behind, else throw a gadget or fire the gun.
     */
    private final void act(boolean crouch)
    {
        Sprite guard = nearestGuard(0, true);
        if (guard != null)
        {
            attached = guard;
            guard.setState(4);
            setState(37);
        }
        else if (weaponMode == 1)
        {
            if (gadgetCount > 0)
            {
                setState(crouch ? 50 : 35);
            }
        }
        else if (armed && ammo > 0)
        {
            setState(crouch ? 51 : 36);
            ammo--;
            MainCanvas.stats[1]++;
            // The first guard in front within 96 pixels and 16 of height takes the shot.
            guard = nearestGuard(96, false);
            if (guard != null && --guard.health <= 0)
            {
                guard.knockDown();
                MainCanvas.stats[2]++;
            }
            // An empty clip reloads 7 rounds from a spare one.
            if (ammo == 0 && ammoDigit > 0)
            {
                ammo = 7;
                ammoDigit--;
            }
            MainCanvas.hudFlags |= 1;
        }
    }

    /**
     * With grab set: the guard the player touches from behind that is not alerted, held or down.
     * Else the nearest guard in front within range pixels and 16 of height that is not down.
     */
    private final Sprite nearestGuard(int range, boolean grab)
    {
        Sprite nearest = null;
        Sprite[] list = MainCanvas.sprites;
        for (int i = 0; i < list.length; i++)
        {
            Sprite guard = list[i];
            if (guard == null || !guard.active || guard.kind != 9 || guard.state == 5)
            {
                continue;
            }
            int dx = (guard.posX - posX) >> 8;
            if (grab)
            {
                // Behind means the guard faces away: one facing left has the player on its right.
                if (guard.state < 2 && intersects(guard) && guard.facingLeft == dx < 0)
                {
                    return guard;
                }
            }
            else if (inFront(guard, range, 16)
                    && (nearest == null || Math.abs(dx) < Math.abs((nearest.posX - posX) >> 8)))
            {
                nearest = guard;
            }
        }
        return nearest;
    }

    /**
     * True when other is in front of this sprite, within range pixels across and height pixels up
     * or down. Example: facing right, a sprite 50 pixels to the right is in front within 80.
     */
    private final boolean inFront(Sprite other, int range, int height)
    {
        int dx = (other.posX - posX) >> 8;
        return (facingLeft ? dx <= 0 : dx >= 0) && Math.abs(dx) <= range
                && Math.abs((other.posY - posY) >> 8) <= height;
    }

    /**
     * A hit costs one health point, none in god mode; at 0 the player dies.
     */
    private final void hit()
    {
        if (!MainCanvas.godMode)
        {
            health--;
        }
        MainCanvas.stats[4]++;
        MainCanvas.hudFlags |= 0x42;
        if (health <= 0)
        {
            die();
        }
    }

    /**
     * The dying animation plays with the camera held, then MainCanvas ends the run.
     */
    private final void die()
    {
        if (state != 17)
        {
            health = 0;
            velX = 0;
            velY = 0;
            holding = false;
            setState(17);
            globalTimer = -48879;
            MainCanvas.hudFlags |= 2;
        }
    }

    /**
     * A guard that is down stays down: it is not loaded again.
     */
    private final void knockDown()
    {
        setState(5);
        MainCanvas.doneFlags[index] = 1;
    }

    /**
     * 0 patrols its entity rectangle, 1 stands, 2 is alerted, 3 stunned, 4 held, 5 down. A guard
     * sees the player in front within 80 pixels and 24 of height unless the player hides.
     */
    private final void updateGuard()
    {
        animate();
        if (state >= 4)
        {
            return;
        }
        if (state == 3)
        {
            if (--timer <= 0)
            {
                setState(0);
            }
            return;
        }
        Sprite player = MainCanvas.player;
        int dx = (player.posX - posX) >> 8;
        if (state == 2)
        {
            facingLeft = dx < 0;
        }
        if (!player.hidden && player.state != 17 && inFront(player, 80, 24))
        {
            // Seen: the alert is kept up every frame, and a shot hits every 12 frames.
            MainCanvas.raiseAlert();
            if (state != 2)
            {
                setState(2);
                timer = 0;
            }
            lostTime = 0;
            if (++timer >= 12)
            {
                timer = 0;
                player.hit();
            }
        }
        else if (state == 2 && ++lostTime >= 25)
        {
            setState(0);
        }
        else if (state == 0)
        {
            // It turns at the ends of its rectangle and at walls.
            short[] r = MainCanvas.spriteRects[index];
            int speed = def.stateTable[0][1];
            int x = posX >> 8;
            if ((facingLeft ? x <= r[0] : x >= r[2]) || !moveX(facingLeft ? -speed : speed))
            {
                facingLeft = !facingLeft;
            }
        }
    }

    /**
     * Acts once each time the player enters: state 0 is the exit, 1 a hint, 9 and up start
     * sequence state - 9. On levels 4 and 6 the exit waits for 6 or 2 collectibles and hints.
     */
    private final void updateZone()
    {
        boolean inside = intersects(MainCanvas.player);
        if (inside && !touching)
        {
            int needed = MainCanvas.currentLevel == 4 ? 6 : MainCanvas.currentLevel == 6 ? 2 : 0;
            if (state == 0 && collected >= needed)
            {
                MainCanvas.levelDone = true;
            }
            else if (state <= 1)
            {
                MainCanvas.showHint(param);
            }
            else if (state >= 9 && MainCanvas.gameState == 11)
            {
                MainCanvas.activeSprite = this;
                alertTime = MainCanvas.alertTimer;
                MainCanvas.gameState = 20;
            }
        }
        touching = inside;
    }

    /**
     * Subtype 3 is a terminal, 4 a laser, 5 to 9 pickups (spare clip, medkit, gadgets,
     * collectible, checkpoint coin). Doors (0-2) only wait for their terminal.
     */
    private final void updateObject()
    {
        Sprite player = MainCanvas.player;
        if (subtype == 3)
        {
            if (intersects(player) && MainCanvas.isHeld(2048))
            {
                // Held 32 frames, the hack opens the door or switches off the laser of its param.
                target = this;
                altBar = true;
                MainCanvas.hudFlags |= 0x10;
                if (++altBarValue < 32)
                {
                    return;
                }
                Sprite locked = slots[param];
                if (locked != null && locked.active)
                {
                    if (locked.subtype == 4)
                    {
                        hazard = null;
                    }
                    else
                    {
                        MainCanvas.lockClosed = false;
                        MainCanvas.dirty = true;
                    }
                    locked.finish();
                }
                finish();
            }
            else if (target != this)
            {
                return;
            }
            // Letting go, or the end of the hack, empties the bar and shows health again.
            target = null;
            altBar = false;
            altBarValue = 0;
            MainCanvas.hudFlags |= 2;
        }
        else if (subtype == 4)
        {
            // The beam runs down the middle of the laser's rectangle.
            int x = (posX >> 8) + offsets[4] - MainCanvas.cameraX;
            int y = (posY >> 8) + offsets[1] - MainCanvas.cameraY;
            MainCanvas.addLine(0xff0000, x, y, x, y + offsets[3]);
        }
        else if (subtype >= 5 && subtype <= 9 && intersects(player))
        {
            take(player);
        }
    }

    private final void take(Sprite player)
    {
        finish();
        flash();
        if (subtype == 5)
        {
            ammoDigit = Math.min(9, ammoDigit + 1);
            player.armed = !MainCanvas.bonusMode;
            MainCanvas.hudFlags |= 1;
        }
        else if (subtype == 6)
        {
            player.health = 9;
            MainCanvas.hudFlags |= 2;
        }
        else if (subtype == 7)
        {
            gadgetCount = Math.min(9, gadgetCount + 3);
            MainCanvas.hudFlags |= 1;
        }
        else if (subtype == 8)
        {
            collected++;
        }
        else if (subtype == 9)
        {
            // A checkpoint keeps what is done so far for a retry.
            MainCanvas.coinCount++;
            MainCanvas.statsDirty = true;
            System.arraycopy(MainCanvas.doneFlags, 0, MainCanvas.checkpointFlags, 0, 96);
        }
    }

    /**
     * A gadget flies with gravity. On a solid tile it explodes, or, as drawWorld's aiming preview
     * (restY -1), steps back and stops.
     */
    private final void fly()
    {
        velY = Math.min(velY + 192, 8 << 8);
        posX += velX;
        posY += velY;
        if (MainCanvas.isBlocked(this))
        {
            if (restY == -1)
            {
                posX -= velX;
                posY -= velY;
                velX = 0;
                velY = 0;
                return;
            }
            // The blast is taken from the pool while this sprite still holds its place there.
            explode();
            active = false;
        }
        else if ((posY >> 8) > MainCanvas.mapHeight * 8)
        {
            active = false;
        }
    }

    /**
     * The explosion stuns every guard within 32 pixels for 40 frames and shakes the screen while
     * it plays.
     */
    private final void explode()
    {
        Sprite blast = MainCanvas.acquireSprite();
        if (blast == null)
        {
            return;
        }
        blast.kind = 14;
        blast.def = MainCanvas.spriteDefs[14];
        blast.posX = posX;
        blast.posY = posY;
        blast.setState(0);
        overlaySprite = blast;
        shake = true;
        Sprite[] list = MainCanvas.sprites;
        for (int i = 0; i < list.length; i++)
        {
            Sprite guard = list[i];
            if (guard != null && guard.active && guard.kind == 9 && guard.state < 4
                    && Math.abs((guard.posX - posX) >> 8) <= 32 && Math.abs((guard.posY - posY) >> 8) <= 32)
            {
                guard.setState(3);
                guard.timer = 40;
            }
        }
    }
}
