/*
 * Drives fights through the Phone helper. Each test starts a level at a chosen difficulty, places
 * the player on a tile, holds or presses keys for a number of frames, and then checks fields of
 * GameScreen, the sound manager, or what was drawn.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class FightTest {

    @Test
    public void aGuardShotOftenEnoughDiesAndCounts() throws Exception {
        Phone phone = Phone.playing(0);
        GameScreen g = phone.midlet.game;
        phone.put(9, 11);
        phone.hold(Phone.RIGHT, 1);
        phone.frame();
        // Image 0 is the aim mark that paint draws only while foeInLine finds a foe ahead, so a
        // foe is in range to the right.
        assertTrue(phone.shows(0));
        phone.midlet.canvas.keyPressed(Phone.FIRE);
        // Stops at the first kill or after ten shots, when the 30 rounds are down to 20.
        while (g.killed == 0 && g.ammo[0] > 20) {
            phone.frame();
        }
        assertEquals(1, g.killed);
        // The first level holds four foes.
        assertEquals(4, g.totalKills);
        assertTrue(g.ammo[0] < 30);
        // 20 is the guard's death effect, and 29 is the aim mark with no foe ahead.
        assertTrue(phone.shows(20) && phone.shows(29));
    }

    @Test
    public void aGuardsShotsHitAsHardAsTheDifficulty() throws Exception {
        Phone phone = Phone.playing(2);
        GameScreen g = phone.midlet.game;
        phone.put(9, 11);
        // Waits for the first foe shot to land.
        while (g.health == 100) {
            phone.frame();
        }
        // At difficulty 2 a foe shot takes foeDamage[2], which is 10.
        assertEquals(90, g.health);
    }

    @Test
    public void aBarrelBlowsUpWithItsNeighbour() throws Exception {
        Phone phone = Phone.playing(0);
        GameScreen g = phone.midlet.game;
        assertEquals(GameScreen.T_BARREL, phone.thingAt(17, 4));
        // Shooting left from column 20 sets off the barrel in column 17, and its blast destroys
        // the barrel below it. The player, 48 pixels away, is beyond the 24-pixel blast.
        phone.put(20, 3);
        phone.hold(Phone.LEFT, 1);
        phone.hold(Phone.FIRE, 6);
        assertEquals(0, phone.thingAt(17, 3));
        assertEquals(0, phone.thingAt(17, 4));
        assertTrue(phone.shows(11));
        assertEquals(100, g.health);
    }

    @Test
    public void aCrateBlocksTheWayUntilShotToPieces() throws Exception {
        Phone phone = Phone.playing(0);
        GameScreen g = phone.midlet.game;
        phone.put(6, 15);
        phone.hold(Phone.LEFT, 20);
        // The crate in column 3 is centred at 56 and blocks while the player's centre is within 8
        // + 5 = 13 pixels, so walking left 2 pixels a frame from 104 stops at 70.
        assertEquals(70, g.playerX);
        phone.hold(Phone.FIRE, 20);
        // Three pistol hits of 10 use up the crate's 30 hit points; the crate below is not
        // touched.
        assertEquals(0, phone.thingAt(3, 15));
        assertEquals(GameScreen.T_CRATE, phone.thingAt(3, 16));
        phone.hold(Phone.LEFT, 20);
        assertTrue(g.playerX < 50);
    }

    @Test
    public void pickupsAreTakenAndCounted() throws Exception {
        Phone phone = Phone.playing(0);
        GameScreen g = phone.midlet.game;
        assertEquals(3, g.itemsTotal);
        // Health 90 plus 30 is capped at 100, ammo 30 plus 20 gives 50, and the weapon pickup
        // selects weapon 1 with 40 rounds.
        g.health = 90;
        phone.put(4, 3);
        phone.frame();
        assertEquals(100, g.health);
        phone.put(8, 7);
        phone.frame();
        assertEquals(50, g.ammo[0]);
        phone.put(10, 11);
        phone.frame();
        assertEquals(2, g.weaponsHeld);
        assertEquals(1, g.weapon);
        assertEquals(40, g.ammo[1]);
        assertEquals(3, g.collectedItems);
        // With two weapons held, pound moves to the next weapon, (1 + 1) % 2 = 0, and star moves
        // back, (0 + 2 - 1) % 2 = 1.
        phone.press(Phone.POUND);
        assertEquals(0, g.weapon);
        phone.press(Phone.STAR);
        assertEquals(1, g.weapon);
    }

    @Test
    public void aWeaponRunsOutOfAmmo() throws Exception {
        Phone phone = Phone.playing(0);
        GameScreen g = phone.midlet.game;
        phone.hold(Phone.UP, 1);
        // Thirty shots at one every 7 frames take about 210 frames, and the last shot's 40-frame
        // life is over within the 250.
        phone.hold(Phone.KEY_5, 250);
        assertEquals(0, g.ammo[0]);
        assertTrue(phone.shows("Out of ammo"));
        phone.frames(2);
        for (int s = 0; s < GameScreen.MAX_SHOTS; s++) {
            assertEquals(0, g.shotLife[s]);
        }
    }

    @Test
    public void deathStartsTheLevelAgainAndTheThirdEndsTheGame() throws Exception {
        // The hard difficulty lets the guard kill the player quickly; each death runs the 30-frame
        // death countdown.
        Phone phone = Phone.playing(2);
        GameScreen g = phone.midlet.game;
        phone.hold(Phone.RIGHT, 24);
        assertEquals(1, g.coinsCollected);
        for (int i = 1; i <= 3; i++) {
            phone.put(9, 11);
            while (g.phase == 0) {
                phone.frame();
            }
            assertEquals(0, g.health);
            phone.frames(30);
            if (i < 3) {
                assertEquals(i, g.retries);
                assertEquals(100, g.health);
                assertEquals(24, g.playerX);
                // The retry restores the counters saved when the level first began, so the coin
                // taken before dying no longer counts.
                assertEquals(0, g.coinsCollected);
                assertEquals(7, g.coinsTotal);
            }
        }
        // After the third death the menu shows screen 15, and the game can no longer be resumed.
        assertEquals(15, phone.midlet.menu.screen);
        assertFalse(phone.midlet.ready);
        phone.frames(40);
        assertEquals(1, phone.midlet.menu.screen);
    }

    @Test
    public void soundSetOffInOptionsPlaysNothing() throws Exception {
        Phone phone = Phone.started();
        SoundManager sound = phone.midlet.sound;
        phone.english();
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        // The menu presses turn sound effects off in the options.
        assertFalse(sound.sfxEnabled);
        phone.press(Phone.RIGHT_SOFT);
        phone.press(Phone.UP);
        phone.newGame(0);
        phone.hold(Phone.FIRE, 10);
        assertTrue(phone.midlet.game.ammo[0] < 30);
        // The shots still fire, but the firing sound's player does not start.
        assertEquals(1, sound.currentSfx);
        assertTrue(sound.players[0].getState() != Player.STARTED);
    }

    @Test
    public void aSoundThatFailedToLoadIsPassedOver() throws Exception {
        Phone phone = Phone.playing(0);
        SoundManager sound = phone.midlet.sound;
        // With the player for sound 1 missing, playing it and then the firing sound must not fail.
        sound.players[1] = null;
        sound.play(1);
        phone.hold(Phone.FIRE, 2);
        assertEquals(0, sound.currentSfx);
        assertTrue(phone.midlet.game.ammo[0] < 30);
    }
}
