/*
 * Turns key events into a bitmask and runs the frame loop that drives the game. keyPressed and
 * keyReleased edit keyBits and lastDigit on the event thread. Once per frame the loop thread calls
 * midlet.update, which first calls commitInput to copy the mask into the midlet and derive newly
 * pressed bits. repaint and serviceRepaints then make paint call midlet.render. Each frame is
 * padded to at least 50 ms by waiting on this canvas, and the loop ends once loopThread no longer
 * refers to the running thread.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Running-thread token: run keeps looping only while this still refers to its own thread, so
     * nulling or replacing it ends the old loop.
     */
    volatile Thread loopThread;
    RedFaction midlet;
    int keyBits;
    int lastDigit;
    long lastSecond;
    int framesThisSecond, frames;
    boolean useAltKeys;
    boolean leftSoftPressed, rightSoftPressed;
    /**
     * Indexed by digit 0 to 9 to pick lastDigit while useAltKeys is false; digitToDirectionB fills
     * the same role when it is true.
     */
    int[] digitToDirectionA = {
        -1, 7, 0, 1, 6, -1, 2, 5, 4, 3
    };
    int[] digitToDirectionB = {
        1, 7, 6, 6, 5, 4, 4, 3, 2, 2
    };

    GameCanvas(RedFaction midlet) {
        setFullScreenMode(true);
        loopThread = null;
        keyBits = 0;
        lastDigit = -1;
        lastSecond = 0;
        useAltKeys = false;
        this.midlet = midlet;
        leftSoftPressed = false;
        rightSoftPressed = false;
    }

    protected void paint(Graphics g) {
        midlet.render(g);
    }

    /**
     * Reports a fixed height instead of the device value; startApp reads it into the midlet's
     * height and centerY.
     */
    public int getHeight() {
        return 208;
    }

    /**
     * keyFlags keeps only bits set now that were clear at the previous commit, e.g. keyState 1 and
     * keyBits 3 give keyFlags 2. Soft keys add bits 0x200 and 0x400, and their pressed flags are
     * cleared here so each press is reported for one frame only.
     */
    final void commitInput() {
        midlet.heldKeys = keyBits;
        midlet.keyFlags = (keyBits & (~midlet.keyState));
        midlet.keyState = keyBits;
        midlet.lastDigit = lastDigit;
        if(leftSoftPressed) {midlet.keyFlags |= 0x200;}
        if(rightSoftPressed) {midlet.keyFlags |= 0x400;}
        leftSoftPressed = false;
        rightSoftPressed = false;
    }

    final void clearInput() {
        keyBits = 0;
        lastDigit = -1;
    }

    protected void keyPressed(int k) {
        if (k == -6) { // left soft key
            leftSoftPressed = true;
        } else if (k == -7) { // right soft key
            rightSoftPressed = true;
        } else if (k >= KEY_NUM0 && k <= KEY_NUM9) {
            // Digit n sets bit 12+n, e.g. key 5 sets 0x1000 << 5 = 0x20000.
            keyBits |= 0x1000 << (k - KEY_NUM0);
            if (useAltKeys) {
                lastDigit = digitToDirectionB[k - KEY_NUM0];
            } else {
                lastDigit = digitToDirectionA[k - KEY_NUM0];
            }
        } else {
            if (k == KEY_STAR) {
                keyBits |= 0x800000;
            }
            if (k == KEY_POUND) {
                keyBits |= 0x400000;
            }
            switch (getGameAction(k)) {
                case DOWN:
                    // Clearing the opposite direction keeps at most one of up/down and one of
                    // left/right set.
                    keyBits &= ~4;
                    keyBits |= 8;
                    break;
                case FIRE:
                    keyBits |= 0x800;
                    break;
                case RIGHT:
                    keyBits &= ~1;
                    keyBits |= 2;
                    break;
                case UP:
                    keyBits &= ~8;
                    keyBits |= 4;
                    break;
                case LEFT:
                    keyBits &= ~2;
                    keyBits |= 1;
                    break;
                case 42:
                    keyBits |= 0x800000; // *
                    break;
                case 35:
                    keyBits |= 0x400000; // #
                    break;
            }
        }
    }

    protected void keyReleased(int k) {
        if (k >= KEY_NUM0 && k <= KEY_NUM9) {
            keyBits &= ~(0x1000 << (k - KEY_NUM0));
            // Releasing any digit clears lastDigit, even while another digit is still held.
            lastDigit = -1;
        } else {
            if (k == KEY_STAR) {
                keyBits &= ~0x800000;
            }
            if (k == KEY_POUND) {
                keyBits &= ~0x400000;
            }
            switch (getGameAction(k)) {
                case DOWN:
                    keyBits &= ~8;
                    break;
                case FIRE:
                    keyBits &= ~0x800;
                    break;
                case RIGHT:
                    keyBits &= ~2;
                    break;
                case UP:
                    keyBits &= ~4;
                    break;
                case LEFT:
                    keyBits &= ~1;
                    break;
                case 42:
                    keyBits &= ~0x800000;
                    break;
                case 35:
                    keyBits &= ~0x400000;
                    break;
            }
        }
    }

    final void stop() {
        stopLoop();
        System.gc();
    }

    protected void hideNotify() {
        midlet.pauseGame();
    }

    final synchronized void startLoop() {
        loopThread = new Thread(this);
        loopThread.start();
    }

    /**
     * Does not interrupt the thread; run sees the change at its next loop test, after any current
     * wait ends.
     */
    final synchronized void stopLoop() {
        loopThread = null;
    }

    public final void run() {
        Thread pulse = Thread.currentThread();
        try {
            while (pulse == loopThread) {
                long now = System.currentTimeMillis();
                midlet.update();
                repaint();
                serviceRepaints();
                long secNow = System.currentTimeMillis();
                now = secNow - now;
                // framesThisSecond restarts from zero once at least 1000 ms have passed since
                // lastSecond.
                if (secNow - lastSecond >= 1000) {
                    lastSecond = secNow;
                    framesThisSecond = 0;
                } else {
                    framesThisSecond++;
                }
                frames++;
                // Pads short frames to 50 ms, e.g. 20 ms of work waits 30 ms; wait needs the
                // monitor of this, hence the synchronized block. Longer frames only yield.
                if (now < 50L) {
                    synchronized (this) {
                        wait(50L - now);
                    }
                } else {
                    Thread.yield();
                }
            }
        } catch (InterruptedException ie) {
        }
    }
}
