import org.junit.Test;

import static org.junit.Assert.*;

public class StartTest {

    @Test
    public void splashesGiveWayToTheTitle() throws Exception {
        RICApp app = Host.start();
        assertEquals(176, app.screenWidth);
        assertEquals(220, app.screenHeight);
        Host.key(Host.FIRE);
        // The first splash is cut short; the second, smaller one sets the border.
        Host.waitFor(() -> RICApp.offsetX != -9999);
        assertEquals(8, RICApp.offsetX);
        assertEquals(20, RICApp.offsetY);
        Host.key(Host.SOFT_LEFT);
        Widget title = Host.waitTop(16);
        assertEquals(1, app.levelDepth);
        assertTrue(title.hasFlag(131072));
        // Started again, the MIDlet comes up the same way.
        assertSame(Host.title().getCurrentObjectAt().getClass(), Screen.class);
    }
}
