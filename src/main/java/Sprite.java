import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A drawable object of a screen. Positions, sizes and anchors are 12-bit fixed point; the image
 * is a sheet of square frames laid side by side.
 * <p>
 * <b>Flags:</b> 1 taken out when the level finishes, 2 focusable, 16 dimmed, 32 drawable.
 */
public class Sprite {

    public int posX;
    public int posY;
    public int posZ;
    public int width;
    public int height;
    public int anchorX;
    public int anchorY;
    public int kind;
    public int layer;
    /** Starts focusable and drawable. */
    public int flags = 34;
    public Sprite parent;
    public int resourceId;
    public int variant;
    /** Number of frames in the sheet image. */
    public int frames = 1;
    public int frame;
    public int palette;
    protected Image image;

    public Sprite() {
    }

    public Sprite(int resourceId, int variant) {
        this.resourceId = resourceId;
        this.variant = variant;
    }

    /** Loads the sheet image through the image cache of RICApp and takes the frame size. */
    public void load(int v) {
        useImage(RICApp.instance.loadImage(resourceId, v));
    }

    protected final void useImage(Image img) {
        image = img;
        if (img != null) {
            // A 96 x 16 sheet gives 6 frames of 16 x 16. An image taller than wide still counts as
            // one frame.
            frames = Math.max(1, img.getWidth() / img.getHeight());
            // Divides before shifting, so width is one frame's width in fixed point.
            width = img.getWidth() / frames << 12;
            height = img.getHeight() << 12;
        }
    }

    /** Shows frame {@code n}, loading the image first if it is not loaded yet. */
    public void setAnim(int n) {
        // Loads the image here the first time a frame is set.
        if (image == null) load(variant);
        frame = n;
    }

    public void setPalette(int p) {
        palette = p;
    }

    public void setPosition(int x, int y, int z) {
        posX = x;
        posY = y;
        posZ = z;
    }

    public void setSize(int w, int h, int depth) {
        width = w;
        height = h;
    }

    /**
     * parent, resourceId and variant are left as they were.
     */
    public void copyFrom(Sprite s) {
        posX = s.posX;
        posY = s.posY;
        posZ = s.posZ;
        width = s.width;
        height = s.height;
        anchorX = s.anchorX;
        anchorY = s.anchorY;
        kind = s.kind;
        layer = s.layer;
        flags = s.flags;
        frames = s.frames;
        frame = s.frame;
        palette = s.palette;
        image = s.image;
    }

    public void paint(Graphics g) {
        // Drawn only with flag 32 set and an image loaded.
        if ((flags & 32) == 0 || image == null) return;
        int fw = image.getWidth() / frames;
        // frame % frames keeps any frame number inside the sheet. The frame's column starts at
        // frame times fw.
        g.drawRegion(image, frame % frames * fw, 0, fw, image.getHeight(), 0, posX - anchorX >> 12, posY - anchorY >> 12, Graphics.TOP | Graphics.LEFT);
    }
}
