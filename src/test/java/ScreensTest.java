/*
 * Exercises the MIDlet's screen stack: the title handing over to the menu, menu items and back,
 * focus movement and its drawing, level loading from data, the new-game path with its sounds and
 * music, and soft keys. Tests drive the running app with Host's key presses and waitTop and check
 * pixels of the canvas buffer. Some screens are built directly and loaded with Host.load outside
 * the stack.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Test;

import static org.junit.Assert.*;

public class ScreensTest {

    /**
     * Kind of the sprite that holds the screen's focus.
     */
    static int kind(Widget w) {
        return ((LevelLayer) w).current.kind;
    }

    @Test
    public void titleHandsOverToTheMenuOnSelectOrWhenItsDelayRunsOut() throws Exception {
        Host.title();
        Host.key(Host.FIRE);
        assertTrue(Host.waitTop(0x7010) instanceof Command);
        Screen title = (Screen) Host.title().getCurrentObjectAt();
        title.delay = 200;
        Host.waitTop(0x7010);
    }

    @Test
    public void menuItemsBuildTheirScreensAndBackPopsUntilTheMidletEndsAndSaves() throws Exception {
        RICApp app = Host.menu();
        Host.key(Host.DOWN);
        Host.key(Host.FIRE);
        assertTrue(Host.waitTop(0x6010) instanceof HelpScreen);
        Host.key(Host.BACK);
        Host.waitTop(0x7010);
        app.clearFlag(8);
        Host.key(Host.BACK);
        Host.waitFor(() -> app.destroyed);
        assertFalse(Host.restart().hasFlag(8));
    }

    @Test(timeout = 60000)
    public void focusWrapsSkipsWhatCannotTakeItAndIsDrawn() throws Exception {
        RICApp app = Host.menu();
        assertEquals(1, kind(Host.top()));
        assertEquals(0xffffff, Host.pixel(28, 58));
        Host.key(Host.DOWN);
        assertEquals(4, kind(Host.top()));
        assertEquals(0xffffff, Host.pixel(28, 108));
        assertEquals(0, Host.pixel(28, 58));
        // Menu focus runs 1, 4, 5 and wraps both ways: two DOWNs from 4 reach 1, and UP from 1
        // reaches 5.
        Host.key(Host.DOWN);
        Host.key(Host.DOWN);
        assertEquals(1, kind(Host.top()));
        Host.key(Host.UP);
        assertEquals(5, kind(Host.top()));
        // Options without a profile: 3 is never focusable and 4 and 5 are dimmed.
        Host.key(Host.FIRE);
        Host.waitTop(0x2010);
        Host.key(Host.DOWN);
        assertEquals(2, kind(Host.top()));
        Host.key(Host.DOWN);
        assertEquals(1, kind(Host.top()));
        // Keys reach only the top screen, and a screen not yet activated keeps its focus.
        app.pushObject(new ScreenEvent(240, 241));
        Host.waitTop(0x4010);
        Host.key(Host.DOWN);
        // The options screen, now under the pushed event, keeps kind 1 focused though DOWN was
        // pressed.
        assertEquals(1, kind(app.activeObjects.items[1] instanceof SettingsMenu ? (Widget) app.activeObjects.items[1] : null));
        Screen menu = new Command(0x7010);
        Host.load(menu, null);
        Sprite first = menu.current;
        // On this freshly loaded menu, nextFocus gives back the item already focused.
        assertSame(first, menu.nextFocus());
        // The focused item taken out (event 302) with nothing left focusable: each walk still ends.
        menu.handleEvent(menu, 0, null, 0);
        // Clearing flag 2 on every item leaves none focusable, and flag 1 marks the focused one
        // for clearSprites to take out.
        for (int i = 0; i < menu.objects.count; i++) menu.objects.items[i].flags &= ~2;
        first.flags |= 1;
        menu.clearSprites();
        assertTrue(menu.objects.contains(menu.nextFocus()));
        menu.current = first;
        assertTrue(menu.objects.contains(menu.prevFocus()));
    }

    @Test
    public void levelsLoadAsTheirDataSays() throws Exception {
        RICApp app = Host.title();
        Screen level = new Screen(0x1010);
        assertEquals(100, Host.load(level, null));
        assertEquals(app.getViewWidthFixed(), level.areaWidth);
        assertEquals(0, level.origin[0]);
        assertNotNull(level.backdrop);
        assertEquals(31111, level.focus.kind);
        assertEquals(0, level.focus.flags & 2);
        assertEquals(32222, level.exitSprite.kind);
        AnimatedSprite walker = (AnimatedSprite) level.findById(200);
        assertEquals(3, walker.frameEnd);
        assertEquals(138, walker.speedX);
        assertNotEquals(0, walker.flags & 524288);
        // The focus list is sorted by layer, equal layers in the order loaded.
        assertEquals(3, level.objects.count);
        assertEquals(27001, level.objects.items[0].kind);
        assertEquals(301, level.objects.items[1].kind);
        assertEquals(300, level.objects.items[2].kind);
        assertSame(level.objects.items[0], level.current);

        // A small level is centred on the header point; preloaded data is used, then freed. Kinds
        // 26xxx to 29xxx are not focusable, unless their record is of type 5.
        byte[] small = Host.level(40, 20, 0, new int[] {26001, 5, 80, 100, 10, 10, 7, 0}, new int[] {27123, 2, 80, 100, 0, 0, 0, 307205});
        Screen box = new Screen(0x9999);
        assertEquals(100, Host.load(box, small));
        // The header point is 80, 100 (bytes 7 and 8 of Host.level) and the size is 40 by 20, so
        // the origin is 80 - 40/2 = 60 and 100 - 20/2 = 90, in 12-bit fixed point.
        assertEquals(60 << 12, box.origin[0]);
        assertEquals(90 << 12, box.origin[1]);
        assertEquals(40 << 12, box.areaWidth);
        assertEquals(2, box.objects.items[0].flags & 2);
        assertEquals(0, box.findById(27123).flags & 2);
        // The preloaded slot 31 is emptied once loading has used it.
        assertNull(app.levelData[31]);
        assertEquals(0, app.levelIds[31]);

        byte[] bad = Host.level(40, 20, 0, new int[] {1, 7, 80, 100, 10, 10, 1, 0});
        // A record of type 7 makes the loader end on -1.
        assertEquals(-1, Host.load(new Screen(0x9998), bad));

        // Sprites marked with flag 1 are taken out at step 90, from the focus list too.
        SettingsMenu options = new SettingsMenu(false);
        assertEquals(100, Host.load(options, null));
        assertNull(options.findById(4));
        for (int i = 0; i < options.objects.count; i++) assertTrue(options.objects.items[i].kind < 4);

        // While loading, the progress bar shows the step.
        Image img = Image.createImage(176, 220);
        Graphics g = img.getGraphics();
        g.translate(RICApp.offsetX, RICApp.offsetY);
        new Screen(16).paint(g, 50);
        int[] rgb = new int[2];
        img.getRGB(rgb, 0, 2, 40, 212, 2, 1);
        assertEquals(0x4040ff, rgb[0] & 0xffffff);
        img.getRGB(rgb, 0, 2, 120, 212, 2, 1);
        assertEquals(0x555555, rgb[0] & 0xffffff);
    }

    @Test
    public void newGameLoadsTheSoundsThenShowsTheLevelWithItsMusic() throws Exception {
        RICApp app = Host.menu();
        app.setFlag(1);
        assertNull(app.getSlot(0));
        Host.key(Host.FIRE);
        Host.waitTop(0x1010);
        // The loading screen, passed on the way, loaded the sound slots.
        for (int i = 0; i < 11; i++) assertNotNull(app.getSlot(i).player);
        java.lang.reflect.Field music = RICApp.class.getDeclaredField("musicClip");
        music.setAccessible(true);
        assertEquals(Player.STARTED, ((SoundClip) music.get(app)).player.getState());
        Host.key(Host.BACK);
        Host.waitTop(0x7010);
    }

    /**
     * A new mutable MIDP image is all white, so both soft keys are drawn as white squares; the
     * sleep lets the canvas repaint.
     */
    static void whiteSoftKeys(Widget screen) {
        Image white = Image.createImage(16, 16);
        screen.getLeftSoftKey().image = white;
        screen.getRightSoftKey().image = white;
        Host.sleep(300);
    }

    @Test
    public void softKeysAreDrawnInTheBorderAndMirroredWhenSwapped() throws Exception {
        whiteSoftKeys(Host.menu().getCurrentObjectAt());
        assertEquals(0xffffff, Host.pixel(28, 202));
        assertEquals(0xffffff, Host.pixel(132, 202));
        Host.jad = "src/test/resources/swap.jad";
        try {
            whiteSoftKeys(Host.menu().getCurrentObjectAt());
        } finally {
            Host.jad = "src/main/jad/RIC.jad";
        }
        assertTrue(RICApp.softKeySwap);
        assertEquals(0xffffff, Host.pixel(140, 202));
        assertEquals(0xffffff, Host.pixel(76, 202));
    }
}
