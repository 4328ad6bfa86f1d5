import javax.microedition.lcdui.Graphics;

/**
 * A screen built from a level: up and down (or 2 and 8) move the focus, the back key pops it.
 * Only the top screen takes keys, since overlays (flag 0x4000: dialogs 0x5010 and messages
 * 0x4010) pass them down to the screen under them. A screen with a {@code delay} hands over to
 * the main menu when the delay runs out or on a select key.
 */
public class Screen extends LevelLayer {

    /**
     * Each mask joins a direction bit with a digit: UP 0x8000 with digit 2 (1 << 2 = 4).
     */
    static final int KEY_UP = 0x8004;
    /**
     * DOWN 0x10000 with digit 8 (1 << 8 = 0x100).
     */
    static final int KEY_DOWN = 0x10100;
    /**
     * The select key 0x40000, FIRE 0x1000 and digit 5 (0x20).
     */
    static final int KEY_SELECT = 0x41020;
    static final int KEY_BACK = 0x80000;

    public int loadFlags;
    /** Milliseconds until the screen hands over to the main menu; 0 for none. */
    public int delay;

    public Screen(int id) {
        super(id);
        // Dialogs and messages get the overlay flag whatever their level holds.
        if (id == 0x5010 || id == 0x4010) flags |= 0x4000;
    }

    /** Sends event 301 again for each sprite, so the screen can adjust them anew. */
    public final void updateSlots() {
        for (int i = 0; i < sprites.count; i++) handleEvent(this, 301, sprites.items[i], 0);
    }

    public boolean handleEvent(Sprite src, int type, Object data, int param) {
        RICApp app = RICApp.instance;
        if (type == 4 && app.getCurrentObjectAt() == this) {
            if ((param & KEY_UP) != 0) prevFocus();
            else if ((param & KEY_DOWN) != 0) nextFocus();
            else if ((param & KEY_BACK) != 0) app.popObject();
            else if ((param & KEY_SELECT) != 0 && delay > 0) delay = 1;
        }
        return super.handleEvent(src, type, data, param);
    }

    public void update(int ms) {
        super.update(ms);
        // The delay ends at zero or below and is not counted down again, so the handover runs
        // once.
        if (delay > 0 && (delay -= ms) <= 0) {
            RICApp app = RICApp.instance;
            app.popObject();
            app.pendingLevelCmd = 3;
        }
    }

    public void paint(Graphics g) {
        super.paint(g);
        // The focused item is outlined so the user sees where select acts.
        if (current != null && hasFlag(131072)) {
            g.setColor(0xffffff);
            // Subtraction binds before the shift, so the anchor is taken off in fixed point before
            // the outline goes to pixels.
            g.drawRect(current.posX - current.anchorX >> 12, current.posY - current.anchorY >> 12, (current.width >> 12) - 1, (current.height >> 12) - 1);
        }
    }
}
