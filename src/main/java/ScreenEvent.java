/*
 * Shows a message screen as lines of text drawn centred across its area, one font height apart
 * from near its top. The select key closes it by popping it when it is the top screen, and Screen
 * handles back the same way; the constructors fill the lines from raw record bytes or from two
 * string records.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A message screen: shows its lines of text and closes on select or back.
 */
public class ScreenEvent extends Screen {

    private String[] lines = new String[0];

    public ScreenEvent(int id, byte[] data) {
        this(id, data, null);
    }

    /** A message of two string records, shown as an overlay. */
    public ScreenEvent(int titleId, int textId) {
        // The fixed id 0x4010 makes Screen mark it as an overlay, so keys pass to the screen
        // beneath.
        super(0x4010);
        lines = new String[] {RICApp.readStringRecord(titleId), RICApp.readStringRecord(textId)};
    }

    public ScreenEvent(int id, byte[] text, Widget owner) {
        super(id);
        // The text is cut at stringLength, so bytes after its end are not shown; null text leaves
        // no lines.
        if (text != null) lines = new String[] {new String(text, 0, RICApp.stringLength(text))};
    }

    public boolean handleEvent(Sprite src, int type, Object data, int param) {
        RICApp app = RICApp.instance;
        if (type == 4 && (param & KEY_SELECT) != 0 && app.getCurrentObjectAt() == this) app.popObject();
        return super.handleEvent(src, type, data, param);
    }

    public void paint(Graphics g) {
        super.paint(g);
        g.setColor(0xffffff);
        int y = (origin[1] >> 12) + 4;
        for (int i = 0; i < lines.length; i++, y += g.getFont().getHeight()) {
            // The x is the area's centre in fixed point, shifted after the sum: origin 0 and
            // areaWidth 240 << 12 give 120.
            g.drawString(lines[i], origin[0] + (areaWidth >> 1) >> 12, y, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
