import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The phone in a test: MicroEmulator boots RedFaction headless, as a phone loads it, then the test
 * stops the canvas loop and steps the frames itself. Each frame is drawn here, where the texts and
 * images that the screen shows are kept.
 */
class Phone extends Graphics {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final int KEY_3 = 51, KEY_5 = 53, STAR = 42, POUND = 35;

    /** Where the record stores are kept: "memory" for this boot alone, or "file" from one boot to the next. */
    static String rms = "memory";

    RedFaction midlet;
    StringBuffer texts = new StringBuffer();
    Vector images = new Vector();

    Phone() throws Exception {
        java.io.File jad = java.io.File.createTempFile("redfaction", ".jad");
        jad.deleteOnExit();
        java.io.FileWriter w = new java.io.FileWriter(jad);
        // The splash shows this version; MenusTest checks it.
        w.write("MIDlet-Version: " + System.getProperty("midlet.version") + "\n");
        w.close();
        // The record store mode is read here, so Phone.rms must be set before the phone is built.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", rms, "--propertiesjad", jad.getPath(), "RedFaction"});
        midlet = (RedFaction) MIDletBridge.getCurrentMIDlet();
        // The test steps every frame from here on.
        midlet.canvas.stopLoop();
        Thread.sleep(200);
    }

    /** Boots the phone and waits for the loading to end on the language menu. */
    static Phone started() throws Exception {
        Phone phone = new Phone();
        // Screen 0 is the language menu; the eight extra frames let its opening transition end.
        while (phone.midlet.state != RedFaction.S_MENU || phone.midlet.menu.screen != 0) {
            phone.frame();
        }
        phone.frames(8);
        return phone;
    }

    /** Boots the phone and starts a new game in English, in play on level 1. */
    static Phone playing(int difficulty) throws Exception {
        Phone phone = started();
        phone.english();
        phone.newGame(difficulty);
        return phone;
    }

    /** Puts the player on a tile of the map. */
    void put(int x, int y) {
        // Tiles are 16 pixels wide; the player stands at the tile's centre, so tile 3 gives 3 * 16
        // + 8 = 56.
        midlet.game.playerX = (x << 4) + 8;
        midlet.game.playerY = (y << 4) + 8;
    }

    /** The type of the thing that stands on a tile of the map, 0 for none. */
    int thingAt(int x, int y) {
        GameScreen g = midlet.game;
        for (int i = 0; i < g.thingCount; i++) {
            // Type 0 marks an empty slot; a thing counts only when it sits exactly on the tile's
            // centre.
            if (g.thingType[i] != 0 && g.thingX[i] == (x << 4) + 8 && g.thingY[i] == (y << 4) + 8) {
                return g.thingType[i];
            }
        }
        return 0;
    }

    void frame() {
        midlet.update();
        // Cleared before each render, so shows() sees only what the last frame drew.
        texts.setLength(0);
        images.removeAllElements();
        midlet.render(this);
    }

    void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    /** Presses and lets go of a key, then lets a menu's transition end. */
    void press(int key) {
        // The key is down for one update, so a single press moves a menu by one step.
        midlet.canvas.keyPressed(key);
        frame();
        midlet.canvas.keyReleased(key);
        frames(16);
    }

    void hold(int key, int n) {
        midlet.canvas.keyPressed(key);
        frames(n);
        midlet.canvas.keyReleased(key);
        frame();
    }

    boolean shows(String text) {
        // Drawn strings are joined by newlines, so a plain text cannot match across two strings.
        return texts.toString().indexOf(text) >= 0;
    }

    boolean shows(int image) {
        // The argument is an index into midlet.images.
        return images.contains(midlet.images[image]);
    }

    /** From the language menu, English, to the main menu. */
    void english() {
        press(FIRE);
    }

    /** From the main menu: New game, the difficulty, the briefing, then level 1 in play. */
    void newGame(int difficulty) {
        press(FIRE);
        // The difficulty is the number of DOWN presses from the first choice; the second FIRE
        // leaves the briefing.
        for (int i = 0; i < difficulty; i++) {
            press(DOWN);
        }
        press(FIRE);
        press(FIRE);
    }

    public void drawString(String s, int x, int y, int anchor) {
        texts.append(s).append('\n');
    }

    public void drawImage(Image image, int x, int y, int anchor) {
        images.addElement(image);
    }

    public void drawRegion(Image image, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
        images.addElement(image);
    }

    /**
     * Only text and images are recorded; other drawing is ignored.
     */
    public void setClip(int x, int y, int w, int h) {
    }

    public void setColor(int rgb) {
    }

    public void setColor(int r, int g, int b) {
    }

    public void setFont(Font font) {
    }

    public void fillRect(int x, int y, int w, int h) {
    }

    public void drawRect(int x, int y, int w, int h) {
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
    }
}
