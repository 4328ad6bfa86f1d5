/** The help screen, built from its own level. */
public class HelpScreen extends Screen {

    public HelpScreen() {
        // The tests wait for 0x6010 as the help screen's id.
        super(0x6010);
    }
}
