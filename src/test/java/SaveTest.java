/*
 * Checks the save image that the MIDlet keeps in the record store "ric.sav". The tests cover its
 * fresh layout, what a new run reads back, profile slots, score boards, star ratings, unlocks and
 * the death counter. They call RICApp's save methods on the app from Host and read the raw image
 * through image() to check byte offsets. name() turns a stored name into a trimmed string.
 * Host.start deletes the store's file first, so each test begins on a fresh save.
 */
import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.*;

public class SaveTest {

    /**
     * Reflection returns the app's own array, not a copy, so writes to it change what the app
     * reads next.
     */
    static byte[] image(RICApp app) throws Exception {
        Field f = RICApp.class.getDeclaredField("saveData");
        f.setAccessible(true);
        return (byte[]) f.get(app);
    }

    /**
     * Cuts the name at RICApp.stringLength and trims the spaces around it.
     */
    static String name(byte[] b) {
        return new String(b, 0, RICApp.stringLength(b)).trim();
    }

    @Test
    public void aFreshImageIsWrittenAndReadBackByTheNextRun() throws Exception {
        RICApp app = Host.start();
        RecordStore store = RecordStore.openRecordStore("ric.sav", false);
        byte[] saved = store.getRecord(1);
        store.closeRecordStore();
        assertEquals(1308, saved.length);
        assertEquals(8 | 0x8000000, RICApp.readIntLe(saved, 0));
        for (int i = 5; i < 10; i++) assertEquals(-1, saved[i]);
        for (int i = 10; i < 28; i++) assertEquals(80, saved[i]);
        // A flag set in the old run survives the restart, and the old object still reports flag 8,
        // as a fresh save has it.
        app.setFlag(1);
        assertTrue(Host.restart().hasFlag(1));
        assertTrue(app.hasFlag(8));
    }

    @Test
    public void aStoreThatCannotBeWrittenShowsTheMessageInsteadOfTheTitle() throws Exception {
        RICApp app = Host.start();
        Field name = RICApp.class.getDeclaredField("saveStoreName");
        name.setAccessible(true);
        // A store that cannot be opened.
        name.set(app, null);
        Host.key(Host.FIRE);
        Host.key(Host.FIRE);
        assertTrue(Host.waitTop(0x4010) instanceof ScreenEvent);
        assertEquals(1, app.levelDepth);
        Host.key(Host.FIRE);
        Host.waitFor(() -> app.destroyed);
    }

    @Test
    public void profilesTakeTheFirstFreeSlotAndKeepTheirOrder() throws Exception {
        RICApp app = Host.start();
        app.registerName("ANNA".getBytes(), 4);
        app.registerName("BOB".getBytes(), 3);
        assertEquals(0, app.getSlotValue(0));
        assertEquals(1, app.getSlotValue(1));
        assertEquals(-1, app.getSlotValue(2));
        assertEquals("BOB", name(app.getCurrentBytes()));
        assertEquals(1, app.getCurrentBoard());
        // Names compare whole: a prefix is free, and the current slot is skipped unless asked.
        assertFalse(app.isNameFree("ANNA".getBytes(), 4, true));
        assertTrue(app.isNameFree("ANN".getBytes(), 3, true));
        assertTrue(app.isNameFree("BOB".getBytes(), 3, false));
        // Once slot 0 is selected, each current setter writes into it.
        app.selectSlot(0);
        app.setCurrentName("ANNE".getBytes(), 4);
        app.setCurrentLevel(4);
        app.setCurrentTimer(5);
        app.setCurrentBonus(6);
        assertEquals("ANNE", name(app.getSlotBytes(0)));
        assertEquals(4, app.getCurrentLevel());
        assertEquals(5, app.getCurrentTimer());
        assertEquals(6, app.getCurrentBonus());
        // Deleting the first profile shifts the list up to [1, -1] and zeroes storage 0. CARL then
        // reuses storage 0, appended as the second entry: getSlotValue(1) is 0 and slot bytes 0
        // hold CARL.
        app.deleteSlot(0);
        assertEquals(1, app.getSlotValue(0));
        assertEquals(-1, app.getSlotValue(1));
        assertEquals(0, app.getSlotBytes(0)[0]);
        app.registerName("CARL".getBytes(), 4);
        assertEquals(0, app.getSlotValue(1));
        assertEquals("CARL", name(app.getSlotBytes(0)));
    }

