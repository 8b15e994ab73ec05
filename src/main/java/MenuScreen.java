/*
 * Runs the game's front-end screens as a numbered state machine. setScreen fills the item list,
 * title and soft-key icons for a screen number, update reads the owner's key flags once per frame
 * to move the selection and act on it, and paint draws the current screen. Most screen changes go
 * through startTransition, which counts transitionTimer up to 8 before calling setScreen;
 * setScreen starts the timer at -8 so the new screen slides in, and input is ignored while the
 * timer is non-zero. Some paint branches also advance state (background, credits and wipe), so the
 * look depends on paint being called each frame. Language strings load from resources into the
 * owner's texts array, and four settings slots persist in a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class MenuScreen {

    /**
     * Graphics of the current paint call, kept so the draw helpers can use it without a parameter;
     * only meaningful during paint.
     */
    Graphics graphics;

    /**
     * Current screen number set by setScreen; update and paint both switch on it.
     */
    int screen;
    /**
     * Target screen held by startTransition until transitionTimer reaches 8 and update calls
     * setScreen with it.
     */
    int nextScreen;

    /**
     * Image indices of the bottom-left and bottom-right soft-key icons, or -1 for none; every
     * setScreen resets both to -1 before its case sets them.
     */
    int leftIcon;
    int rightIcon;

    /**
     * Frame count used only by screen 15, which wipes to black over 30 frames.
     */
    int counter;
    /**
     * Horizontal offset of the tiled background, advanced by one per drawBackground call and
     * wrapped at game.width; setScreen does not reset it, so the scroll carries across screens.
     */
    int bgScroll = 0;

    /**
     * Y of the first menu row; rows are 23 px apart, so six items start at 30, 53, 76, 99, 122 and
     * 145.
     */
    int menuTop;
    int menuCount;

    /**
     * Optional heading drawn by drawMenu; setScreen sets it to the empty string and only screen 12
     * gives it text.
     */
    String title;
    /**
     * Up to six labels filled by addMenuItem; menuCount is how many are valid and bounds the
     * selection in update.
     */
    String[] menuItems;

    /**
     * Selected row (drawn white) and a second marked row (drawn green) that paint sets from a
     * stored slot so the current setting shows; -1 marks none.
     */
    int selected;
    int highlighted;

    /**
     * Slide animation state: negative while a screen enters (counting -8 up to 0), zero when idle
     * and accepting input, positive while leaving (1 up to 8).
     */
    int transitionTimer;

    /**
     * Row to select on the queued screen, handed to setScreen together with nextScreen.
     */
    int pendingArg;

    /**
     * scrollPos is the target offset moved by held keys, scrollOffset the eased value used for
     * drawing, and maxScroll the limit that paint recomputes from the laid-out text each frame.
     */
    int scrollPos;
    int scrollOffset;
    int maxScroll;

    Font fontSmall = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    Font fontSmallBold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    Font fontMedium = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    Font fontMediumBold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    /**
     * Owner holding the shared state this class reads and writes: key flags, texts, images,
     * settings slots, sound, canvas and the running level.
     */
    RedFaction game;

    /**
     * Lines of the first credits roll; each entry takes one medium-font line and empty strings
     * leave blank gaps.
     */
    String[] creditsNames = {
        "General Manager",
        "Jordan Hale",
        "",
        "Development Director",
        "Morgan Reyes",
        "",
        "Production Manager",
        "Casey Lund",
        "",
        "Producer",
        "Riley Marsh",
        "",
        "Creative Producer",
        "Taylor Quinn",
        "",
        "Associate Project",
        "Manager",
        "Avery Stone",
        "",
        "Assistant Producer",
        "Jamie Frost",
        "",
        "Testers",
        "Drew Palmer",
        "Robin Hart",
        "Sasha Brooks",
        "Kelly Vance",
        "Perry Lane",
        "Rowan Ashby",
        "",
        "Marketing Manager",
        "Blake Whitford",
        "",
        "Business Development",
        "Managers",
        "Emery Cole",
        "Harper Dunn",
        "Logan Pierce",
        "",
        ""
    };

    /**
     * Lines of the second credits roll, drawn the same way with an image scrolling along
     * underneath.
     */
    String[] creditsText = {
        "Designed and Developed",
        "by",
        "",
        "",
        "",
        "",
        "www.studio.example",
        "",
        "",
        "The Northwind Team",
        "",
        "Lead Programmer",
        "Cameron Reed",
        "",
        "Lead Artist",
        "Parker Moss",
        "",
        "Support Artist",
        "Reese Holt",
        "",
        "Production and Design",
        "Elliot Grant",
        "",
        "QA",
        "Sydney Ward",
        "",
        "Many thanks to",
        "everyone at Example Publishing",
        "",
        "info@studio.example",
        "",
        ""
    };

    /**
     * Starts on screen 0, the one screen whose labels are literal strings, so it can appear before
     * any language file has filled game.texts.
     */
    MenuScreen(RedFaction game) {
        this.game = game;

        setScreen(0, 0);
    }

    /**
     * Rebuilds all per-screen state at once: clears the items, resets title, icons, scroll and
     * counter, and sets transitionTimer to -8 so the new screen slides in. selected is not
     * clamped; callers pass the row to restore, e.g. 4 when returning from the credits to main
     * menu row 4. Screen numbers without a case, such as 8 and 15, get no items and no icons.
     */
    final void setScreen(int screen, int selected) {
        clearMenu();

        this.screen = screen;
        this.selected = selected;

        menuTop = 30;
        title = "";

        leftIcon = -1;
        rightIcon = -1;

        // -8 makes update spend eight frames counting up to 0 before it reads input, matching the
        // slide offsets in drawMenu and drawPanel.
        transitionTimer = -8;

        counter = 0;

        resetScroll();

        switch (this.screen) {
            // Language list; its row order must match the indices handled in loadLanguage.
            case 0:
                addMenuItem("English");
                addMenuItem("Francais");
                addMenuItem("Deutsch");
                addMenuItem("\u0420\u0443\u0441\u0441\u043a\u0438\u0439");
                addMenuItem("Espanol");

                leftIcon = 2;
                rightIcon = 4;
                break;

            // Main menu; update maps rows 0 to 5 to screens 9, 2, 3, 4, 5 and quitting, so the
            // order here and in update must stay in step.
            case 1:
                addMenuItem(game.texts[0]);
                addMenuItem(game.texts[1]);
                addMenuItem(game.texts[3]);
                addMenuItem(game.texts[4]);
                addMenuItem(game.texts[2]);
                addMenuItem(game.texts[8]);

                leftIcon = 2;
                break;

            // Two-row settings menu whose rows open the choice screens 10 and 11.
            case 2:
                addMenuItem(game.texts[10]);
                addMenuItem(game.texts[11]);

                leftIcon = 2;
                rightIcon = 3;
                break;

            case 3:
                addMenuItem(game.texts[80]);
                addMenuItem(game.texts[81]);

                leftIcon = 2;
                rightIcon = 3;
                break;

            case 4:
                rightIcon = 3;
                break;

            case 5:
                leftIcon = 2;
                break;

            case 6:
                leftIcon = 2;
                rightIcon = 3;
                break;

            case 7:
                // Pause menu shown while a level is in progress.
                addMenuItem(game.texts[5]);
                addMenuItem(game.texts[78]);
                addMenuItem(game.texts[1]);
                addMenuItem(game.texts[15]);

                leftIcon = 2;
                rightIcon = 3;
                break;

            case 9:
                addMenuItem(game.texts[18]);
                addMenuItem(game.texts[19]);
                addMenuItem(game.texts[20]);

                leftIcon = 2;
                rightIcon = 3;
                break;

            // Settings choice screens; update stores the chosen row into slots 2 and 3, and paint
            // marks the stored value through highlighted.
            case 10:
                addMenuItem(game.texts[21]);
                addMenuItem(game.texts[22]);

                leftIcon = 8;
                rightIcon = 3;
                break;

            case 11:
                addMenuItem(game.texts[23]);
                addMenuItem(game.texts[24]);

                leftIcon = 8;
                rightIcon = 3;
                break;

            // Confirmation screen, the only one that sets a title.
            case 12:
                title = game.texts[39];

                addMenuItem(game.texts[40]);
                addMenuItem(game.texts[41]);

                leftIcon = 2;
                rightIcon = 3;
                break;

            case 13:
                leftIcon = 2;
                break;

            case 14:
                leftIcon = 2;
                break;

            case 16:
                leftIcon = 2;
                break;

            case 17:
                leftIcon = 2;
                break;

            // Two scrolling text pages opened from rows 0 and 1 of screen 3.
            case 18:
            case 19:
                rightIcon = 3;
                break;
        }
    }

    /**
     * Runs one frame of menu logic. It first drives the slide timer and returns early, so keys
     * pressed during a transition are dropped; only when transitionTimer is 0 does it move the
     * selection and act on the confirm and back key bits for the current screen.
     */
    final void update() {
        if (transitionTimer < 0) {
            transitionTimer++;

            return;
        }

        // Leaving: after seven more frames the timer hits 8 and the queued screen is built, which
        // sets the timer back to -8.
        if (transitionTimer > 0) {
            transitionTimer++;

            if (transitionTimer == 8) {
                setScreen(nextScreen, pendingArg);
            }

            return;
        }

        // Selection moves one row per frame the flag is set and is clamped to 0..menuCount-1; on
        // screens with no items it stays where setScreen put it.
        if ((game.keyFlags & 0x4004) != 0) {
            if (selected > 0) {
                selected--;
            }
        }

        if ((game.keyFlags & 0x100008) != 0) {
            if (selected < (menuCount - 1)) {
                selected++;
            }
        }

        switch (screen) {
            case 0:
                // Loads the chosen language into game.texts and then the saved settings, so both
                // are in place when screen 1 is built from texts eight frames later.
                if ((game.keyFlags & 0x20a00) != 0) {
                    loadLanguage(selected);
                    loadGame();

                    startTransition(1, 0);
                }

                if ((game.keyFlags & 0x400) != 0) {
                    game.quit();
                }

                break;

            case 1:
                if ((game.keyFlags & 0x20a00) == 0) {
                    break;
                }

                switch (selected) {
                    case 0:
                        startTransition(9, 0);
                        break;

                    case 1:
                        startTransition(2, 0);
                        break;

                    case 2:
                        startTransition(3, 0);
                        break;

                    case 3:
                        startTransition(4, 0);
                        break;

                    case 4:
                        startTransition(5, 0);
                        break;

                    case 5:
                        game.quit();
                        break;
                }

                break;

            case 2:
                // The current value of each setting is passed as the row to preselect on its
                // choice screen.
                if ((game.keyFlags & 0x20a00) != 0) {
                    switch (selected) {
                        case 0:
                            startTransition(10, game.slots[2]);
                            break;

                        case 1:
                            startTransition(11, game.slots[3]);
                            break;
                    }
                }

                if ((game.keyFlags & 0x400) == 0) {
                    break;
                }

                // Back goes to the pause menu with row 1 selected when a level is in progress
                // (game.ready), else to the main menu with row 1, the settings row, reselected.
                if (game.ready) {
                    startTransition(7, 1);
                } else {
                    startTransition(1, 1);
                }

                break;

            case 3:
                if ((game.keyFlags & 0x20a00) != 0) {
                    // Rows 0 and 1 map directly to screens 18 and 19.
                    startTransition(18 + selected, 0);
                }

                if ((game.keyFlags & 0x400) != 0) {
                    startTransition(1, 2);
                }

                break;

            case 4:
                updateScroll();

                if ((game.keyFlags & 0x400) != 0) {
                    startTransition(1, 3);
                }

                break;

            case 5:
                // Confirm swaps between the two credit rolls at once, without a slide.
                if ((game.keyFlags & 0x20a00) != 0) {
                    setScreen(6, 0);
                }

                break;

            case 6:
                if ((game.keyFlags & 0x20a00) != 0) {
                    setScreen(5, 0);
                }

                if ((game.keyFlags & 0x400) != 0) {
                    startTransition(1, 4);
                }

                break;

            case 7:
                if ((game.keyFlags & 0x20a00) != 0) {
                    switch (selected) {
                            // Resume
                        case 0:
                            // Resume: hands control back to the game state, adds the time elapsed
                            // since startMillis to playMillis and clears pending canvas input
                            // before play continues.
                            game.state = RedFaction.S_GAME;
                            game.game.exiting = true;

                            game.game.playMillis += System.currentTimeMillis() - game.game.startMillis;

                            game.canvas.clearInput();
                            break;

                        case 1:
                            // Same hand-off as resume, but it also sets skipIntro and zeroes
                            // retries, and it does not clear canvas input.
                            resetScroll();

                            game.game.skipIntro = true;
                            game.game.retries = 0;
                            
                            game.state = RedFaction.S_GAME;
                            game.game.exiting = true;

                            game.game.playMillis += System.currentTimeMillis() - game.game.startMillis;
                            break;

                        case 2:
                            startTransition(2, 0);
                            break;

                        case 3:
                            startTransition(12, 0);
                            break;

                        case 4:
                            startTransition(8, 0);
                            break;
                    }
                }

                if ((game.keyFlags & 0x400) != 0) {
                    game.state = RedFaction.S_GAME;
                    game.game.exiting = true;

                    game.game.playMillis += System.currentTimeMillis() - game.game.startMillis;

                    game.canvas.clearInput();
                }

                break;

            case 8:
                // Each of eight key bits, 4096 shifted left by 0 to 7, picks level 0 to 7
                // directly; if several are set, the highest index wins because later iterations
                // overwrite level and call startLevel again.
                for (int i = 0; i < 8; i++) {
                    if ((game.keyFlags & (4096 << i)) != 0) {
                        game.game.level = i;
                        game.game.startLevel();

                        game.state = RedFaction.S_GAME;
                        game.game.exiting = true;
                    }
                }

                if ((game.keyFlags & 0x20e00) != 0) {
                    game.state = RedFaction.S_GAME;
                    game.game.exiting = true;
                }
                break;

            case 9:
                // Stores the chosen row in slot 1, restarts from level 0 and jumps straight to the
                // briefing screen 14 without a slide; slot 1 reaches storage only at the next
                // saveGame.
                if ((game.keyFlags & 0x20a00) != 0) {
                    game.slots[1] = selected;

                    game.game.level = 0;

                    game.game.reset();

                    setScreen(14, 0);

                    game.state = RedFaction.S_MENU;
                }

                if ((game.keyFlags & 0x400) != 0) {
                    startTransition(1, 0);
                }

                break;

            case 10:
            case 11:
                if ((game.keyFlags & 0x20a00) != 0) {
                    switch (screen) {
                        case 10:
                            // Row 0 enables sound effects and any other row disables them;
                            // loadGame applies the same rule at start-up.
                            game.slots[2] = selected;

                            if (game.slots[2] == 0) {
                                game.sound.sfxEnabled = true;
                            } else {
                                game.sound.sfxEnabled = false;
                            }

                            break;

                        case 11:
                            game.slots[3] = selected;
                            // Only row 1 turns on the alternate key mapping; loadGame tests bit 0
                            // of the same slot.
                            game.canvas.useAltKeys = selected == 1;

                            break;
                    }

                    // All four slots are saved after every change, and the return reselects the
                    // row (0 or 1) that opened this screen.
                    saveGame();
                    startTransition(2, screen - 10);
                }

                if ((game.keyFlags & 0x400) != 0) {
                    startTransition(2, screen - 10);
                }

                break;

            case 12:
                if ((game.keyFlags & 0x20a00) != 0) {
                    // Row 0 returns to the pause menu; any other row clears the in-progress flag
                    // and goes to the main menu.
                    if (selected == 0) {
                        startTransition(7, 2);
                    } else {
                        game.ready = false;
                        startTransition(1, 0);
                    }
                }

                if ((game.keyFlags & 0x400) != 0) {
                    startTransition(7, 2);
                }

                break;

            case 13:
                updateScroll();

                if ((game.keyFlags & 0x20a00) != 0) {
                    setScreen(1, 0);
                }

                break;

            case 14:
                updateScroll();

                if ((game.keyFlags & 0x20a00) != 0) {
                    // Confirm on the briefing starts the current level, marks a game as in
                    // progress and switches the owner to the game state.
                    game.game.startLevel();

                    game.ready = true;

                    game.state = RedFaction.S_GAME;
                }

                break;

            case 15:
                // Counts the 30 frames of the closing wipe that paint draws, then shows the main
                // menu.
                counter++;

                if (counter == 30) {
                    setScreen(1, 0);
                }

                break;

            case 16:
                if ((game.keyFlags & 0x20a00) == 0) {
                    break;
                }

                // After phase 2 the time stats page follows; otherwise the next briefing.
                if (game.game.phase == 2) {
                    setScreen(17, 0);
                } else {
                    setScreen(14, 0);
                }

                break;

            case 17:
                if ((game.keyFlags & 0x20a00) != 0) {
                    setScreen(13, 0);
                }

                break;

            case 18:
            case 19:
                updateScroll();

                if ((game.keyFlags & 0x400) != 0) {
                    startTransition(3, screen - 18);
                }

                break;
        }
    }

    /**
     * Draws the current screen and then the soft-key icons over it. Each branch picks its own
     * layout; screens 0, 2, 3 and 12 use the default menu layout.
     */
    final void paint(Graphics g) {
        graphics = g;
        game.game.graphics = g;

        // Reset every frame so only screens 9 to 11 show a marked row.
        highlighted = -1;

        switch (screen) {
            case 1:
                drawBackground();

                drawMenu();
                drawTitle(15);
                drawFooter();
                break;

            case 4:
                drawTextPage(14);
                break;

            case 5: {
                    drawBackground();

                    graphics.setFont(fontMedium);
                    graphics.setColor(255, 255, 255);

                    // Lines start at the bottom edge and move up by scrollOffset, so the first
                    // line enters from below.
                    int y = game.height - scrollOffset;

                    for (int i = 0; i < creditsNames.length; i++) {
                        String item = creditsNames[i];

                        graphics.drawString(item, game.centerX, y, Graphics.TOP | Graphics.HCENTER);

                        y += fontMedium.getHeight();
                    }

                    // The roll advances 2 px per paint call and ends once scrollOffset passes the
                    // text height plus the screen height, i.e. once the last line has left the
                    // top; e.g. 30 lines of 15 px on a 200 px screen end at offset 650, after 325
                    // frames.
                    scrollOffset += 2;

                    if (scrollOffset >= ((creditsNames.length * fontMedium.getHeight()) + game.height)) {
                        setScreen(6, 0);
                    }

                    drawFooter();
                }
                break;

            case 6: {
                    drawBackground();

                    graphics.setFont(fontMedium);
                    graphics.setColor(255, 255, 255);

                    int y = game.height - scrollOffset;

                    for (int i = 0; i < creditsText.length; i++) {
                        String item = creditsText[i];

                        graphics.drawString(item, game.centerX, y, Graphics.TOP | Graphics.HCENTER);

                        y += fontMedium.getHeight();
                    }

                    // Image 42 is anchored by its bottom edge 75 px below the screen bottom at
                    // offset 0, then scrolls up with the text.
                    Image image = game.images[42];
                    graphics.drawImage(image, game.centerX, game.height + 75 - scrollOffset, Graphics.BOTTOM | Graphics.HCENTER);

                    scrollOffset += 2;

                    if (scrollOffset >= ((creditsText.length * fontMedium.getHeight()) + game.height)) {
                        // Returns to the main menu with row 4, the row that opened the credits,
                        // reselected.
                        setScreen(1, 4);
                    }

                    drawFooter();
                }

                break;

            case 7: {
                    drawBackground();

                    String item = game.texts[27];
                    // Heading shows the level number counting from 1.
                    item += " " + (game.game.level + 1);

                    graphics.setFont(fontMediumBold);
                    graphics.setColor(0, 0, 0);
                    graphics.drawString(item, game.centerX + 1, 11, Graphics.TOP | Graphics.HCENTER);

                    graphics.setColor(255, 255, 255);
                    graphics.drawString(item, game.centerX, 10, Graphics.TOP | Graphics.HCENTER);

                    drawMenu();
                    drawFooter();
                }

                break;

            case 8:
                drawDebugStats();
                break;

            case 9:
                highlighted = game.slots[1];

                drawBackground();

                drawMenu();
                drawFooter();
                break;

            case 10:
                highlighted = game.slots[2];

                drawBackground();

                drawMenu();
                drawFooter();
                break;

            case 11:
                highlighted = game.slots[3];

                drawBackground();

                drawMenu();
                drawFooter();

                break;

            case 13:
                drawBackground();

                graphics.setColor(16777215);
                // Wrapped line count times line height gives the text height; subtracting the
                // screen height and adding a 20 px margin gives the furthest scroll, which stays
                // at or below 0, so no scrolling, when the text fits.
                maxScroll = drawWrappedText(game.texts[29], fontSmallBold, 10, 10 - scrollOffset, game.width - 20, 999, 0, fontSmallBold.getHeight(), 0) * fontSmallBold.getHeight();
                maxScroll -= game.height;
                maxScroll += 20;
                break;

            case 14:
                drawBackground();

                // Box leaves a 5 px margin on three sides and extra room at the bottom for the
                // soft-key strip.
                drawBox(5, 5, game.width - 10, (game.height - 20) - 10);

                graphics.setColor(16777215);
                graphics.setClip(5, 5, game.width - 10, (game.height - 20) - 10);
                // The level number picks the briefing text from consecutive entries starting at
                // 31, and the same line-count rule as screen 13 sets maxScroll, here with a 60 px
                // margin.
                maxScroll = drawWrappedText(game.texts[31 + game.game.level], fontSmallBold, 10, 10 - scrollOffset, game.width - 20, 999, 0, fontSmallBold.getHeight(), 0) * fontSmallBold.getHeight();
                maxScroll -= game.height;
                maxScroll += 60;

                // Image 41 appears only when the text is taller than the box; the clip must be
                // widened first because the image sits outside the box.
                if (maxScroll > 0) {
                    graphics.setClip(0, 0, game.width, game.height);
                    graphics.drawImage(game.images[41], game.centerX, game.height - 15, Graphics.TOP | Graphics.HCENTER);
                }

                break;

            case 15:
                graphics.setColor(0, 0, 0);

                graphics.setClip(0, 0, game.width, game.height);
                // Two black bars grow from top and bottom by centerY*counter/30 each; e.g. at
                // counter 15 each covers half of centerY, and at 30 they meet in the middle.
                graphics.fillRect(0, 0, game.width, (game.centerY * counter) / 30);
                graphics.fillRect(0, game.height - ((game.centerY * counter) / 30), game.width, game.centerY);

                graphics.setFont(fontMediumBold);

                graphics.setColor(0);
                graphics.drawString(game.texts[28], game.centerX + 1, game.centerY + 1, Graphics.BOTTOM | Graphics.HCENTER);

                graphics.setColor(16777215);
                graphics.drawString(game.texts[28], game.centerX, game.centerY, Graphics.BOTTOM | Graphics.HCENTER);

                break;

            case 16:
                drawProgressStats();

                break;

            case 17:
                drawTimeStats();

                break;

            case 18:
                drawTextPage(13);

                break;

            case 19:
                drawTextPage(82);

                break;

            default:
                drawBackground();

                drawMenu();
                drawFooter();
                break;
        }

        // Restores the full-screen clip so the icons in the bottom 15 px are not cut off by a clip
        // left from a branch.
        graphics.setClip(0, 0, game.width, game.height);

        if (leftIcon != -1) {
            Image image = game.images[leftIcon];
            graphics.drawImage(image, 0, game.height - 15, Graphics.TOP | Graphics.LEFT);
        }

        if (rightIcon != -1) {
            graphics.drawImage(game.images[rightIcon], game.width, game.height - 15, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * Draws the overall progress page: a title box and a stats box with labels right-aligned and
     * values left-aligned at centerX+10. The percentage uses integer division and stays 0 when
     * coinsTotal is 0; e.g. 3 of 8 coins gives 37 %. Time is totalMillis in whole seconds split
     * into minutes and seconds, e.g. 125000 ms shows 2 and 5.
     */
    final void drawProgressStats() {
        int x1 = game.centerX + 10;

        int perc = 0;
        long time = game.game.totalMillis / 1000;

        drawBackground();

        drawBox(5, 5, game.width - 10, 20);
        drawBox(5, 30, game.width - 10, 90);

        graphics.setFont(fontMediumBold);
        graphics.setColor(16777215);
        graphics.drawString(game.texts[58], game.centerX, 6, Graphics.TOP | Graphics.HCENTER);

        graphics.setFont(fontMedium);
        graphics.drawString(game.texts[60], x1, 35, Graphics.TOP | Graphics.RIGHT);

        if (game.game.coinsTotal > 0) {
            perc = (game.game.coinsCollected * 100) / game.game.coinsTotal;
        }

        String s = " - " + perc + " %";
        graphics.drawString(s, x1, 35, Graphics.TOP | Graphics.LEFT);

        graphics.drawString(game.texts[61], x1, 55, Graphics.TOP | Graphics.RIGHT);

        s = " - " + game.game.collectedItems + " / " + game.game.itemsTotal;
        graphics.drawString(s, x1, 55, Graphics.TOP | Graphics.LEFT);

        graphics.drawString(game.texts[62], x1, 75, Graphics.TOP | Graphics.RIGHT);

        s = " - " + (time / 60) + " " + game.texts[63];
        graphics.drawString(s, x1, 75, Graphics.TOP | Graphics.LEFT);

        // Seconds remainder computed as time minus the whole minutes, the same result as time %
        // 60.
        long seconds = time - ((time / 60) * 60);

        s = "   " + seconds + " " + game.texts[64];
        graphics.drawString(s, x1, 95, Graphics.TOP | Graphics.LEFT);

    }

    /**
     * Per-level form of the stats page, built from secrets, kills and levelMillis, with a score
     * line in a third box.
     */
    final void drawTimeStats() {
        int x1 = game.centerX + 10;

        int perc = 0;
        long time = game.game.levelMillis / 1000;

        drawBackground();

        drawBox(5, 5, game.width - 10, 20);
        drawBox(5, 30, game.width - 10, 90);
        drawBox(5, 125, game.width - 10, 25);

        graphics.setFont(fontMediumBold);
        graphics.setColor(16777215);
        graphics.drawString(game.texts[59], game.centerX, 6, Graphics.TOP | Graphics.HCENTER);

        graphics.setFont(fontMedium);
        graphics.drawString(game.texts[60], x1, 35, Graphics.TOP | Graphics.RIGHT);

        if (game.game.secretsTotal > 0) {
            perc = (game.game.secretsFound * 100) / game.game.secretsTotal;
        }

        String s = " - " + perc + " %";
        graphics.drawString(s, x1, 35, Graphics.TOP | Graphics.LEFT);

        graphics.drawString(game.texts[61], x1, 55, Graphics.TOP | Graphics.RIGHT);

        s = " - " + game.game.killed + " / " + game.game.totalKills;
        graphics.drawString(s, x1, 55, Graphics.TOP | Graphics.LEFT);

        graphics.drawString(game.texts[62], x1, 75, Graphics.TOP | Graphics.RIGHT);

        s = " - " + (time / 60) + " " + game.texts[63];
        graphics.drawString(s, x1, 75, Graphics.TOP | Graphics.LEFT);

        long seconds = time - ((time / 60) * 60);

        s = "   " + seconds + " " + game.texts[64];
        graphics.drawString(s, x1, 95, Graphics.TOP | Graphics.LEFT);

        // Score is 300 times the secrets percentage scaled by the kill ratio, minus one point per
        // second, floored at 0; e.g. 50 %, 10 of 20 kills and 90 s give 7500 - 90 = 7410.
        // Multiplying before dividing keeps the integer result from truncating early.
        int score = (((300 * perc) * game.game.killed) / game.game.totalKills) - (int) (game.game.levelMillis / 1000);

        if (score < 0) {
            score = 0;
        }

        graphics.drawString(game.texts[65], x1, 125, Graphics.TOP | Graphics.RIGHT);

        s = " - " + score;
        graphics.drawString(s, x1, 125, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Outlined box with a black copy offset 1 px down-right under the white outline; resets the
     * clip first so no earlier clip cuts it.
     */
    final void drawBox(int x, int y, int w, int h) {
        graphics.setClip(0, 0, game.width, game.height);

        graphics.setColor(0);
        graphics.drawRect(x + 1, y + 1, w, h);

        graphics.setColor(16777215);
        graphics.drawRect(x, y, w, h);
    }

    /**
     * Queues a screen change: update counts the timer from 1 to 8 and then calls setScreen(screen,
     * arg), where arg becomes the selected row. Also plays sound 1 as feedback.
     */
    final void startTransition(int screen, int arg) {
        transitionTimer = 1;

        nextScreen = screen;
        pendingArg = arg;

        game.sound.play(1);
    }

    /**
     * Allocates a fresh six-slot array per screen, so no labels from the previous screen remain.
     */
    final void clearMenu() {
        if (menuItems != null) {
            menuItems = null;
        }

        menuItems = new String[6];
        menuCount = 0;
    }

    /**
     * Items beyond six are dropped with a console message instead of overflowing the array.
     */
    final void addMenuItem(String text) {
        if (menuCount == 6) {
            System.out.println("Too many menu items");

            return;
        }

        menuItems[menuCount] = text;
        menuCount++;
    }

    final void resetScroll() {
        scrollOffset = 0;
        scrollPos = 0;
        maxScroll = 0;
    }

    /**
     * Moves the target by 8 per frame while held bit 4 or bit 8 is set, then eases the drawn
     * offset toward it. The bound checks come before the step, so the target can pass maxScroll by
     * up to 7; maxScroll is the value the previous paint computed, and 0 right after resetScroll.
     */
    final void updateScroll() {
        if ((game.heldKeys & 4) != 0) {
            if (scrollPos > 0) {
                scrollPos -= 8;
            }
        }

        if ((game.heldKeys & 8) != 0) {
            if (scrollPos < maxScroll) {
                scrollPos += 8;
            }
        }

        // New offset is about 3/4 of the old plus 1/4 of the target; the shifts truncate, so from
        // 0 with target 16 it goes 4, 7, 8, 10, 11 and then stays at 11.
        scrollOffset = (scrollOffset >> 1) + (scrollOffset >> 2) + (scrollPos >> 2);
    }

    /**
     * Draws image 37 five times: two copies on the top row and three on the row at y=104 shifted
     * by half a screen, all offset by bgScroll. Copies are game.width apart, so when bgScroll
     * wraps to 0 the layout matches the one a full width earlier.
     */
    final void drawBackground() {
        graphics.setClip(0, 0, game.width, game.height);

        Image image = game.images[37];

        graphics.drawImage(image, bgScroll - game.width, 0, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(image, bgScroll, 0, Graphics.TOP | Graphics.LEFT);

        graphics.drawImage(image, bgScroll - game.centerX - game.width, 104, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(image, bgScroll - game.centerX, 104, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(image, bgScroll + game.centerX, 104, Graphics.TOP | Graphics.LEFT);

        bgScroll++;

        if (bgScroll >= game.width) {
            bgScroll = 0;
        }
    }

    /**
     * Heading from game.texts, with a black copy 1 px down-right as a shadow under the white text.
     */
    final void drawTitle(int index) {
        graphics.setFont(fontMediumBold);

        graphics.setColor(0, 0, 0);
        graphics.drawString(game.texts[index], game.centerX + 1, 11, Graphics.TOP | Graphics.HCENTER);

        graphics.setColor(255, 255, 255);
        graphics.drawString(game.texts[index], game.centerX, 10, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Anchors images 6 and 7 to the bottom-left and bottom-right corners.
     */
    final void drawFooter() {
        Image image = game.images[6];
        graphics.drawImage(image, 0, game.height, Graphics.BOTTOM | Graphics.LEFT);

        image = game.images[7];
        graphics.drawImage(image, game.width, game.height, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Draws the title and one row per item at x, which is pushed left by 4*t*t during transitions:
     * t = -8 puts the rows 256 px left, t = -4 puts them 64 px left and t = 0 centers them, so
     * rows slide in and out on the left. Selected rows get a black shadow 2 px off under white
     * text, highlighted rows a 1 px shadow under green text, and the rest plain black text.
     */
    final void drawMenu() {
        int y = menuTop;
        int x = game.centerX - ((transitionTimer * transitionTimer) << 2);

        graphics.setFont(fontMediumBold);

        if (title != "") {
            graphics.setColor(0, 0, 0);
            graphics.drawString(title, game.centerX + 1, 11, Graphics.TOP | Graphics.HCENTER);

            graphics.setColor(255, 255, 255);
            graphics.drawString(title, game.centerX, 10, Graphics.TOP | Graphics.HCENTER);
        }

        for (int i = 0; i < menuCount; i++) {
            Image image = game.images[5];
            graphics.drawImage(image, x, y, Graphics.TOP | Graphics.HCENTER);

            graphics.setFont(fontMediumBold);
            graphics.setColor(0, 0, 0);

            if (i == selected) {
                String s = menuItems[i];
                graphics.drawString(s, x + 2, y + 2, Graphics.TOP | Graphics.HCENTER);
                graphics.setColor(255, 255, 255);
            } else if (i == highlighted) {
                graphics.drawString(menuItems[i], x + 1, y + 1, Graphics.TOP | Graphics.HCENTER);
                graphics.setColor(0, 255, 0);
            } else {
                graphics.setColor(0, 0, 0);
            }

            graphics.drawString(menuItems[i], x, y, Graphics.TOP | Graphics.HCENTER);

            y += 23;
        }
    }

    /**
     * Draws a 140 px grey panel centered horizontally and shifted right by 4*t*t during
     * transitions, mirroring drawMenu's slide on the other side, and returns its left x so callers
     * can place text inside it.
     */
    final int drawPanel() {
        int x = (game.width - 140) >> 1;

        x += (transitionTimer * transitionTimer) << 2;

        graphics.drawImage(game.images[5], x, 20, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(game.images[5], x, 152, Graphics.TOP | Graphics.LEFT);

        graphics.setColor(178, 178, 178);
        graphics.fillRect(x, 22, 140, 146);

        graphics.setColor(255, 255, 255);
        graphics.drawLine(x, 22, x, 22 + 140);
        graphics.drawRect(x + 4, 24, 140 - 8, 146 - 4);

        graphics.setColor(0, 0, 0);
        graphics.drawRect(x + 3, 23, 140 - 8, 146 - 4);

        return x;
    }

    /**
     * Scrollable text page inside the panel: text is clipped to the panel interior and wrapped
     * centered, and maxScroll is line count times line height minus 150 plus 20. Arrow images 26
     * and 27 show when more text lies above or below the current target.
     */
    final void drawTextPage(int textIndex) {
        drawBackground();

        int x = drawPanel();

        graphics.setColor(0, 0, 0);
        graphics.setClip(x + 6, 28, 140 - 12, 146 - 12);
        maxScroll = drawWrappedText(game.texts[textIndex], fontSmall, x + 10, 28 - scrollOffset, 140 - 20, 999, 0, fontSmall.getHeight(), 1) * fontSmall.getHeight();
        maxScroll -= 150;
        maxScroll += 20;

        graphics.setClip(0, 0, game.width, game.height);

        drawFooter();

        if (scrollPos > 0) {
            graphics.drawImage(game.images[26], game.width - 12, 42, Graphics.TOP | Graphics.LEFT);
        }

        if (scrollPos < maxScroll) {
            graphics.drawImage(game.images[27], game.width - 12, 148, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Word-wraps text into lines no wider than w minus one 'A' width, treating a backslash as a
     * forced break, and draws them from y downward one lineHeight apart. The first offset lines
     * are counted but not drawn and do not move y, and wrapping stops after maxLines lines past
     * the offset. align 0, 1 and 2 draw left at x, centered on x + w/2, or right at x + ow.
     * Returns the number of lines processed, which callers multiply into a height.
     */
    final int drawWrappedText(String text, Font font, int x, int y, int w, int maxLines, int offset, int lineHeight, int align) {
        int x2 = x + (w >> 1);
        int y2 = y;

        int j = 0;

        // Set font
        graphics.setFont(font);

        // Usable line width, leaving room for one more character
        int ow = w - font.charWidth('A');

        // Each pass cuts one line off the front of text.
        while (text.length() > 0) {
            if ((j - offset) >= maxLines) {
                break;
            }

            int splitPoint = 0;
            int width = 0;

            // Measure characters until the line width or a line break is reached
            int i = text.length();

            // Stops when the measured width reaches ow, the text ends, or a backslash is met;
            // splitPoint then indexes the first character not taken.
            while (width < ow) {
                if (splitPoint >= i) {
                    break;
                }

                if (text.charAt(splitPoint) == '\\') {
                    break;
                }

                width += font.charWidth(text.charAt(splitPoint));
                splitPoint++;
            }

            // All done?
            if (splitPoint == i) {
                // The rest fits on one line: it is drawn whole if no skip count remains, counted,
                // and the loop ends.
                if (offset == 0) {
                    switch (align) {
                        case 0:
                            graphics.drawString(text, x, y2, Graphics.TOP | Graphics.LEFT);
                            break;

                        case 1:
                            graphics.drawString(text, x2, y2, Graphics.TOP | Graphics.HCENTER);
                            break;

                        case 2:
                            graphics.drawString(text, x + ow, y2, Graphics.TOP | Graphics.RIGHT);
                            break;
                    }
                }

                j++;

                break;
            }

            // Search backwards until we hit a space or a line break
            while (splitPoint > 0) {
                // Walks back to the last space or backslash at or before the overflow point; that
                // character is the separator and is dropped. A backslash found by the forward scan
                // stops this walk at once.
                char c = text.charAt(splitPoint);

                if (c == ' ') {
                    break;
                }

                if (c == '\\') {
                    break;
                }

                splitPoint--;
            }

            if (offset > 0) {
                offset--;
            } else {
                // A split at index 0 draws nothing but still moves down a line, so a leading
                // backslash yields a blank line.
                if (splitPoint != 0) {
                    switch (align) {
                        case 0:
                            graphics.drawString(text.substring(0, splitPoint), x, y2, Graphics.TOP | Graphics.LEFT);
                            break;

                        case 1:
                            graphics.drawString(text.substring(0, splitPoint), x2, y2, Graphics.TOP | Graphics.HCENTER);
                            break;

                        case 2:
                            graphics.drawString(text.substring(0, splitPoint), x + ow, y2, Graphics.TOP | Graphics.RIGHT);
                            break;
                    }
                }

                y2 += lineHeight;
            }

            // Drops the line and its separator; e.g. "ab cd" split at the space continues with
            // "cd".
            text = text.substring(splitPoint + 1);

            j++;
        }

        return j;
    }

    /**
     * Black full-screen page of runtime values: free and total heap in units of 1000 bytes, the
     * level, the owner's debug fields, frame and timer, and up to three wrapped lines of
     * errorText.
     */
    final void drawDebugStats() {
        // Clear screen
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, game.width, game.height);

        // Print debug stats
        graphics.setColor(255, 255, 255);
        graphics.setFont(fontSmall);

        Runtime rt = Runtime.getRuntime();

        String s = "Mem Free = " + (rt.freeMemory() / 1000) + "k / " + (rt.totalMemory() / 1000) + "k";
        graphics.drawString(s, game.centerX, 10, Graphics.TOP | Graphics.HCENTER);

        s = "Level #" + game.game.level;
        graphics.drawString(s, game.centerX, 35, Graphics.TOP | Graphics.HCENTER);

        s = "X = " + game.debugX;
        graphics.drawString(s, 5, 60, Graphics.TOP | Graphics.LEFT);

        s = "Y = " + game.debugY;
        graphics.drawString(s, 5, 75, Graphics.TOP | Graphics.LEFT);

        s = "#1 = " + game.debug1;
        graphics.drawString(s, 5, 90, Graphics.TOP | Graphics.LEFT);

        s = "#2 = " + game.debug2;
        graphics.drawString(s, 5, 105, Graphics.TOP | Graphics.LEFT);

        s = "#3 = " + game.debug3;
        graphics.drawString(s, 5, 120, Graphics.TOP | Graphics.LEFT);

        s = "#4 = " + game.debug4;
        graphics.drawString(s, 5, 135, Graphics.TOP | Graphics.LEFT);

        s = "#5 = " + game.frame;
        graphics.drawString(s, 5, 150, Graphics.TOP | Graphics.LEFT);

        s = "#6 = " + game.timer;
        graphics.drawString(s, 5, 165, Graphics.TOP | Graphics.LEFT);

        drawWrappedText(game.errorText, fontSmall, 5, 180, game.width - 10, 3, 0, fontSmall.getHeight(), 0);
    }

    /**
     * Maps rows 0 to 4 of screen 0 to resource files; any other value loads nothing and leaves
     * texts unchanged.
     */
    final void loadLanguage(int language) {
        switch (language) {
            case 0:
                loadStrings("en.txt");
                break;

            case 1:
                loadStrings("fr.txt");
                break;

            case 2:
                loadStrings("de.txt");
                break;

            case 3:
                loadStrings("ru.txt");
                break;

            case 4:
                loadStrings("es.txt");
                break;
        }
    }

    /**
     * Reads 84 length-prefixed modified UTF-8 strings in order into game.texts[0..83], so each
     * file must hold them in that index order. Any failure, including a missing resource, is
     * caught silently and leaves the entries not yet read as they were.
     */
    final void loadStrings(String name) {
        try {
            InputStream in = getClass().getResourceAsStream(name);
            DataInputStream d = new DataInputStream(in);

            for (int i = 0; i < 84; i++) {
                game.texts[i] = d.readUTF();
            }

            System.gc();
        } catch (Exception any) {
        }
    }

    /**
     * Reads the four settings slots from record 1, creating the store if it does not exist, then
     * applies the sound and key settings from slots 2 and 3. An empty store returns before
     * applying anything, so the current settings stay in effect; a read error is logged and the
     * settings are then applied from whatever the slots hold.
     */
    final void loadGame() {
        RecordStore r = null;

        try {
            r = RecordStore.openRecordStore("rfdata", true);
        } catch (Exception any) {
            System.out.println("Can't load saved data");
            return;
        }

        try {
            if (r.getNumRecords() == 0) {
                System.out.println("No Save Data");
                return;
            }

            byte data[] = r.getRecord(1);

            ByteArrayInputStream b = new ByteArrayInputStream(data);
            DataInputStream d = new DataInputStream(b);

            // Record layout is four big-endian ints, slots 0 to 3, the same layout saveGame
            // writes.
            for (int i = 0; i < 4; i++) {
                game.slots[i] = d.readInt();
            }
        } catch (Exception any) {
            System.out.println("Load Error");
        }

        if (game.slots[2] == 0) {
            game.sound.sfxEnabled = true;
        } else {
            game.sound.sfxEnabled = false;
        }

        if ((game.slots[3] & 1) == 0) {
            game.canvas.useAltKeys = false;
        } else {
            game.canvas.useAltKeys = true;
        }
    }

    /**
     * Writes slots 0 to 3 as 16 bytes into record 1, replacing it when the store already has
     * records and adding it otherwise; in a new store the first added record gets ID 1, which
     * loadGame reads. Errors are logged and end the save early.
     */
    final void saveGame() {
        RecordStore r = null;

        try {
            r = RecordStore.openRecordStore("rfdata", true);
        } catch (Exception any) {
            System.out.println("Record Error");
            return;
        }

        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);

        try {
            for (int i = 0; i < 4; i++) {
                d.writeInt(game.slots[i]);
            }
        } catch (IOException e) {
            System.out.println("Save Error #1");
            return;
        }

        byte data[] = b.toByteArray();

        try {
            if (r.getNumRecords() > 0) {
                r.setRecord(1, data, 0, data.length);
            } else {
                r.addRecord(data, 0, data.length);
            }
        } catch (RecordStoreException e) {
            System.out.println("Save Error #2");
            return;
        }

        System.out.println("Save complete");
    }
}
