import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * An overlay that lists up to five entries as text; up and down choose one. Select reports to
 * the owner with event 1401 and the chosen entry's value, or option 15 when there are no
 * entries; back pops the dialog.
 */
public class Dialog extends Screen {

    public int action;
    private Widget owner;
    private String[] names = new String[5];
    private int[] values = new int[5];
    private int entries;
    private int chosen;
    private int[] options = new int[17];

    public Dialog(int id, int action, Widget owner) {
        super(id);
        this.action = action;
        this.owner = owner;
    }

    public final void addEntry(String text, int value) {
        // The arrays hold five entries, so at most five can be added.
        names[entries] = text;
        values[entries++] = value;
    }

    public final void setOption(int n, int v) {
        options[n] = v;
    }

    public boolean handleEvent(Sprite src, int type, Object data, int param) {
        if (type == 4 && RICApp.instance.getCurrentObjectAt() == this) {
            // Moving up wraps from the first entry to the last: with 3 entries, 0 becomes (0 + 3 -
            // 1) % 3 = 2.
            if (entries > 0 && (param & KEY_UP) != 0) chosen = (chosen + entries - 1) % entries;
            else if (entries > 0 && (param & KEY_DOWN) != 0) chosen = (chosen + 1) % entries;
            else if ((param & KEY_SELECT) != 0) owner.handleEvent(this, 1401, null, entries > 0 ? values[chosen] : options[15]);
        }
        return super.handleEvent(src, type, data, param);
    }

    public void paint(Graphics g) {
        super.paint(g);
        // origin is fixed point, so it is shifted down to pixels. The text starts 4 pixels in.
        int x = (origin[0] >> 12) + 4;
        int y = (origin[1] >> 12) + 4;
        int h = Font.getDefaultFont().getHeight();
        g.setColor(0xffffff);
        for (int i = 0; i < entries; i++, y += h) {
            g.drawString(names[i], x, y, Graphics.TOP | Graphics.LEFT);
            // The box starts 2 pixels left of the text and is the area's width less 5 pixels.
            if (i == chosen) g.drawRect(x - 2, y, (areaWidth >> 12) - 5, h);
        }
    }
}
