/*
 * Each test boots RedFaction headless through Phone, steps frames and presses keys by hand, then
 * checks the menu's screen number and the texts drawn in the latest frame. Every test starts from
 * a new boot, so no menu state passes from one test to the next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenusTest {

    @Test
    public void startShowsSplashVersionLoadingAndLanguages() throws Exception {
        Phone phone = new Phone();
        RedFaction m = phone.midlet;
        m.loadResources();
        // The first frame shows the version that Phone wrote into the JAD from the midlet.version
        // property, with loading at 0%.
        phone.frame();
        assertTrue(phone.shows("v" + System.getProperty("midlet.version")));
        assertTrue(phone.shows("0%"));
        // Frames are stepped until loading ends; progress then holds 256.
        while (m.state == RedFaction.S_LOADING) {
            phone.frame();
        }
        assertEquals(256, m.progress);
        // One more frame is needed to draw the language menu.
        phone.frame();
        assertTrue(phone.shows("English") && phone.shows("Deutsch") && phone.shows("Espanol"));
    }

    @Test
    public void eachLanguageShowsItsOwnMainMenu() throws Exception {
        Phone phone = Phone.started();
        String[][] menus = {
            {"New Game", "Options", "Exit"}, {"Nouvelle partie", "Aide", "Quitter"}, {"Neues Spiel", "Hilfe", "Beenden"},
            {"\u041d\u043e\u0432\u0430\u044f \u0438\u0433\u0440\u0430", "\u0412\u044b\u0445\u043e\u0434"}, {"Nueva partida", "Ayuda", "Salir"}
        };
        // setScreen(0, i) puts the language menu on entry i, so FIRE picks language i and opens
        // its main menu on screen 1; eight frames let the move finish first.
        for (int i = 0; i < 5; i++) {
            phone.midlet.menu.setScreen(0, i);
            phone.frames(8);
            phone.press(Phone.FIRE);
            assertEquals(1, phone.midlet.menu.screen);
            // Each language is checked only against the items listed for it, which is two for the
            // fourth.
            for (int j = 0; j < menus[i].length; j++) {
                assertTrue(menus[i][j], phone.shows(menus[i][j]));
            }
        }
    }

    @Test
    public void helpAboutAndCreditsLeadBackToTheMainMenu() throws Exception {
        Phone phone = Phone.started();
        MenuScreen menu = phone.midlet.menu;
        phone.english();
        // The third main-menu item opens screen 3, and FIRE there opens screen 18, a scrolling
        // text: ten frames held down move scrollPos up, and ten held up bring it back to 0.
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals(3, menu.screen);
        phone.press(Phone.FIRE);
        assertEquals(18, menu.screen);
        assertTrue(phone.shows("Fire: 5"));
        phone.hold(Phone.DOWN, 10);
        assertTrue(menu.scrollPos > 0);
        phone.hold(Phone.UP, 10);
        assertEquals(0, menu.scrollPos);
        phone.press(Phone.RIGHT_SOFT);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals(19, menu.screen);
        assertTrue(phone.shows("Reach the console"));
        // Two right soft presses lead from screen 19 back to the main menu.
        phone.press(Phone.RIGHT_SOFT);
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, menu.screen);

        // One DOWN now reaches screen 4, so the main-menu cursor kept its place on the way back.
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals(4, menu.screen);
        assertTrue(phone.shows("RED FACTION"));
        phone.hold(Phone.DOWN, 10);
        assertTrue(menu.scrollPos > 0);
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, menu.screen);

        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals(5, menu.screen);
        assertTrue(phone.shows("General Manager"));
        phone.press(Phone.FIRE);
        assertEquals(6, menu.screen);
        assertTrue(phone.shows("Designed and Developed"));
        // FIRE switches between screens 5 and 6, and screen 5 also moves on to 6 by itself once
        // enough frames pass.
        phone.press(Phone.FIRE);
        assertEquals(5, menu.screen);
        while (menu.screen == 5) {
            phone.frame();
        }
        phone.frames(8);
        assertEquals(6, menu.screen);
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, menu.screen);
    }

    @Test
    public void exitFromTheLanguageMenuAndFromTheMainMenu() throws Exception {
        Phone phone = Phone.started();
        assertSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
        // Right soft on the language menu ends the MIDlet, so MIDletBridge no longer returns it.
        phone.press(Phone.RIGHT_SOFT);
        assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());

        phone = Phone.started();
        phone.english();
        // Five DOWN presses bring the main-menu cursor to the item that exits.
        for (int i = 0; i < 5; i++) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.FIRE);
        assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
