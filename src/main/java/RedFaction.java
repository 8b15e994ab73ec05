/*
 * Entry point that builds the canvas, menu, game and sound objects on first start, then dispatches
 * each frame by state: loading, menu or game. The canvas loop calls update and render. While
 * loading, each update loads one image, first from firstStageOrder and then from secondStageOrder.
 * progress runs from 0 to 256, with the first stage filling 0 to 128 and the second 128 to 256,
 * and reaching 256 switches to the menu. pauseGame sends a running game back to the menu and is
 * reached from pauseApp and from the canvas being hidden.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class RedFaction extends MIDlet {

    GameCanvas canvas;
    MenuScreen menu;
    GameScreen game;
    SoundManager sound;

    /**
     * Indexed like imageNames; the stage order arrays hold indices into both.
     */
    Image[] images;
    static final String[] imageNames = {
        "/cross.png", "/numbers.png", "/forward.png", "/back.png", "/exit.png",
        "/spanel.png", "/lside.png", "/rside.png", "/select.png", "/legs.png",
        "/shot_03.png", "/expl.png", "/pbody.png", "/pbody2.png", "/bbody.png",
        "/heads.png", "/bheads.png", "/bheads2.png", "/bheads3.png",
        "/pdeath.png", "/bdeath.png", "/hpickup.png", "/weapons.png",
        "/ammo.png", "/barrel.png", "/crate.png", "/uparrow.png",
        "/downarrow.png", "/guns.png", "/nocross.png", "/hover.png",
        "/bullet.png", "/bar.png", "/stage.png", "/turret.png", "/flash.png",
        "/shadow.png", "/mars.png", "/console.png", "/blob.png",
        "/contact.png", "/updown.png", "/bblogo.png"
    };

    int heldKeys, keyFlags, keyState, lastDigit, width, height, centerX, centerY;
    int state;
    static final int S_LOADING = 1;
    static final int S_MENU = 2;
    static final int S_GAME = 3;

    int frame;
    int timer;
    int firstStageCount;
    int secondStageCount;
    boolean ready;
    int debugX;
    int debugY;
    int debug1;
    int debug2;
    int debug3;
    int debug4;

    int[] firstStageOrder = {
        6, 7, 5, 2, 26, 27, 3, 4, 8, 41, 42
    };
    int[] extraOrder = {
    };
    int[] secondStageOrder = {
        9, 28, 37, 12, 13, 14, 20, 21, 22, 23, 30, 15, 16, 17, 18, 
        11, 32, 40, 10, 0, 29, 1, 24, 25, 34, 38, 31, 35, 36, 39
    };
    int[] slots = new int[4];
    String[] texts = new String[84];

    String errorText;
    int loadStage, progress;
    Image splashImage;
    int loadIndex;
    Font boldFont;
    Font smallFont;

    protected void destroyApp(boolean unconditional) {
        canvas.stop();
    }

    protected void pauseApp() {
        pauseGame();
    }

    protected void startApp() throws MIDletStateChangeException {
        // state is 0 only before the first start; later calls only make the canvas current again.
        if (state == 0) { // init
            canvas = new GameCanvas(this);
            width = canvas.getWidth();
            height = canvas.getHeight();
            centerX = width >> 1;
            centerY = height >> 1;
            menu = new MenuScreen(this);
            game = new GameScreen(this);
            sound = new SoundManager();
            errorText = "No Errors";
            // loadResources runs before state becomes S_LOADING and before the loop starts, so the
            // first frame sees loadStage 1 and the fonts already set.
            loadResources();
            state = S_LOADING;
            canvas.startLoop();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    void update() {
        // Input is committed first so the active screen sees this frame's keyFlags.
        canvas.commitInput();
        switch (state) {
            case S_LOADING:
                updateLoading();
                break;
            case S_MENU:
                menu.update();
                break;
            case S_GAME:
                game.update();
                break;
        }
    }

    void render(Graphics g) {
        switch (state) {
            case S_LOADING:
                drawLoading(g);
                break;
            case S_MENU:
                menu.paint(g);
                break;
            case S_GAME:
                game.paint(g);
                break;
        }
    }

    void quit() {
        menu.clearMenu();
        destroyApp(false);
        notifyDestroyed();
    }
    
    void pauseGame() {
        if (state == S_GAME) {
            // Only a running game is paused, so pauseApp and hideNotify can call this in any
            // state; the menu switches to screen 7 and the game keeps the pause time.
            menu.setScreen(7, 0);
            state = S_MENU;
            game.pauseTime = System.currentTimeMillis();
        }
    }

    void loadResources() {
        if (imageNames.length != 43) {
            System.out.println("GFX fnames don't tally");
        }
        images = new Image[imageNames.length];
        loadStage = 0;
        progress = 0;
        splashImage = null;
        boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        try {
            splashImage = Image.createImage("/splash.png");
        } catch (Exception e) {
        }
        firstStageCount = firstStageOrder.length;
        secondStageCount = secondStageOrder.length;
        // Stage 1 waits for drawLoading to paint the splash, which moves loading to stage 2.
        loadStage = 1;
        progress = 0;
        loadIndex = 0;
    }

    void updateLoading() {
        switch (loadStage) {
            case 2:
                // loadFirstStage returns a 0 to 256 fraction, halved here. With 11 entries the
                // last call gives (11 << 8) / 11 = 256, so progress reaches exactly 128. Sounds,
                // tiles and level 0 then load in this single frame, with garbage collection around
                // the sound load.
                progress = loadFirstStage() >> 1;
                if (progress == 128) {
                    loadStage = 3;
                    loadIndex = 0;
                    System.gc();
                    sound.loadSounds(game.soundFiles);
                    System.gc();
                    game.loadTiles("/tiles2.png");
                    game.initLevel(0);
                }
                break;
            case 3:
                // Adds half the second stage fraction on top of 128; after the 30th image this is
                // 128 + 128 = 256.
                progress = 128 + (loadSecondStage() >> 1);
                if (progress == 256) {
                    state = S_MENU;
                }
                break;
        }
    }

    public void drawLoading(Graphics g) {
        int w = width - 20;
        // The splash is drawn only once; its reference is dropped and stage 2 begins during the
        // same paint.
        if (loadStage == 1 && splashImage != null) {
            g.setClip(0, 0, width, height);
            g.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            g.setFont(smallFont);
            g.setColor(255, 255, 255);
            g.drawString("v"+getAppProperty("MIDlet-Version"), 10, height - 10, Graphics.BOTTOM | Graphics.LEFT);
            splashImage = null;
            loadStage = 2;
        }
        if (loadStage > 1) {
            // p2 runs from 127 at progress 0 to 191 at 128 and 255 at 256, lightening the fill
            // colour. Fill width is progress/256 of w and the label is progress*100/256, e.g. 128
            // shows 50%.
            int p2 = 127 + (progress >> 1);
            g.setColor(128, 0, 0);
            g.fillRect(10, 120, w, 18);
            g.setColor(255, p2, p2);
            g.fillRect(10, 120, (progress * w) >> 8, 18);
            g.setColor(0, 0, 0);
            g.drawRect(10, 120, w, 18);
            g.setFont(boldFont);
            String s = ((progress * 100) >> 8) + "%";
            g.drawString(s, centerX, 121, Graphics.TOP | Graphics.HCENTER);
        }
    }

    public int loadFirstStage() {
        int id = firstStageOrder[loadIndex];
        try {
            images[id] = Image.createImage(imageNames[id]);
        } catch (Exception e) {
        }
        // The pre-increment counts this image, so the result is the fraction done in 256ths; a
        // failed load leaves the slot null without notice.
        return (++loadIndex << 8) / firstStageCount;
    }

    public int loadSecondStage() {
        int id = secondStageOrder[loadIndex];
        try {
            images[id] = Image.createImage(imageNames[id]);
        } catch (Exception e) {
            // Free memory is shown in thousands of bytes next to the file name; loading carries on
            // either way.
            errorText = "Failed - " + (Runtime.getRuntime().freeMemory() / 1000) + "k " + imageNames[id];
        }
        if (images[id] == null) {
            System.out.println("Can't load " + imageNames[id]);
        }
        return (++loadIndex << 8) / secondStageCount;
    }
}