    @Test
    public void scoresAreRankedOnTheirBoards() throws Exception {
        RICApp app = Host.start();
        byte[] data = image(app);
        // An unnamed slot writes its score under the name of string record 13, on board 0.
        assertTrue(app.insertScore(300, 20));
        assertEquals("PLAYER", name(app.getLevelBytes(0, 0)));
        assertEquals(300, app.getLevelScore(0, 0));
        assertEquals(20, app.getLevelTime(0, 0));
        assertEquals(300, RICApp.readIntLe(data, 28 + 8));
        assertEquals(79, data[28 + 17]);

        app.registerName("ANNA".getBytes(), 4);
        // The getters after it show where the arguments land: 2 as bonus, 3 as level status and
        // 400 as total, while timer and score read 1.
        app.addLevelRecord(2, 3, 400, 25);
        assertEquals(1, app.getCurrentTimer());
        assertEquals(1, app.getCurrentScore());
        assertEquals(2, app.getCurrentBonus());
        assertEquals(3, app.getCurrentLevelStatus());
        assertEquals(400, app.getCurrentTotal());
        assertTrue(app.insertScore(500, 5));
        assertTrue(app.insertScore(700, 0));
        // A tie ranks after the score already there; the lower ranks shift down.
        assertTrue(app.insertScore(500, 0));
        assertEquals(3, app.findScoreRank());
        assertEquals(700, app.getLevelScore(1, 0));
        assertEquals(500, app.getLevelScore(1, 1));
        assertEquals(500, app.getLevelScore(1, 2));
        assertEquals(50, app.getLevelTime(1, 0));
        assertEquals("ANNA", name(app.getLevelBytes(1, 2)));
        // The slot byte is read signed: 200 is stored as 79.
        data[748 + 21] = (byte) 200;
        app.insertScore(900, 0);
        assertEquals(79, data[28 + 10 * 18 + 17]);
        // While a note override runs, one score is skipped.
        app.noteOverrideIndex = 2;
        assertFalse(app.insertScore(1000, 0));
        // The skip also resets the override index to -1, so board 1 keeps 900 on top.
        assertEquals(-1, app.noteOverrideIndex);
        assertEquals(900, app.getLevelScore(1, 0));
    }

    @Test
    public void starsAreCappedOnlyRiseAndAllOfThemShowOnce() throws Exception {
        RICApp app = Host.title();
        app.registerName("ANNA".getBytes(), 4);
        app.setCurrentTimer(2);
        app.recordLevelResult(20, 20);
        assertEquals(15, app.getStarRating(2));
        assertEquals(15, app.getStarMax(2));
        app.recordLevelResult(3, 4);
        assertEquals(15, app.getStarRating(2));
        assertEquals(4, app.getStarMax(2));
        assertTrue(app.advanceStarCount(0));
        app.setCurrentTimer(7);
        assertFalse(app.advanceStarCount(0));

        // Asked for 90, filling stops at 80 levels, the current score, yet not all stars count as
        // earned until level 79 gets the result 3, 3. That sets slot flag 0x40000000 and shows the
        // 0xE010 screen. A second such result shows no new screen, so select leads back to the
        // title.
        assertTrue(app.fillStarsUpTo(90, true));
        assertEquals(80, app.getCurrentScore());
        assertEquals(3, app.getStarMax(79));
        assertEquals(15, app.getStarRating(78));
        assertFalse(app.allStarsEarned());
        app.setCurrentTimer(79);
        app.recordLevelResult(3, 3);
        assertTrue(app.allStarsEarned());
        assertTrue(app.hasSlotFlag(0x40000000));
        Widget shown = Host.waitTop(0xE010);
        app.recordLevelResult(3, 3);
        Host.key(Host.FIRE);
        Host.waitTop(16);
        assertNotSame(shown, Host.top());
    }

    @Test
    public void entriesUnlockOnceWithTheirMessageAndDeathsAreCounted() throws Exception {
        RICApp app = Host.title();
        assertTrue(app.tryUnlockLevel(3));
        assertTrue(Host.waitTop(0x4010) instanceof EventRecord);
        assertFalse(app.tryUnlockLevel(3));
        assertTrue(app.isUnlocked(3));
        Host.key(Host.BACK);
        Host.waitTop(16);
        app.clearFlag(8);
        assertFalse(app.tryUnlockLevel(4));
        assertFalse(app.isUnlocked(4));
        assertTrue(app.hasUnlocks());
        app.clearUnlocks();
        assertFalse(app.hasUnlocks());

        // After a reset the limit is first reached at the twelfth increment.
        app.resetDeathCount();
        for (int i = 0; i < 11; i++) app.incrementDeathCount();
        assertFalse(app.isDeathLimitReached());
        app.incrementDeathCount();
        assertTrue(app.isDeathLimitReached());
        // The count is read signed: past 127 it is below the limit again.
        for (int i = 12; i < 128; i++) app.incrementDeathCount();
        assertFalse(app.isDeathLimitReached());
    }
}
