/**
 * A menu screen: a select key on the focused item builds the screen that the item's kind names.
 * 0x7010 is the main menu, 0x8010 the menu shown once a profile is chosen.
 */
public class Command extends Screen {

    public Command(int id) {
        super(id);
    }

    public boolean handleEvent(Sprite src, int type, Object data, int param) {
        RICApp app = RICApp.instance;
        // Only the top screen acts, and only with a focused item. The key still goes on to
        // Screen's handling.
        if (type == 4 && (param & KEY_SELECT) != 0 && current != null && app.getCurrentObjectAt() == this) {
            app.createScreen(9, current.kind);
        }
        return super.handleEvent(src, type, data, param);
    }
}
