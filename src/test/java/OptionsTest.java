/*
 * Checks that the sound and keypad options change at once and are saved, so a second boot of the
 * same phone home brings them back once a language is chosen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsTest {

    @Test
    public void soundAndKeypadTakeEffectAtOnceAndAreKeptForTheNextStart() throws Exception {
        // A fresh path that does not exist is used as user.home, and with file record stores the
        // first boot starts with no saved settings, while the second boot reads what the first one
        // saved.
        java.io.File home = java.io.File.createTempFile("home", "");
        home.delete();
        System.setProperty("user.home", home.getPath());
        Phone.rms = "file";
        Phone phone = Phone.started();
        phone.english();
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertTrue(phone.midlet.canvas.useAltKeys);
        // With the other keypad on, key 3 is read as digit 6.
        phone.midlet.canvas.keyPressed(Phone.KEY_3);
        phone.frame();
        assertEquals(6, phone.midlet.lastDigit);
        phone.midlet.canvas.keyReleased(Phone.KEY_3);
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertFalse(phone.midlet.sound.sfxEnabled);
        phone.press(Phone.RIGHT_SOFT);
        for (int i = 0; i < 5; i++) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.FIRE);

        // Before a language is chosen the defaults hold; the saved sound and keypad settings come
        // back only after English is picked.
        phone = Phone.started();
        assertTrue(phone.midlet.sound.sfxEnabled);
        assertFalse(phone.midlet.canvas.useAltKeys);
        phone.english();
        assertFalse(phone.midlet.sound.sfxEnabled);
        assertTrue(phone.midlet.canvas.useAltKeys);
    }
}
