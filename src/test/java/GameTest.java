/*
 * Tests the flow of the game through the Phone helper: the new-game menus into level 1, walking
 * against walls and the camera clamp, counting coins and secrets, a console ending a level, the
 * last level leading to the score and ending, and pausing, resuming and restarting a level.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameTest {

    @Test
    public void newGameLeadsThroughDifficultyAndBriefingToLevelOne() throws Exception {
        Phone phone = Phone.started();
        phone.english();
        phone.press(Phone.FIRE);
        // Screen 9 is the difficulty choice; one step down picks difficulty 1, and screen 14 is
        // the briefing.
        assertEquals(9, phone.midlet.menu.screen);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals(1, phone.midlet.slots[1]);
        assertEquals(14, phone.midlet.menu.screen);
        assertTrue(phone.shows("LEVEL 1 - THE MINES"));
        phone.press(Phone.FIRE);
        assertEquals(RedFaction.S_GAME, phone.midlet.state);
        assertTrue(phone.midlet.ready);
        // The first frame shows the player's gun frame 12, coins drawn with image 39, and the wall
        // tiles.
        assertTrue(phone.shows(12) && phone.shows(39) && phone.images.contains(phone.midlet.game.tiles));
        // 'P' stands in column 1, whose centre is at 24.
        assertEquals(24, phone.midlet.game.playerX);
    }

    @Test
    public void walkingStopsAtWalls() throws Exception {
        Phone phone = Phone.playing(0);
        GameScreen g = phone.midlet.game;
        phone.hold(Phone.DOWN, 5);
        // Five frames of 2 pixels down from 24.
        assertEquals(34, g.playerY);
        assertEquals(4, g.playerDir);
        phone.hold(Phone.LEFT, 10);
        // The wall in column 0 ends at 16 and the player's box reaches 5 pixels out, so the step
        // from 24 to 22 fits and the next step, to 20, is blocked.
        assertEquals(22, g.playerX);
        assertEquals(6, g.playerDir);
        phone.hold(Phone.KEY_3, 4);
        // Key 3 faces up-right (direction 1) and moves 2 pixels on each axis for 4 frames: 22 + 8
        // = 30 and 34 - 8 = 26.
        assertEquals(30, g.playerX);
        assertEquals(26, g.playerY);
        assertEquals(1, g.playerDir);
        // Sets a bad camera value so the check proves the frame recomputed it.
        g.cameraX = -1;
        phone.put(22, 18);
        phone.frame();
        // Near the right edge the camera stops at the map width of 384 minus the screen width of
        // 176.
        assertEquals(384 - 176, g.cameraX);
    }

    @Test
    public void coinsAndSecretsAreCountedOnce() throws Exception {
        Phone phone = Phone.playing(0);
        GameScreen g = phone.midlet.game;
        assertEquals(7, g.coinsTotal);
        assertEquals(2, g.secretsTotal);
        // Walking right for 24 frames passes over one coin.
        phone.hold(Phone.RIGHT, 24);
        assertEquals(1, g.coinsCollected);
        phone.put(18, 1);
        phone.hold(Phone.RIGHT, 12);
        assertEquals(1, g.secretsFound);
        assertTrue(phone.shows("Secret found!"));
        // Walking back and over the same ground again finds nothing new: the secret spot has
        // turned into 3, and the coin's slot is empty.
        phone.hold(Phone.LEFT, 12);
        phone.hold(Phone.RIGHT, 12);
        assertEquals(1, g.secretsFound);
        assertEquals(1, g.coinsCollected);
    }

    @Test
    public void theConsoleEndsTheLevelAndLeadsToTheNextBriefing() throws Exception {
        Phone phone = Phone.playing(0);
        GameScreen g = phone.midlet.game;
        phone.hold(Phone.RIGHT, 24);
        phone.put(17, 17);
        // Reaching the console ends level 1.
        phone.hold(Phone.RIGHT, 12);
        assertEquals(RedFaction.S_MENU, phone.midlet.state);
        assertEquals(16, phone.midlet.menu.screen);
        assertEquals(1, g.level);
        // The first level's time is also the whole total so far.
        assertTrue(g.totalMillis > 0 && g.totalMillis == g.levelMillis);
        phone.frames(8);
        // The score page's numbers match 1 coin of 7, which is 14 %, and 0 of the 3 items.
        assertTrue(phone.shows(" - 14 %") && phone.shows(" - 0 / 3"));
        phone.press(Phone.FIRE);
        assertEquals(14, phone.midlet.menu.screen);
        assertTrue(phone.shows("LEVEL 2 - THE BARRACKS"));
        phone.press(Phone.FIRE);
        assertEquals(RedFaction.S_GAME, phone.midlet.state);
        // Coin totals add up across levels, and collected coins carry over.
        assertEquals(7 + 9, g.coinsTotal);
        assertEquals(1, g.coinsCollected);
    }

    @Test
    public void theLastConsoleLeadsToTheScoreTheEndingAndTheMainMenu() throws Exception {
        Phone phone = Phone.playing(0);
        GameScreen g = phone.midlet.game;
        // Jumping to the last level keeps level 1's totals, because startLevel saves them before
        // initLevel adds the new level's.
        g.level = 7;
        g.startLevel();
        phone.put(30, 21);
        phone.hold(Phone.LEFT, 12);
        phone.frames(8);
        assertEquals(16, phone.midlet.menu.screen);
        // Finishing the eighth level sets phase 2 and ends the game.
        assertEquals(2, g.phase);
        assertFalse(phone.midlet.ready);
        phone.press(Phone.FIRE);
        assertEquals(17, phone.midlet.menu.screen);
        // The four foes of level 1 plus the 26 of the last level.
        assertTrue(phone.shows("Score") && phone.shows(" - 0 / " + (4 + 26)));
        phone.press(Phone.FIRE);
        assertEquals(13, phone.midlet.menu.screen);
        assertTrue(phone.shows("THE END"));
        phone.press(Phone.FIRE);
        assertEquals(1, phone.midlet.menu.screen);
    }

    @Test
    public void pauseResumesWithoutCountingThePauseAndRestartsTheLevel() throws Exception {
        Phone phone = Phone.playing(0);
        GameScreen g = phone.midlet.game;
        phone.hold(Phone.RIGHT, 10);
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(RedFaction.S_MENU, phone.midlet.state);
        assertEquals(7, phone.midlet.menu.screen);
        assertTrue(phone.shows("Level 1"));
        // Time spent paused must not count as play.
        Thread.sleep(1500);
        phone.press(Phone.FIRE);
        assertEquals(RedFaction.S_GAME, phone.midlet.state);
        // Ten frames of 2 pixels right from 24; the pause moved nothing.
        assertEquals(44, g.playerX);
        phone.put(17, 17);
        phone.hold(Phone.RIGHT, 12);
        // A time under 1500 ms shows that the 1.5-second pause was left out.
        assertTrue(g.levelMillis < 1500);

        // Goes from the score page through the briefing into level 2, walks down, then restarts
        // the level with the pause menu's second choice.
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        phone.hold(Phone.DOWN, 10);
        phone.press(Phone.RIGHT_SOFT);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals(RedFaction.S_GAME, phone.midlet.state);
        assertEquals(1, g.level);
        // The player is back at the start, and no retry was counted.
        assertEquals(24, g.playerY);
        assertEquals(0, g.retries);
    }
}
