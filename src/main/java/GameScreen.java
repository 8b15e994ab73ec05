/*
 * Runs the play of one level of a top-down shooter on a MIDP screen. initLevel turns a text level
 * into a tile map plus parallel arrays of things. Each frame, update moves the player from the key
 * state held on game, then the foes and shots, ages the effects and recentres the camera, and
 * paint draws the result. Things, shots and effects sit in fixed slots, and a slot counts as empty
 * when its type, life or frame count is 0. startLevel must run before update or paint, because it
 * builds the map that both of them index. Map positions are in pixels, 16 to a tile, and shot
 * positions are in 1/16 pixel.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {

    /**
     * Shared with the rest of the game: key state and flags, sound, menu, images, texts, screen
     * size, and the game state that update checks and sets.
     */
    RedFaction game;
    /**
     * Set at the start of paint so that drawFrame can draw without a Graphics argument, so
     * drawFrame only works inside paint.
     */
    Graphics graphics;

    String[] soundFiles = {
        "/fire.wav", "/click.wav", "/enemy.wav", "/hit.wav",
        "/boom.wav", "/pickup.wav", "/die.wav", "/console.wav"
    };

    /**
     * The one wall tile image, drawn for each map cell of value 1; if loading fails it keeps its
     * previous value.
     */
    Image tiles;

    // The course of a game
    int level, phase, retries;
    /**
     * Read on update's first frame back from the menu: exiting makes it take the pause out of the
     * play time, and skipIntro also restarts the level.
     */
    boolean exiting, skipIntro;
    /**
     * The level's play time is playMillis plus the time since startMillis, as endLevel computes
     * it; pauseTime marks when the menu was opened.
     */
    long pauseTime, startMillis, playMillis, totalMillis, levelMillis;
    /**
     * Each initLevel adds what it finds in its level data to the totals, so they sum over the
     * levels played; for example, 7 coins on one level and 9 on the next give 16.
     */
    int coinsTotal, coinsCollected, itemsTotal, collectedItems, secretsTotal, secretsFound, totalKills, killed;

    // The counters as they stood when this level was first begun, for another try at it
    int savedLevel = -1;
    /**
     * Twelve values, in the order startLevel writes and reads them: the eight counters, then
     * weaponsHeld, then the three ammo counts.
     */
    int[] savedCounts;

    // The map: 0 floor, 1 wall, 2 secret spot, 3 secret spot found
    int mapWidth, mapHeight;
    /**
     * Row-major, one byte per tile: tile (x, y) is map[y * mapWidth + x].
     */
    byte[] map;
    /**
     * Top-left corner of the view in map pixels, kept inside the map by updateCamera.
     */
    int cameraX, cameraY;

    // Things on the map
    static final int T_COIN = 1;
    static final int T_HEALTH = 2;
    static final int T_AMMO = 3;
    static final int T_WEAPON = 4;
    static final int T_CONSOLE = 5;
    /**
     * Things of this type and above are hit by shots: barrels and crates by any shot, and types
     * from T_GUARD up only by the player's shots.
     */
    static final int T_BARREL = 6;
    static final int T_CRATE = 7;
    /**
     * Things of this type and above are foes: updateThings moves and fires them, their deaths add
     * to killed, and foeInLine looks for them.
     */
    static final int T_GUARD = 8;
    static final int T_TURRET = 9;
    static final int T_HOVER = 10;
    static final int MAX_THINGS = 200;

    /**
     * Slots 0 to thingCount - 1 are in use, in map reading order. A thing that is taken or
     * destroyed keeps its slot with type 0, which the loops skip.
     */
    int thingCount;
    int[] thingType = new int[MAX_THINGS];
    int[] thingX = new int[MAX_THINGS];
    int[] thingY = new int[MAX_THINGS];
    int[] thingHp = new int[MAX_THINGS];
    int[] thingDir = new int[MAX_THINGS];
    /**
     * Index into foeHp and foeFireDelay: 0 for things that are not foes, 1 to 3 for guards, 4 for
     * the turret and 5 for the hover drone.
     */
    int[] thingRank = new int[MAX_THINGS];
    /**
     * Frames left before a foe may fire again.
     */
    int[] thingTimer = new int[MAX_THINGS];
    /**
     * Set when a foe sees the player or takes damage, and not cleared again during the level; only
     * alert foes move and fire.
     */
    boolean[] thingAlert = new boolean[MAX_THINGS];

    // image and size of each thing type
    int[] thingImage = {
        -1, 39, 21, 23, 22, 38, 24, 25, 14, 34, 30
    };
    /**
     * Width in pixels of one frame in that image's strip.
     */
    int[] thingSize = {
        0, 8, 12, 12, 16, 16, 16, 16, 16, 16, 16
    };
    // guards by rank, then turret and hover drone
    int[] foeHp = {
        0, 20, 40, 70, 50, 30
    };
    int[] foeFireDelay = {
        0, 40, 28, 18, 30, 35
    };
    // how hard foes hit, by difficulty
    int[] foeDamage = {
        4, 7, 10
    };

    // The player
    int playerX, playerY, playerDir, health, weapon, weaponsHeld, fireDelay, firing, deathTimer;
    /**
     * One ammo count per weapon. Weapons 0 to weaponsHeld - 1 can be chosen, and weapon indexes
     * the three tables below.
     */
    int[] ammo = new int[3];
    int[] weaponDamage = {
        10, 10, 40
    };
    /**
     * Frames to wait after a shot. A shot fires on the frame after the delay runs out, so a delay
     * of 6 gives one shot every 7 frames.
     */
    int[] weaponDelay = {
        6, 2, 10
    };
    /**
     * Ammo that each ammo or weapon pickup adds for this weapon.
     */
    int[] weaponAmmo = {
        20, 40, 5
    };

    // Shots: position in 1/16 pixels
    static final int MAX_SHOTS = 32;
    /**
     * In 1/16 pixel, so a speed of 96 moves 6 pixels a frame; a shot lives 40 frames, so it
     * travels at most 240 pixels.
     */
    int[] shotX = new int[MAX_SHOTS];
    int[] shotY = new int[MAX_SHOTS];
    int[] shotDX = new int[MAX_SHOTS];
    int[] shotDY = new int[MAX_SHOTS];
    int[] shotDamage = new int[MAX_SHOTS];
    /**
     * Frames left to live; 0 marks a free slot.
     */
    int[] shotLife = new int[MAX_SHOTS];
    boolean[] shotByPlayer = new boolean[MAX_SHOTS];

    // Effects: flash, hit mark, explosion, a guard's death
    static final int MAX_FX = 24;
    /**
     * An effect shows fxFrames frames of its strip, each for two updates; fxFrames 0 marks a free
     * slot.
     */
    int[] fxImage = new int[MAX_FX];
    int[] fxX = new int[MAX_FX];
    int[] fxY = new int[MAX_FX];
    int[] fxSize = new int[MAX_FX];
    int[] fxFrames = new int[MAX_FX];
    int[] fxTime = new int[MAX_FX];

    /**
     * Index into game.texts, or -1 for none; the message shows while messageTimer is above 0.
     */
    int message = -1;
    int messageTimer;

    // 0 up, 1 up-right, 2 right, 3 down-right, 4 down, 5 down-left, 6 left, 7 up-left
    int[] dirX = {
        0, 1, 1, 1, 0, -1, -1, -1
    };
    /**
     * Indexed by direction; y grows downward, so up is -1.
     */
    int[] dirY = {
        -1, -1, 0, 1, 1, 1, 0, -1
    };
    // arrows held (1 left, 2 right, 4 up, 8 down) to a direction
    int[] arrowDir = {
        -1, 6, 2, -1, 0, 7, 1, -1, 4, 5, 3, -1, -1, -1, -1, -1
    };

    GameScreen(RedFaction game) {
        this.game = game;
    }

    /**
     * On failure it prints a line and keeps the previous image.
     */
    final void loadTiles(String name) {
        try {
            tiles = Image.createImage(name);
        } catch (Exception e) {
            System.out.println("Can't load " + name);
        }
    }

    /**
     * Sets up a new game: counters and timers are cleared and the player holds only the first
     * weapon, with 30 rounds. The level number is left unchanged.
     */
    final void reset() {
        phase = 0;
        retries = 0;
        savedLevel = -1;
        totalMillis = 0;
        levelMillis = 0;
        coinsTotal = coinsCollected = itemsTotal = collectedItems = 0;
        secretsTotal = secretsFound = totalKills = killed = 0;
        weapon = 0;
        weaponsHeld = 1;
        ammo[0] = 30;
        ammo[1] = 0;
        ammo[2] = 0;
    }

    /**
     * Begins the current level. On the first try it saves the counters; on a later try of the same
     * level it restores them, so pickups, kills and secrets from the failed try no longer count.
     * It then loads the map and resets the player.
     */
    final void startLevel() {
        if (savedLevel != level) {
            savedLevel = level;
            int[] c = {
                coinsTotal, coinsCollected, itemsTotal, collectedItems, secretsTotal, secretsFound,
                totalKills, killed, weaponsHeld, ammo[0], ammo[1], ammo[2]
            };
            savedCounts = c;
        } else {
            int[] c = savedCounts;
            coinsTotal = c[0];
            coinsCollected = c[1];
            itemsTotal = c[2];
            collectedItems = c[3];
            secretsTotal = c[4];
            secretsFound = c[5];
            totalKills = c[6];
            killed = c[7];
            weaponsHeld = c[8];
            ammo[0] = c[9];
            ammo[1] = c[10];
            ammo[2] = c[11];
        }

        // Must come after the restore, because initLevel adds this level's totals on top of the
        // saved ones.
        initLevel(level);

        // A weapon picked up during the failed try may no longer be held after the restore.
        if (weapon >= weaponsHeld) {
            weapon = 0;
        }

        phase = 0;
        health = 100;
        playerDir = 4;
        fireDelay = 0;
        firing = 0;
        message = -1;
        // The play clock starts over with the level.
        playMillis = 0;
        startMillis = System.currentTimeMillis();
    }

    /**
     * For n = 0 this reads /level1.txt into a 4096-byte buffer. If the file can't be read, it
     * returns and leaves the previous map and things in place.
     */
    final void initLevel(int n) {
        byte[] data = new byte[4096];
        int length = 0;

        try {
            InputStream in = getClass().getResourceAsStream("/level" + (n + 1) + ".txt");
            int c;
            while ((c = in.read()) != -1) {
                data[length++] = (byte) c;
            }
            in.close();
        } catch (Exception e) {
            System.out.println("Can't load level " + (n + 1));
            return;
        }

        // every line as wide as the first, each ending in a line feed
        mapWidth = 0;
        // The width is the number of bytes before the first line feed, so each line must end in a
        // single line feed.
        while (data[mapWidth] != '\n') {
            mapWidth++;
        }
        // Each row takes mapWidth + 1 bytes including its line feed; for example, 24 columns and
        // 450 bytes make 18 rows.
        mapHeight = length / (mapWidth + 1);
        map = new byte[mapWidth * mapHeight];

        // Drops the things, shots and effects left from the last level or try.
        thingCount = 0;
        for (int i = 0; i < MAX_SHOTS; i++) {
            shotLife[i] = 0;
        }
        for (int i = 0; i < MAX_FX; i++) {
            fxFrames[i] = 0;
        }

        for (int y = 0; y < mapHeight; y++) {
            for (int x = 0; x < mapWidth; x++) {
                // Centre of the tile in pixels; for example, column 1 gives 24.
                int px = (x << 4) + 8;
                int py = (y << 4) + 8;

                // Any other character, such as a space, leaves floor; the player and all things
                // stand on floor tiles.
                switch (data[y * (mapWidth + 1) + x]) {
                    case '#':
                        map[y * mapWidth + x] = 1;
                        break;
                    case 's':
                        map[y * mapWidth + x] = 2;
                        secretsTotal++;
                        break;
                    case 'P':
                        playerX = px;
                        playerY = py;
                        break;
                    case 'o':
                        addThing(T_COIN, px, py, 0);
                        coinsTotal++;
                        break;
                    case '+':
                        addThing(T_HEALTH, px, py, 0);
                        itemsTotal++;
                        break;
                    case 'A':
                        addThing(T_AMMO, px, py, 0);
                        itemsTotal++;
                        break;
                    case 'W':
                        addThing(T_WEAPON, px, py, 0);
                        itemsTotal++;
                        break;
                    case 'C':
                        addThing(T_CONSOLE, px, py, 0);
                        break;
                    case 'B':
                        addThing(T_BARREL, px, py, 0);
                        // Set after addThing, because addThing gives rank 0 and therefore 0 hit
                        // points.
                        thingHp[thingCount - 1] = 10;
                        break;
                    case 'X':
                        addThing(T_CRATE, px, py, 0);
                        thingHp[thingCount - 1] = 30;
                        break;
                    case '1':
                    case '2':
                    case '3':
                        // The digit is the rank: '1' to '3' give 1 to 3.
                        addThing(T_GUARD, px, py, data[y * (mapWidth + 1) + x] - '0');
                        totalKills++;
                        break;
                    case 'T':
                        // Turrets and drones use ranks 4 and 5 of the foe tables.
                        addThing(T_TURRET, px, py, 4);
                        totalKills++;
                        break;
                    case 'H':
                        addThing(T_HOVER, px, py, 5);
                        totalKills++;
                        break;
                }
            }
        }
        updateCamera();
    }

    /**
     * Appends a thing at slot thingCount, facing down, and takes its hit points and fire delay
     * from its rank.
     */
    final void addThing(int type, int x, int y, int rank) {
        thingType[thingCount] = type;
        thingX[thingCount] = x;
        thingY[thingCount] = y;
        thingRank[thingCount] = rank;
        thingHp[thingCount] = foeHp[rank];
        thingTimer[thingCount] = foeFireDelay[rank];
        thingDir[thingCount] = 4;
        thingAlert[thingCount] = false;
        thingCount++;
    }

    /**
     * One frame of play, with steps in this order: the return from the menu, the pause key, the
     * message countdown, then either the death countdown or the player's move. Foes and shots
     * follow only while the game state is still S_GAME, and the effects and camera come last.
     */
    final void update() {
        int keys = game.keyState;
        int flags = game.keyFlags;

        if (exiting) {
            // first frame back from the menu: the time in it is not play
            exiting = false;
            // Removes the time spent in the menu from the play time and restarts the clock.
            playMillis -= System.currentTimeMillis() - pauseTime;
            startMillis = System.currentTimeMillis();

            if (skipIntro) {
                skipIntro = false;
                startLevel();
            }
            // Nothing else moves on the resume frame.
            return;
        }

        // This key flag hands control to game.pauseGame for this frame.
        if ((flags & 0x400) != 0) {
            game.pauseGame();
            return;
        }

        if (messageTimer > 0) {
            messageTimer--;
        }

        // phase 0 is play, 1 is the player dying, and 2 is the game finished after the last level.
        if (phase == 1) {
            deathTimer--;
            // After 30 frames of dying the level starts again, at most twice; the third death
            // shows menu screen 15 and marks the game as not ready.
            if (deathTimer == 0) {
                retries++;
                if (retries < 3) {
                    startLevel();
                } else {
                    game.ready = false;
                    game.menu.setScreen(15, 0);
                    game.state = RedFaction.S_MENU;
                    return;
                }
            }
        } else {
            updatePlayer(keys, flags);
        }

        // The player may just have reached a console, which switches the state to the menu.
        if (game.state == RedFaction.S_GAME) {
            updateThings();
            updateShots();
        }

        for (int i = 0; i < MAX_FX; i++) {
            // An effect of n frames ends after 2n updates; for example, a 4-frame explosion lasts
            // 8 updates.
            if (fxFrames[i] > 0 && ++fxTime[i] >= fxFrames[i] << 1) {
                fxFrames[i] = 0;
            }
        }
        updateCamera();
    }

    final void updatePlayer(int keys, int flags) {
        // A number key, when game.lastDigit holds one, takes priority over the arrows. keys & 15
        // picks out the arrows: for example, left and up give 5, which is up-left, and opposite
        // arrows give -1, which means no move.
        int dir = game.lastDigit;
        if (dir < 0) {
            dir = arrowDir[keys & 15];
        }

        if (dir >= 0) {
            playerDir = dir;
            // Moves 2 pixels a frame and tests x and y separately, so the player slides along a
            // wall instead of stopping. The box is 10 pixels wide, and no thing is excluded from
            // the test.
            if (!blocked(playerX + (dirX[dir] << 1), playerY, 5, -1)) {
                playerX += dirX[dir] << 1;
            }
            if (!blocked(playerX, playerY + (dirY[dir] << 1), 5, -1)) {
                playerY += dirY[dir] << 1;
            }
        }

        // weapons held: * the one before, # the next
        if ((flags & 0x800000) != 0) {
            // Adding weaponsHeld keeps the modulo from going negative: from weapon 0 of 2, (0 + 2
            // - 1) % 2 gives 1.
            weapon = (weapon + weaponsHeld - 1) % weaponsHeld;
        }
        if ((flags & 0x400000) != 0) {
            weapon = (weapon + 1) % weaponsHeld;
        }

        if (firing > 0) {
            firing--;
        }
        if (fireDelay > 0) {
            fireDelay--;
        } else if ((keys & 0x20800) != 0) {
            // An empty weapon shows message 43 and waits 10 frames before trying again.
            if (ammo[weapon] == 0) {
                showMessage(43);
                fireDelay = 10;
            } else {
                ammo[weapon]--;
                fireDelay = weaponDelay[weapon];
                firing = 3;
                // The shot starts 8 pixels in front of the player and moves 96 sixteenths, or 6
                // pixels, a frame on each axis it moves along; a muzzle effect marks the spot.
                int x = playerX + (dirX[playerDir] << 3);
                int y = playerY + (dirY[playerDir] << 3);
                addShot(x, y, dirX[playerDir] * 96, dirY[playerDir] * 96, weaponDamage[weapon], true);
                addFx(35, x, y, 8, 1);
                game.sound.play(0);
            }
        }

        // The tile under the player's centre. A secret spot turns into 3 here, so it is counted
        // only once.
        int tile = (playerY >> 4) * mapWidth + (playerX >> 4);
        if (map[tile] == 2) {
            map[tile] = 3;
            secretsFound++;
            showMessage(42);
            game.sound.play(5);
        }

        for (int i = 0; i < thingCount; i++) {
            int type = thingType[i];
            // Only types 1 to 5 are picked up, by touching them within 10 pixels on both axes.
            if (type == 0 || type > T_CONSOLE || Math.abs(thingX[i] - playerX) > 10 || Math.abs(thingY[i] - playerY) > 10) {
                continue;
            }

            switch (type) {
                case T_COIN:
                    coinsCollected++;
                    break;
                case T_HEALTH:
                    health = Math.min(health + 30, 100);
                    collectedItems++;
                    break;
                case T_AMMO:
                    // Ammo goes to the weapon in hand; for example, 30 rounds for weapon 0 become
                    // 50.
                    ammo[weapon] += weaponAmmo[weapon];
                    collectedItems++;
                    break;
                case T_WEAPON:
                    // With fewer than three weapons held, a weapon pickup adds and selects the
                    // next one; with three, it only gives ammo to the current weapon.
                    if (weaponsHeld < 3) {
                        weaponsHeld++;
                        weapon = weaponsHeld - 1;
                    }
                    ammo[weapon] += weaponAmmo[weapon];
                    collectedItems++;
                    break;
                case T_CONSOLE:
                    // Returns at once: the console keeps its slot, and the state is now the menu.
                    endLevel();
                    return;
            }
            thingType[i] = 0;
            game.sound.play(5);
        }
    }

    /**
     * Ends the level: adds its play time to the total, moves on to the next level and shows menu
     * screen 16. After the eighth level, phase 2 and ready set to false mark the game as finished.
     */
    final void endLevel() {
        levelMillis = playMillis + System.currentTimeMillis() - startMillis;
        totalMillis += levelMillis;
        level++;
        retries = 0;

        if (level == 8) {
            phase = 2;
            game.ready = false;
        }

        game.sound.play(7);
        game.menu.setScreen(16, 0);
        game.state = RedFaction.S_MENU;
    }

    /**
     * A foe sees the player when the player is alive, within 112 pixels on the larger axis, and no
     * wall lies on the line between them. An alert foe turns to face the player, closes in while
     * farther than 40 pixels, and fires when its timer is up and the player is in sight.
     */
    final void updateThings() {
        for (int i = 0; i < thingCount; i++) {
            int type = thingType[i];
            if (type < T_GUARD) {
                continue;
            }

            int dx = playerX - thingX[i];
            int dy = playerY - thingY[i];
            // Distance on the larger axis, kept at least 1 so the shot-speed division below never
            // divides by 0.
            int distance = Math.max(1, Math.max(Math.abs(dx), Math.abs(dy)));
            boolean seen = phase == 0 && distance < 112 && clearPath(thingX[i], thingY[i], playerX, playerY);

            if (seen) {
                thingAlert[i] = true;
            }
            if (!thingAlert[i] || phase != 0) {
                continue;
            }

            int dir = directionTo(dx, dy);
            thingDir[i] = dir;

            // guards come for the player, drones fly over the walls; turrets stay put
            if (distance > 40) {
                // One pixel a frame: a drone flies over walls, a guard slides along walls as the
                // player does, and a turret stays put.
                int x = thingX[i] + dirX[dir];
                int y = thingY[i] + dirY[dir];
                if (type == T_HOVER) {
                    thingX[i] = x;
                    thingY[i] = y;
                } else if (type == T_GUARD) {
                    if (!blocked(x, thingY[i], 5, i)) {
                        thingX[i] = x;
                    }
                    if (!blocked(thingX[i], y, 5, i)) {
                        thingY[i] = y;
                    }
                }
            }

            // The timer keeps running down while the player is out of sight, so a foe that sees
            // the player again may fire at once.
            thingTimer[i]--;
            if (thingTimer[i] <= 0 && seen) {
                thingTimer[i] = foeFireDelay[thingRank[i]];
                // The shot moves 64 sixteenths, or 4 pixels, a frame on the larger axis; for
                // example, dx 80, dy 0 and distance 80 give (80 << 6) / 80 = 64 and 0.
                addShot(thingX[i], thingY[i], (dx << 6) / distance, (dy << 6) / distance, foeDamage[game.slots[1]], false);
                game.sound.play(2);
            }
        }
    }

    /**
     * Each live shot ages, moves and is then tested in this order: walls, then the player (for foe
     * shots only), then the first thing it touches. Foe shots hit barrels and crates but pass
     * through foes, and the player's own shots never hurt the player.
     */
    final void updateShots() {
        for (int s = 0; s < MAX_SHOTS; s++) {
            if (shotLife[s] == 0) {
                continue;
            }

            shotLife[s]--;
            shotX[s] += shotDX[s];
            shotY[s] += shotDY[s];
            // Converts back to whole pixels for the tests below.
            int x = shotX[s] >> 4;
            int y = shotY[s] >> 4;

            if (wall(x, y)) {
                addFx(40, x, y, 8, 1);
                shotLife[s] = 0;
                continue;
            }

            if (!shotByPlayer[s]) {
                if (phase == 0 && Math.abs(x - playerX) < 6 && Math.abs(y - playerY) < 6) {
                    shotLife[s] = 0;
                    addFx(40, x, y, 8, 1);
                    hurtPlayer(shotDamage[s]);
                    continue;
                }
            }

            for (int i = 0; i < thingCount; i++) {
                int type = thingType[i];
                if ((type == T_BARREL || type == T_CRATE || (type >= T_GUARD && shotByPlayer[s]))
                        && Math.abs(x - thingX[i]) < 8 && Math.abs(y - thingY[i]) < 8) {
                    shotLife[s] = 0;
                    addFx(40, x, y, 8, 1);
                    damage(i, shotDamage[s]);
                    break;
                }
            }
        }
    }

    /**
     * Subtracts hit points, makes the thing alert and plays the hit sound. At 0 or below, the slot
     * is emptied and the kind of thing decides what happens next; crates simply vanish.
     */
    final void damage(int i, int amount) {
        int type = thingType[i];
        thingHp[i] -= amount;
        thingAlert[i] = true;

        if (thingHp[i] > 0) {
            game.sound.play(3);
            return;
        }

        // Cleared before the blast below, so a barrel's chain reaction cannot reach the same
        // barrel again.
        thingType[i] = 0;

        switch (type) {
            case T_GUARD:
                addFx(20, thingX[i], thingY[i], 16, 4);
                killed++;
                game.sound.play(6);
                break;
            case T_TURRET:
            case T_HOVER:
                addFx(11, thingX[i], thingY[i], 32, 4);
                killed++;
                game.sound.play(4);
                break;
            case T_BARREL:
                // hurts all around and sets off the barrels next to it
                addFx(11, thingX[i], thingY[i], 32, 4);
                game.sound.play(4);
                // Every thing from T_BARREL up within 24 pixels takes 40 damage. This includes
                // crates, foes and other barrels, which go off in turn through this same method; a
                // foe killed this way still counts in killed.
                for (int j = 0; j < thingCount; j++) {
                    if (thingType[j] >= T_BARREL && Math.abs(thingX[j] - thingX[i]) <= 24 && Math.abs(thingY[j] - thingY[i]) <= 24) {
                        damage(j, 40);
                    }
                }
                // The blast takes 30 health from a player within 24 pixels on both axes.
                if (Math.abs(playerX - thingX[i]) <= 24 && Math.abs(playerY - thingY[i]) <= 24) {
                    hurtPlayer(30);
                }
                break;
        }
    }

    /**
     * Does nothing unless the player is playing. At 0 health the player explodes, and deathTimer
     * gives update 30 frames before the restart.
     */
    final void hurtPlayer(int amount) {
        if (phase != 0) {
            return;
        }

        health -= amount;
        game.sound.play(3);

        if (health <= 0) {
            health = 0;
            phase = 1;
            deathTimer = 30;
            addFx(11, playerX, playerY, 32, 4);
            game.sound.play(6);
        }
    }

    /**
     * Takes the first free slot for 40 frames; if all 32 slots are in use, no shot is made. x and
     * y are in pixels, and dx and dy are in 1/16 pixel per frame.
     */
    final void addShot(int x, int y, int dx, int dy, int damage, boolean byPlayer) {
        for (int s = 0; s < MAX_SHOTS; s++) {
            if (shotLife[s] == 0) {
                shotX[s] = x << 4;
                shotY[s] = y << 4;
                shotDX[s] = dx;
                shotDY[s] = dy;
                shotDamage[s] = damage;
                shotByPlayer[s] = byPlayer;
                shotLife[s] = 40;
                return;
            }
        }
    }

    /**
     * Takes the first free slot; if all 24 slots are in use, the effect is not shown.
     */
    final void addFx(int image, int x, int y, int size, int frames) {
        for (int i = 0; i < MAX_FX; i++) {
            if (fxFrames[i] == 0) {
                fxImage[i] = image;
                fxX[i] = x;
                fxY[i] = y;
                fxSize[i] = size;
                fxFrames[i] = frames;
                fxTime[i] = 0;
                return;
            }
        }
    }

    /**
     * Shows game.texts[text] for 40 frames.
     */
    final void showMessage(int text) {
        message = text;
        messageTimer = 40;
    }

    /**
     * Anything outside the map counts as wall, so map is not indexed outside its bounds; secret
     * spots are not walls.
     */
    final boolean wall(int x, int y) {
        return x < 0 || y < 0 || x >= mapWidth << 4 || y >= mapHeight << 4 || map[(y >> 4) * mapWidth + (x >> 4)] == 1;
    }

    // walls, and the barrels, crates and turrets in the way of a box of half-size r (not thing self)
    final boolean blocked(int x, int y, int r, int self) {
        // Tests the four corners of the box. With r below 8 the box is narrower than a tile, so
        // any wall tile it overlaps contains one of the corners.
        if (wall(x - r, y - r) || wall(x + r, y - r) || wall(x - r, y + r) || wall(x + r, y + r)) {
            return true;
        }
        for (int i = 0; i < thingCount; i++) {
            int type = thingType[i];
            // Barrels, crates and turrets count as 16-pixel boxes, so they block when the centres
            // are closer than 8 + r on both axes. Pickups, guards and drones do not block.
            if (i != self && (type == T_BARREL || type == T_CRATE || type == T_TURRET)
                    && Math.abs(thingX[i] - x) < 8 + r && Math.abs(thingY[i] - y) < 8 + r) {
                return true;
            }
        }
        return false;
    }

    final boolean clearPath(int x0, int y0, int x1, int y1) {
        // Samples the line every 4 pixels along the longer axis, leaving out both ends: points 100
        // pixels apart give 25 steps, with samples at k = 1 to 24. Points less than 8 pixels apart
        // get no samples and always pass.
        int steps = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0)) >> 2;
        for (int k = 1; k < steps; k++) {
            if (wall(x0 + (x1 - x0) * k / steps, y0 + (y1 - y0) * k / steps)) {
                return false;
            }
        }
        return true;
    }

    /**
     * When one axis is more than twice the other, the result is a straight direction; otherwise it
     * is a diagonal. For example, dx 30, dy 10 gives right (2), and dx 20, dy -15 gives up-right
     * (1).
     */
    final int directionTo(int dx, int dy) {
        int ax = Math.abs(dx);
        int ay = Math.abs(dy);
        if (ax > ay << 1) {
            return dx > 0 ? 2 : 6;
        }
        if (ay > ax << 1) {
            return dy > 0 ? 4 : 0;
        }
        if (dx > 0) {
            return dy > 0 ? 3 : 1;
        }
        return dy > 0 ? 5 : 7;
    }

    // a foe in the line of fire
    final boolean foeInLine() {
        // The cross product with the facing must be at most 10. For straight facings that is the
        // distance from the line of fire; for diagonals, whose step has length √2, it is about 7
        // pixels. The dot product must be positive, which puts the foe in front, and the foe must
        // be within 112 pixels with a clear path, the same test a foe uses to see the player.
        for (int i = 0; i < thingCount; i++) {
            int dx = thingX[i] - playerX;
            int dy = thingY[i] - playerY;
            if (thingType[i] >= T_GUARD && Math.abs(dx * dirY[playerDir] - dy * dirX[playerDir]) <= 10
                    && dx * dirX[playerDir] + dy * dirY[playerDir] > 0 && Math.max(Math.abs(dx), Math.abs(dy)) < 112
                    && clearPath(playerX, playerY, thingX[i], thingY[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Centres the view on the player but stops at the map edges; for example, a 24-tile map on a
     * 176-pixel screen stops at 384 - 176 = 208. The outer max puts a map smaller than the screen
     * at 0.
     */
    final void updateCamera() {
        cameraX = Math.max(0, Math.min(playerX - game.centerX, (mapWidth << 4) - game.width));
        cameraY = Math.max(0, Math.min(playerY - game.centerY, (mapHeight << 4) - game.height));
    }

    /**
     * Draws back to front, so later layers cover earlier ones: floor colour, walls, things,
     * player, shots, effects, then the HUD and message. The camera must already have been set by
     * update or initLevel.
     */
    final void paint(Graphics g) {
        graphics = g;

        g.setClip(0, 0, game.width, game.height);
        g.setColor(90, 42, 24);
        g.fillRect(0, 0, game.width, game.height);

        // Draws only the tile rows and columns in view, limited to the map.
        for (int y = cameraY >> 4; y <= (cameraY + game.height) >> 4 && y < mapHeight; y++) {
            for (int x = cameraX >> 4; x <= (cameraX + game.width) >> 4 && x < mapWidth; x++) {
                if (map[y * mapWidth + x] == 1) {
                    g.drawImage(tiles, (x << 4) - cameraX, (y << 4) - cameraY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }

        for (int i = 0; i < thingCount; i++) {
            int type = thingType[i];
            int x = thingX[i];
            int y = thingY[i];

            switch (type) {
                case 0:
                    break;
                case T_GUARD:
                    // A guard is built from three layers; the last is chosen by rank from images
                    // 16 to 18, with 8-pixel frames, and the facing picks the frame in each.
                    drawFrame(9, thingDir[i], 16, x, y);
                    drawFrame(14, thingDir[i], 16, x, y);
                    drawFrame(15 + thingRank[i], thingDir[i], 8, x, y);
                    break;
                case T_TURRET:
                    drawFrame(34, thingDir[i], 16, x, y);
                    break;
                case T_HOVER:
                    drawFrame(36, 0, 12, x + 4, y + 10);
                    drawFrame(30, 0, 16, x, y);
                    break;
                default:
                    drawFrame(thingImage[type], 0, thingSize[type], x, y);
                    break;
            }
        }

        if (phase != 1) {
            // The player is layered like a guard and uses image 13 for 3 frames after each shot.
            // The aim mark, 28 pixels ahead, uses image 0 while foeInLine finds a foe and 29
            // otherwise. Nothing is drawn for the player while dying.
            drawFrame(9, playerDir, 16, playerX, playerY);
            drawFrame(firing > 0 ? 13 : 12, playerDir, 16, playerX, playerY);
            drawFrame(15, playerDir, 8, playerX, playerY);
            drawFrame(foeInLine() ? 0 : 29, 0, 9, playerX + dirX[playerDir] * 28, playerY + dirY[playerDir] * 28);
        }

        for (int s = 0; s < MAX_SHOTS; s++) {
            if (shotLife[s] > 0) {
                drawFrame(shotByPlayer[s] ? 31 : 10, 0, 4, shotX[s] >> 4, shotY[s] >> 4);
            }
        }

        for (int i = 0; i < MAX_FX; i++) {
            if (fxFrames[i] > 0) {
                // Each frame of the strip shows for two updates.
                drawFrame(fxImage[i], fxTime[i] >> 1, fxSize[i], fxX[i], fxY[i]);
            }
        }

        // HUD: health bar, weapon and its ammo
        g.setColor(0, 0, 0);
        g.drawRect(3, 3, 49, 7);
        // The clip cuts the bar image to health * 48 / 100 pixels: 48 at full health and 24 at 50.
        g.setClip(4, 4, (health * 48) / 100, 6);
        g.drawImage(game.images[32], 4, 4, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, game.width, game.height);
        // Picks the current weapon's 24-pixel icon from a strip.
        g.drawRegion(game.images[28], weapon * 24, 0, 24, 12, 0, game.width - 52, 3, Graphics.TOP | Graphics.LEFT);

        String s = Integer.toString(ammo[weapon]);
        for (int i = 0; i < s.length(); i++) {
            // Each digit is a 6-pixel glyph in a strip, drawn 7 pixels apart; for example, '3'
            // starts at 18 in the strip.
            g.drawRegion(game.images[1], (s.charAt(i) - '0') * 6, 0, 6, 8, 0, game.width - 26 + i * 7, 5, Graphics.TOP | Graphics.LEFT);
        }

        if (messageTimer > 0 && message >= 0) {
            g.setFont(game.menu.fontMediumBold);
            g.setColor(0, 0, 0);
            // A black copy drawn 1 pixel down and right gives the white text a shadow.
            g.drawString(game.texts[message], game.centerX + 1, 41, Graphics.TOP | Graphics.HCENTER);
            g.setColor(255, 255, 255);
            g.drawString(game.texts[message], game.centerX, 40, Graphics.TOP | Graphics.HCENTER);
        }
    }

    // frame of a strip of square frames, centred on a map position
    final void drawFrame(int image, int frame, int size, int x, int y) {
        // Frame k of the strip starts at k * size and uses the full image height. It is centred on
        // (x, y) after the camera offset is taken off, and needs graphics to have been set by
        // paint.
        graphics.drawRegion(game.images[image], frame * size, 0, size, game.images[image].getHeight(), 0,
                x - cameraX - (size >> 1), y - cameraY - (game.images[image].getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
    }
}
