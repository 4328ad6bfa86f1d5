/*
 * Checks the sound manager through the running MIDlet: effect slots played by priority and kept
 * cached, track selection and the music flag, the looping music clip and its replacement, the
 * level restart at the end of a loop, and the vibration hold. field() and set() reach private
 * fields by reflection. soundOn() opens the title, sets flag 1 and loads every slot, which most of
 * the tests need before any clip plays.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.media.Player;

import org.junit.Test;

import static org.junit.Assert.*;

public class SoundTest {

    /**
     * getDeclaredField looks only at the object's runtime class, not its superclasses, so the
     * field must be declared there.
     */
    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static void set(Object o, String name, Object value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    static RICApp soundOn() throws Exception {
        RICApp app = Host.title();
        app.setFlag(1);
        app.loadAllSlots();
        return app;
    }

    @Test
    public void effectsPlayByPriorityAndAreKeptForReuse() throws Exception {
        RICApp app = soundOn();
        SoundManager sound = app.getSoundManager();
        for (int i = 0; i < 11; i++) {
            assertEquals(GameCallbacks.soundSlots[i][1], app.getSlot(i).priority);
            assertEquals(Player.REALIZED, app.getSlot(i).player.getState());
        }
        app.playTrack(0);
        assertSame(app.getSlot(0), sound.getCurrent());
        assertEquals(Player.STARTED, app.getSlot(0).player.getState());
        // Equal priority does not interrupt; higher does.
        app.playTrack(1);
        assertSame(app.getSlot(0), sound.getCurrent());
        app.playTrack(2);
        assertSame(app.getSlot(2), sound.getCurrent());
        // A clip asked to play while another is current is dropped.
        sound.play(app.getSlot(3));
        assertSame(app.getSlot(2), sound.getCurrent());
        // Stopped, the clip stays prefetched and cached.
        app.stopTrack();
        assertNull(sound.getCurrent());
        assertSame(app.getSlot(2), field(sound, "cached"));
        // A clip that ends is prefetched again and its player reused.
        Player player = app.getSlot(4).player;
        app.playTrack(4);
        Host.waitFor(() -> sound.getCurrent() == null);
        assertSame(app.getSlot(4), field(sound, "cached"));
        assertEquals(Player.PREFETCHED, player.getState());
        app.playTrack(4);
        assertSame(player, sound.getCurrent().player);
        assertEquals(Player.STARTED, player.getState());
        app.stopTrack();
    }

    @Test
    public void onlyTheSelectedTrackPlaysAndNothingWithMusicOff() throws Exception {
        RICApp app = soundOn();
        SoundManager sound = app.getSoundManager();
        app.selectTrack(3);
        assertSame(app.getSlot(3), field(sound, "cached"));
        app.playTrackIfIdle(4);
        assertNull(sound.getCurrent());
        app.requestTrack(3);
        assertSame(app.getSlot(3), sound.getCurrent());
        app.stopTrack();
        app.selectTrack(-1);
        app.playTrackIfIdle(4);
        assertSame(app.getSlot(4), sound.getCurrent());
        app.stopTrack();
        app.clearFlag(1);
        app.playTrack(5);
        app.startMusic();
        assertNull(sound.getCurrent());
        assertNull(field(app, "musicClip"));
    }

    @Test
    public void musicLoopsUntilReleasedAndARefusedClipIsReplacedOnce() throws Exception {
        RICApp app = soundOn();
        SoundManager sound = app.getSoundManager();
        app.startMusic();
        SoundClip music = (SoundClip) field(app, "musicClip");
        int[] ends = new int[1];
        // Every player event is counted; after two events the clip is still started, so it keeps
        // looping.
        music.player.addPlayerListener((p, event, data) -> ends[0]++);
        Host.waitFor(() -> ends[0] >= 2);
        assertEquals(Player.STARTED, music.player.getState());
        // The looping clip is hidden from getCurrent, and stop leaves it alone.
        assertNull(sound.getCurrent());
        app.stopTrack();
        assertEquals(Player.STARTED, music.player.getState());
        // stopMusic leaves the clip with no player and the manager's playing flag false.
        app.stopMusic();
        assertNull(music.player);
        assertFalse((Boolean) field(sound, "playing"));

        // A closed ClipPlayer put on the clip is refused by startMusic, which makes a new clip and
        // starts it.
        ClipPlayer refused = new ClipPlayer(RICApp.loadResource(20666), "audio/midi");
        refused.close();
        music.player = refused;
        app.startMusic();
        SoundClip replaced = (SoundClip) field(app, "musicClip");
        assertNotSame(music, replaced);
        assertEquals(Player.STARTED, replaced.player.getState());
        app.stopMusic();
    }

    @Test
    public void theEndOfTheLoopRestartsTheLevelOnce() throws Exception {
        RICApp app = Host.menu();
        app.setFlag(1);
        Host.key(Host.FIRE);
        Widget level = Host.waitTop(0x1010);
        app.restartPending = true;
        Host.waitFor(() -> Host.top() != level && Host.top() != null && app.currentObject == null);
        Widget again = Host.waitTop(0x1010);
        assertEquals(0, again.flags & 0x40000);
        assertFalse(app.restartPending);
        assertEquals(2, app.levelDepth);
        assertEquals(Player.STARTED, ((SoundClip) field(app, "musicClip")).player.getState());
        Host.sleep(1200);
        assertSame(again, Host.top());
    }

    @Test
    public void aPendingVibrationHoldsTheLoopUntilItRunsOut() throws Exception {
        soundOn();
        // A manager of its own, which the game loop does not tick.
        SoundManager sound = new SoundManager();
        SoundClip music = new SoundClip();
        music.load(20666);
        assertTrue(sound.resume(music));
        // The emulated device refuses to vibrate, so the loop is restarted at once.
        Method vibrate = SoundManager.class.getDeclaredMethod("vibrate", int.class);
        vibrate.setAccessible(true);
        music.player.stop();
        assertFalse((Boolean) vibrate.invoke(sound, 300));
        assertEquals(Player.STARTED, music.player.getState());
        assertEquals(0, field(sound, "vibrateRemaining"));
        // A pulse the device took is counted down; then the loop goes on.
        set(sound, "vibrateRemaining", 300);
        music.player.stop();
        // Ticks of 200 take 300 down to 100 with the loop held prefetched; the next tick uses up
        // the rest and restarts the music.
        sound.tickVibration(200);
        assertEquals(100, field(sound, "vibrateRemaining"));
        assertEquals(Player.PREFETCHED, music.player.getState());
        sound.tickVibration(200);
        assertEquals(Player.STARTED, music.player.getState());
        // Frees the clips of this separate manager, which the app does not release.
        sound.release();
    }
}
