/*
 * Drives the options screen of the running MIDlet with key presses, then checks its switches, the
 * profile list and profile deletion against the app's flags and saved slots. Each test starts from
 * the main menu that Host gives. It opens options with open() and reads check boxes through box().
 * The music clip is read by reflection. Restarts through Host, which keep the save, check that a
 * choice made survives into the next run.
 */
import java.lang.reflect.Field;

import org.junit.Test;

import static org.junit.Assert.*;

public class OptionsTest {

    /**
     * Presses UP until the focused menu item is of kind 5, so it works wherever focus starts; each
     * Host.key waits 350 ms, so focus has moved before the next check.
     */
    static SettingsMenu open() {
        while (((Command) Host.top()).current.kind != 5) Host.key(Host.UP);
        Host.key(Host.FIRE);
        return (SettingsMenu) Host.waitTop(0x2010);
    }

    /**
     * The animated sprite with the given id serves as a check box: the tests read sequence 11
     * while its option is on and 10 while it is off.
     */
    static int box(Widget options, int kind) {
        return ((AnimatedSprite) ((SettingsMenu) options).findById(kind)).sequence;
    }

    /**
     * musicClip is private, so reflection is used to reach its player.
     */
    static SoundClip music(RICApp app) throws Exception {
        Field f = RICApp.class.getDeclaredField("musicClip");
        f.setAccessible(true);
        return (SoundClip) f.get(app);
    }

    @Test
    public void musicSwitchesOffAndOnAndIsRemembered() throws Exception {
        RICApp app = Host.menu();
        app.setFlag(1);
        app.loadAllSlots();
        app.startMusic();
        SettingsMenu options = open();
        assertEquals(11, box(options, 1001));
        Host.key(Host.FIRE);
        assertFalse(app.hasFlag(1));
        assertEquals(10, box(options, 1001));
        assertNull(music(app).player);
        Host.key(Host.FIRE);
        assertTrue(app.hasFlag(1));
        assertEquals(11, box(options, 1001));
        // Switching music back on plays slot 0 at once.
        assertSame(app.getSlot(0), app.getSoundManager().getCurrent());
        // The third select leaves music off. Back returns to the menu, and both a reopened screen
        // and a restart on the same save still show it off.
        Host.key(Host.FIRE);
        Host.key(Host.BACK);
        Host.waitTop(0x7010);
        assertEquals(10, box(open(), 1001));
        assertFalse(Host.menu(Host.restart()).hasFlag(1));
        assertEquals(10, box(open(), 1001));
    }

    @Test
    public void option8SwitchesOffAndOnWithoutSound() throws Exception {
        RICApp app = Host.menu();
        SettingsMenu options = open();
        Host.key(Host.DOWN);
        assertEquals(11, box(options, 1002));
        Host.key(Host.FIRE);
        assertFalse(app.hasFlag(8));
        assertEquals(10, box(options, 1002));
        assertFalse(app.hasFlag(1));
        Host.key(Host.BACK);
        Host.waitTop(0x7010);
        options = open();
        assertEquals(10, box(options, 1002));
        Host.key(Host.DOWN);
        Host.key(Host.FIRE);
        assertTrue(app.hasFlag(8));
        Host.key(Host.BACK);
        Host.key(Host.BACK);
        Host.waitFor(() -> app.destroyed);
        assertTrue(Host.restart().hasFlag(8));
    }

    @Test
    public void aProfileIsChosenFromTheList() throws Exception {
        RICApp app = Host.menu();
        SettingsMenu options = open();
        // Without a profile the item is dimmed and select on it opens nothing.
        Sprite item4 = options.objects.items[3];
        assertEquals(4, item4.kind);
        assertEquals(16, item4.flags & 16);
        // Focus is set on the dimmed item directly, because key navigation passes over dimmed
        // items.
        options.current = item4;
        Host.key(Host.FIRE);
        assertSame(options, Host.top());
        Host.key(Host.BACK);
        Host.waitTop(0x7010);

        // With two registered names a profile exists, so the item is no longer dimmed and two
        // DOWNs from the first item reach it.
        app.registerName("ANNA".getBytes(), 4);
        app.registerName("BOB".getBytes(), 3);
        options = open();
        Host.key(Host.DOWN);
        Host.key(Host.DOWN);
        assertEquals(4, options.current.kind);
        Host.key(Host.FIRE);
        Dialog list = (Dialog) Host.waitTop(0x5010);
        assertEquals(177, list.action);
        // Keys reach only the dialog, and the options screen stays drawn under it.
        Host.key(Host.DOWN);
        assertEquals(4, options.current.kind);
        options.backgroundColor = 0x123456;
        Host.sleep(300);
        assertEquals(0x123456, Host.pixel(12, 30));
        // After one DOWN in the list, select leaves BOB as the current profile, and a restart
        // reads the same name back from the save.
        Host.key(Host.FIRE);
        Host.waitTop(0x8010);
        assertEquals("BOB", new String(app.getCurrentBytes(), 0, 3));
        assertEquals("BOB", new String(Host.restart().getCurrentBytes(), 0, 3));
    }

    @Test
    public void profilesAreDeletedAfterConfirmation() throws Exception {
        RICApp app = Host.menu();
        app.registerName("ANNA".getBytes(), 4);
        app.registerName("BOB".getBytes(), 3);
        SettingsMenu options = open();
        // UP from the first item wraps to the last, kind 5, which is focusable now that profiles
        // exist.
        Host.key(Host.UP);
        assertEquals(5, options.current.kind);
        Host.key(Host.FIRE);
        assertEquals(180, ((Dialog) Host.waitTop(0x5010)).action);
        Host.key(Host.FIRE);
        assertEquals(181, ((Dialog) Host.waitTop(0x5010)).action);
        // Back on the confirmation deletes nothing.
        Host.key(Host.BACK);
        Host.waitTop(0x2010);
        assertEquals(0, app.getSlotValue(0));
        // Each round of select, select, confirm deletes one profile, so two rounds leave slot 0 at
        // -1, as an unused slot reads. Options stays on top at depth 2, items 4 and 5 are dimmed
        // again and focus is moved to item 1.
        for (int i = 0; i < 2; i++) {
            Host.key(Host.FIRE);
            Host.waitTop(0x5010);
            Host.key(Host.FIRE);
            Host.waitTop(0x5010);
            Host.key(Host.FIRE);
            Host.waitTop(0x2010);
        }
        assertEquals(-1, app.getSlotValue(0));
        assertEquals(2, app.levelDepth);
        assertSame(options, Host.top());
        assertEquals(16, options.objects.items[3].flags & 16);
        assertEquals(16, options.objects.items[4].flags & 16);
        assertEquals(1, options.current.kind);
    }
}
