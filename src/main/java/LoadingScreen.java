/**
 * Shown while a new game loads: slot 0 loads after the header step and the other sound slots at
 * the end, with the progress bar drawn meanwhile; then the exit code hands over to the level
 * (screen 2).
 */
public class LoadingScreen extends Screen {

    public LoadingScreen() {
        super(0x3010);
    }

    public int runLoader(int state) {
        RICApp app = RICApp.instance;
        // Slot 0 loads at state 1.
        if (state == 1) {
            app.loadFirstSlot();
        } else if (state >= 85) {
            app.loadAllSlots();
            exitCode = 2;
        }
        return super.runLoader(state);
    }
}
