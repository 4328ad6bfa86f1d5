import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base of the screens: holds the sprites of a level, its backdrop and its area, and hands events
 * to {@link #handleEvent}.
 * <p>
 * <b>Event codes:</b> 0 shown (activates the screen), 301 sprite added, 302 sprite taken out.
 */
public class Widget extends Sprite {

    /** Soft-key label sprites are found by these kinds, in the unfocusable 29xxx range. */
    static final int LEFT_SOFT_KEY = 29001;
    static final int RIGHT_SOFT_KEY = 29002;

    /** Level resource this screen is built from. */
    public int levelId;
    public SpriteList sprites = new SpriteList();
    public Image backdrop;
    public Sprite exitSprite;
    public Sprite focus;
    /** Area of the screen in fixed point; the whole view unless setBounds narrows it. */
    public int[] origin = new int[2];
    public int areaWidth;
    public int areaHeight;
    public int backgroundColor;
    private Sprite leftSoftKey;
    private Sprite rightSoftKey;

    public Widget() {
        // The area starts as the whole view, in fixed point.
        areaWidth = RICApp.instance.getViewWidthFixed();
        areaHeight = RICApp.instance.getViewHeightFixed();
    }

    public final void setBounds(int x1, int y1, int x2, int y2) {
        origin[0] = x1;
        origin[1] = y1;
        areaWidth = x2 - x1;
        areaHeight = y2 - y1;
    }

    public final boolean hasFlag(int f) {
        return (flags & f) != 0;
    }

    /** Adds a sprite and tells the screen with event 301, so it can adjust the sprite first. */
    public final void addSprite(Sprite s) {
        // parent is set before event 301, so the handler can use it.
        s.parent = this;
        sprites.add(s);
        handleEvent(this, 301, s, 0);
    }

    /** Called once all records are loaded: finds the soft-key labels. */
    public void finishLevel() {
        // Where several sprites have a soft-key kind, the last one wins.
        for (int i = 0; i < sprites.count; i++) {
            Sprite s = sprites.items[i];
            if (s.kind == LEFT_SOFT_KEY) leftSoftKey = s;
            if (s.kind == RIGHT_SOFT_KEY) rightSoftKey = s;
        }
    }

    /** Takes out the sprites marked with flag 1, each with event 302. */
    public final void clearSprites() {
        // Walks backwards so removing an entry does not skip the next one. Event 302 comes after
        // the removal.
        for (int i = sprites.count; --i >= 0; ) {
            Sprite s = sprites.items[i];
            if ((s.flags & 1) != 0) {
                sprites.removeAt(i);
                handleEvent(this, 302, s, 0);
            }
        }
    }

    public Sprite getLeftSoftKey() {
        return leftSoftKey;
    }

    public Sprite getRightSoftKey() {
        return rightSoftKey;
    }

    /** Called with event 0 when the screen is shown. */
    public void activate(int pad) {
    }

    public boolean handleEvent(Sprite src, int type, Object data, int param) {
        if (type == 0) activate(param);
        return false;
    }

    public int runLoader(int state) {
        // 100 means loaded. A plain widget has nothing left to load.
        return 100;
    }

    public void update(int ms) {
        for (int i = 0; i < sprites.count; i++) {
            // Only AnimatedSprites advance with time.
            if (sprites.items[i] instanceof AnimatedSprite) ((AnimatedSprite) sprites.items[i]).update(ms);
        }
    }

    public void paint(Graphics g) {
        g.setColor(backgroundColor);
        g.fillRect(origin[0] >> 12, origin[1] >> 12, areaWidth >> 12, areaHeight >> 12);
        // The backdrop is drawn at the area's corner at its own size, over the fill.
        if (backdrop != null) g.drawImage(backdrop, origin[0] >> 12, origin[1] >> 12, Graphics.TOP | Graphics.LEFT);
        for (int i = 0; i < sprites.count; i++) sprites.items[i].paint(g);
    }

    /** Paints the screen while it loads; {@code step} is the loader state, 0 to 100. */
    public void paint(Graphics g, int step) {
        drawOverlay(g, step);
    }

    public void drawOverlay(Graphics g, int step) {
    }

    public void dispose() {
        for (int i = 0; i < sprites.count; i++) {
            Sprite s = sprites.items[i];
            // Images of AnimatedSprites are not handed back to the cache here.
            if (s.image != null && !(s instanceof AnimatedSprite)) RICApp.instance.releaseImage(s.image);
        }
        // A fresh list, so the old array no longer holds the sprites.
        sprites = new SpriteList();
    }
}
