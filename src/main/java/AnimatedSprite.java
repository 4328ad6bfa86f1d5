import javax.microedition.lcdui.Image;

/**
 * A sprite that steps through the frames {@code frameStart..frameEnd} of its sequence every
 * {@code duration} ms, and moves by its speeds on the axes whose flags are set (0x80000 x,
 * 0x100000 y). A speed byte is pixels per second offset by 128.
 */
public class AnimatedSprite extends Sprite {

    /**
     * Frames run from sequence + frameStart to sequence + frameEnd, since frame is always sequence
     * plus step.
     */
    public short frameStart;
    public short frameEnd;
    public int duration = 100;
    public int speedX;
    public int speedY;
    /** Resource of the sheet or animation image. */
    public int imageId;
    public int sequence;
    private int step;
    private int elapsed;

    public AnimatedSprite() {
    }

    /** Shares the image and frames of a loaded sheet. */
    public AnimatedSprite(Sprite sheet, boolean twoFrame) {
        imageId = sheet.resourceId;
        image = sheet.image;
        frames = sheet.frames;
    }

    public final void setSequence(int seq) {
        sequence = seq;
        step = frameStart;
        frame = seq + step;
    }

    public final void setImage(Image img) {
        image = img;
    }

    public final void setAnimation(int id) {
        imageId = id;
    }

    /** Loads the animation image and takes its frame size. */
    public final void prepare() {
        useImage(RICApp.instance.loadImage(imageId, 0));
    }

    /**
     * At most one frame step per call. Any time past duration is dropped, so a long frame never
     * skips frames.
     */
    public void update(int ms) {
        elapsed += ms;
        if (elapsed >= duration) {
            elapsed = 0;
            step = step >= frameEnd ? frameStart : step + 1;
            frame = sequence + step;
        }
        // The multiply binds before the shift: speed byte 138 over 50 ms gives (10 * 50 << 12) /
        // 1000 = 2048, which is half a pixel.
        if ((flags & 524288) != 0) posX += ((speedX - 128) * ms << 12) / 1000;
        if ((flags & 1048576) != 0) posY += ((speedY - 128) * ms << 12) / 1000;
    }
}
