import com.alcatelonetouchx.JavaMagicGameCanvas;

import javax.microedition.lcdui.Graphics;

/**
 * The MIDlet's full-screen canvas. Key presses and releases become the bit mask that
 * {@link RICApp#handleKeys} takes, one bit a key: digits 0-9 are 1..512, # 1024, * 2048, FIRE
 * 0x1000, LEFT 0x2000, RIGHT 0x4000, UP 0x8000, DOWN 0x10000, the left soft key 0x20000, the
 * select key 0x40000 and the right soft key (back) 0x80000. The masks are handed on in the game
 * thread, after each frame is flushed, so the game state is only ever changed by that thread.
 */
public class GameCanvas extends JavaMagicGameCanvas {

    private final RICApp app;
    private int keys;
    /**
     * Key changes between two frames wait here. Past 32 they are not queued, though keys still
     * follows them.
     */
    private final int[] queue = new int[32];
    private int queued;

    public GameCanvas(RICApp app) {
        this.app = app;
        // Full screen from the start: the host makes a new buffer when the mode changes, and
        // startApp takes the canvas graphics before it calls initialize.
        setFullScreenMode(true);
    }

    /** Goes full screen and sets the screen size, which nothing else sets. */
    public void initialize() {
        setFullScreenMode(true);
        app.screenWidth = getWidth();
        app.screenHeight = getHeight();
    }

    public Graphics getGraphics() {
        return super.getGraphics();
    }

    private int keyBit(int keyCode) {
        // The minus binds before the shift: KEY_NUM5 gives 1 << 5 = 32.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) return 1 << keyCode - KEY_NUM0;
        if (keyCode == KEY_POUND) return 1024;
        if (keyCode == KEY_STAR) return 2048;
        if (keyCode == -6) return 0x20000;
        if (keyCode == -7) return 0x80000;
        switch (getGameAction(keyCode)) {
            case FIRE: return 0x1000;
            case LEFT: return 0x2000;
            case RIGHT: return 0x4000;
            case UP: return 0x8000;
            case DOWN: return 0x10000;
        }
        return keyCode == -5 ? 0x40000 : 0;
    }

    protected synchronized void keyPressed(int keyCode) {
        int bit = keyBit(keyCode);
        // Digits typed make the four-digit debug code.
        if (bit != 0 && bit <= 512) app.pendingKey = (app.pendingKey * 10 + keyCode - KEY_NUM0) % 10000;
        // Bits pile up until something else clears buttonState; a release does not clear it.
        app.buttonState |= bit;
        post(keys | bit);
    }

    protected synchronized void keyReleased(int keyCode) {
        post(keys & ~keyBit(keyCode));
    }

    private void post(int mask) {
        // keys always holds the keys down now, even when the queue is full.
        keys = mask;
        if (queued < queue.length) queue[queued++] = mask;
    }

    public void flushGraphics() {
        // The frame is shown before the keys that change the game are handled.
        super.flushGraphics();
        int[] masks;
        // The masks are copied under the lock, and handleKeys runs outside it. Keys pressed
        // meanwhile wait for the next frame.
        synchronized (this) {
            if (queued == 0) return;
            masks = new int[queued];
            System.arraycopy(queue, 0, masks, 0, queued);
            queued = 0;
        }
        for (int i = 0; i < masks.length; i++) app.handleKeys(masks[i]);
    }
}
