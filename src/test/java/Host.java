import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/**
 * Test harness: starts the real MIDlet in MicroEmulator (headless, in this JVM, file RMS under a
 * fresh home) and drives it with key codes as a user would.
 */
public class Host {

    /**
     * Negative key codes as the canvas receives them for up, down, select and the two soft keys.
     */
    static final int UP = -1, DOWN = -2, FIRE = -5, SOFT_LEFT = -6, BACK = -7;
    static RICApp app;
    /** The MIDlet's properties for the next run. */
    static String jad = "src/main/jad/RIC.jad";

    static final java.io.File HOME = new java.io.File("target/home");

    static {
        // Set before any run starts, so the file RMS keeps its stores under HOME, where start
        // removes the save.
        System.setProperty("user.home", HOME.getAbsolutePath());
    }

    /** Starts a new run of the MIDlet on a fresh save, ending one still running. */
    static RICApp start() throws Exception {
        stop();
        // The file in which the file RMS keeps the ric.sav store; with it gone, the next run
        // writes a fresh image.
        new java.io.File(HOME, ".microemulator/suite-null/ric.sav.rs").delete();
        return restart();
    }

    /** Starts a new run of the MIDlet that keeps the save, and waits for initGame. */
    static RICApp restart() throws Exception {
        stop();
        // Cleared so the wait below can only be met by the instance the new run sets.
        RICApp.instance = null;
        // A new run on a handset starts with the class state fresh.
        RICApp.offsetX = -9999;
        RICApp.offsetRight = RICApp.offsetY = RICApp.offsetBottom = 0;
        // The system class loader gives the MIDlet the same classes as the tests, so the statics
        // read here are its own.
        org.microemu.app.Headless.main(new String[] {"--rms", "file", "--propertiesjad", jad, "--appclassloader", "system", "RICApp"});
        waitFor(() -> RICApp.instance != null && RICApp.instance.initialized);
        return app = RICApp.instance;
    }

    static RICApp title() throws Exception {
        return title(start());
    }

    /** The title of a run, the splashes ended by the left soft key. */
    static RICApp title(RICApp run) throws Exception {
        // The left soft key skips the splashes; 16 is the level id of the title.
        key(SOFT_LEFT);
        waitTop(16);
        return app;
    }

    static RICApp menu() throws Exception {
        return menu(start());
    }

    /** The main menu of a run. */
    static RICApp menu(RICApp run) throws Exception {
        title(run);
        key(FIRE);
        waitTop(0x7010);
        return app;
    }

    /** Ends the running MIDlet the way the host does. */
    static void stop() throws Exception {
        // A MIDlet that has already ended is not destroyed twice. app is dropped either way, so
        // key needs a new run after this.
        if (app != null && !app.destroyed) {
            app.destroyApp(true);
            app.notifyDestroyed();
        }
        app = null;
    }

    static void key(int code) {
        app.canvas.keyPressed(code);
        app.canvas.keyReleased(code);
        // Gives the game loop time to handle the key before the caller asserts.
        sleep(350);
    }

    /** Colour of a pixel of the canvas buffer, as the host shows it. */
    static int pixel(int x, int y) throws Exception {
        java.lang.reflect.Field f = javax.microedition.lcdui.game.GameCanvas.class.getDeclaredField("offscreenBuffer");
        f.setAccessible(true);
        int[] rgb = new int[1];
        ((javax.microedition.lcdui.Image) f.get(app.canvas)).getRGB(rgb, 0, 1, x, y, 1, 1);
        // The alpha byte is dropped so colours compare as 0xRRGGBB.
        return rgb[0] & 0xffffff;
    }

    /** Level data: a 20-byte header, then a record of {kind, type, cx, cy, w, h, layer, row} each. */
    static byte[] level(int w, int h, int backdrop, int[]... recs) {
        // 20 bytes of header and 20 per record, so two records make 60 bytes. Multi-byte fields
        // are big-endian; width, height, cx and cy keep only their low byte, so each must lie in
        // 0..255.
        byte[] b = new byte[20 + 20 * recs.length];
        b[2] = (byte) (backdrop >> 24); b[3] = (byte) (backdrop >> 16); b[4] = (byte) (backdrop >> 8); b[5] = (byte) backdrop;
        // Bytes 7 and 8 are the point a small level is centred on: width 40 and height 20 give an
        // origin of (60, 90). Byte 17 is the record count, so at most 255 records.
        b[7] = 80; b[8] = 100; b[10] = (byte) w; b[11] = (byte) h; b[17] = (byte) recs.length;
        for (int i = 0; i < recs.length; i++) {
            int[] r = recs[i];
            int o = 20 + 20 * i;
            b[o] = (byte) (r[0] >> 8); b[o + 1] = (byte) r[0];
            b[o + 2] = (byte) (r[7] >> 24); b[o + 3] = (byte) (r[7] >> 16); b[o + 4] = (byte) (r[7] >> 8); b[o + 5] = (byte) r[7];
            b[o + 6] = (byte) r[1]; b[o + 7] = (byte) r[2]; b[o + 8] = (byte) r[3]; b[o + 10] = (byte) r[4]; b[o + 11] = (byte) r[5];
            b[o + 12] = (byte) (r[6] >> 8); b[o + 13] = (byte) r[6]; b[o + 18] = (byte) 128; b[o + 19] = (byte) 128;
        }
        return b;
    }

    /** Loads a screen from data preloaded as initGame does, step by step; gives the last state. */
    static int load(LevelLayer screen, byte[] data) {
        // With null, the screen loads the data its level id names; otherwise the data goes into
        // slot 31, as initGame preloads it.
        if (data != null) {
            app.levelIds[31] = screen.levelId;
            app.levelData[31] = data;
        }
        // 100 ends a load and -1 fails it; a loader that reaches neither keeps the loop below
        // going.
        int state = 0;
        while (state != 100 && state != -1) state = screen.runLoader(state);
        return state;
    }

    static Widget top() {
        return app.getCurrentObjectAt();
    }

    /** Waits until nothing loads and the top screen is {@code levelId}, then for it to be drawn. */
    static Widget waitTop(int levelId) {
        // Nothing may be loading or queued to be pushed or removed, or the top screen could still
        // change.
        waitFor(() -> app.currentObject == null && app.pendingObjects.count == 0 && app.removedObjects.count == 0
                && top() != null && top().levelId == levelId);
        sleep(250);
        return top();
    }

    static void waitFor(BooleanSupplier condition) {
        // Twenty seconds, after which the assert fails the test.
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
