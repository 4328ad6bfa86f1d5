import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/**
 * Test harness: starts the real MIDlet in MicroEmulator (headless, in this JVM, file RMS under a
 * fresh home) and drives it with key codes as a user would.
 */
public class Host {

    static final int UP = -1, DOWN = -2, FIRE = -5, SOFT_LEFT = -6, BACK = -7;
    static RICApp app;

    static {
        System.setProperty("user.home", System.getProperty("java.io.tmpdir") + "/ric-" + ProcessHandle.current().pid());
    }

    /** Starts a new run of the MIDlet, ending one still running, and waits for initGame. */
    static RICApp start() throws Exception {
        stop();
        RICApp.instance = null;
        org.microemu.app.Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "RICApp"});
        waitFor(() -> RICApp.instance != null && RICApp.instance.initialized);
        return app = RICApp.instance;
    }

    /** A new run, with the splashes ended by the left soft key, on the title screen. */
    static RICApp title() throws Exception {
        start();
        key(SOFT_LEFT);
        waitTop(16);
        return app;
    }

    /** A new run on the main menu. */
    static RICApp menu() throws Exception {
        title();
        key(FIRE);
        waitTop(0x7010);
        return app;
    }

    /** Ends the running MIDlet the way the host does. */
    static void stop() throws Exception {
        if (app != null && !app.destroyed) {
            app.destroyApp(true);
            app.notifyDestroyed();
        }
        app = null;
    }

    static void key(int code) {
        app.canvas.keyPressed(code);
        app.canvas.keyReleased(code);
        sleep(350);
    }

    static Widget top() {
        return app.getCurrentObjectAt();
    }

    /** Waits, at most 20 s, until nothing loads and the top screen is {@code levelId}. */
    static Widget waitTop(int levelId) {
        waitFor(() -> app.currentObject == null && app.pendingObjects.count == 0 && app.removedObjects.count == 0
                && top() != null && top().levelId == levelId);
        return top();
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            sleep(20);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
