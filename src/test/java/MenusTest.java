import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenusTest {

    @Test
    public void startShowsSplashVersionLoadingAndLanguages() throws Exception {
        Phone phone = new Phone();
        RedFaction m = phone.midlet;
        m.loadResources();
        phone.frame();
        assertTrue(phone.shows("v" + System.getProperty("midlet.version")));
        assertTrue(phone.shows("0%"));
        while (m.state == RedFaction.S_LOADING) {
            phone.frame();
        }
        assertEquals(256, m.progress);
        phone.frame();
        assertTrue(phone.shows("English") && phone.shows("Deutsch") && phone.shows("Espanol"));
    }
}
