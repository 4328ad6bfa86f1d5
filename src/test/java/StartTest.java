import org.junit.Test;

import static org.junit.Assert.*;

public class StartTest {

    @Test
    public void splashesGiveWayToTheTitle() throws Exception {
        RICApp app = Host.start();
        assertEquals(176, app.screenWidth);
        assertEquals(220, app.screenHeight);
        long start = System.currentTimeMillis();
        Host.key(Host.FIRE);
        // The first splash is cut short; the second, smaller one sets the border.
        Host.waitFor(() -> RICApp.offsetX != -9999);
        // Finishing in under 1500 ms shows that FIRE cut the first splash short.
        assertTrue(System.currentTimeMillis() - start < 1500);
        assertEquals(8, RICApp.offsetX);
        assertEquals(20, RICApp.offsetY);
        Widget title = Host.waitTop(16);
        assertEquals(1, app.levelDepth);
        assertTrue(title.hasFlag(131072));
        // The loading animation is centred in the view so measured.
        java.lang.reflect.Field loading = RICApp.class.getDeclaredField("loadingAnimation");
        loading.setAccessible(true);
        Sprite animation = (Sprite) loading.get(app);
        // Minus binds tighter than >>, so this is (view - width) / 2; a 160 view and a 32-wide
        // sprite give 64.
        assertEquals(app.getViewWidthFixed() - animation.width >> 1, animation.posX);
        // The left soft key ends them all, and the border is still measured.
        app = Host.title();
        assertSame(Screen.class, app.getCurrentObjectAt().getClass());
        // Reaching the title must leave the border unchanged.
        assertEquals(8, RICApp.offsetX);
    }
}
