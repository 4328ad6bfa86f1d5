/*
 * Drives the engine through RICApp on a running host: resource and record loading with the shared
 * image cache, the screen stack and its loader, debug sprite records, fixed-point math,
 * byte-string helpers, wrapping table lookups, the MIDlet lifecycle and the digit codes typed on
 * the canvas. Each test gets its app from Host and checks RICApp's fields and return values; Probe
 * logs the event codes a screen receives, so changes to the stack can be seen.
 */
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.*;

public class EngineTest {

    /** A screen that notes the events it is sent. */
    static class Probe extends Screen {
        final List<Integer> events = new ArrayList<>();

        Probe(int id) {
            super(id);
        }

        public boolean handleEvent(Sprite src, int type, Object data, int param) {
            // Type 1 is logged as 10 plus its param, so the stack test can tell param 0 (10) from
            // param 1 (11); passing the event on keeps focus and key handling working.
            events.add(type == 1 ? 10 + param : type);
            return super.handleEvent(src, type, data, param);
        }
    }

    @Test
    public void resourcesComeWholeOrFromPackEntriesAndImagesAreShared() throws Exception {
        RICApp app = Host.title();
        // The first four bytes show that id 20666 loads a MIDI file and entry 1 of pack 186
        // (0x1000 | 186) a WAV.
        assertEquals("MThd", new String(RICApp.loadResource(20666), 0, 4));
        assertEquals("RIFF", new String(RICApp.loadResource(0x1000 | 186), 0, 4));
        byte[] pack = RICApp.loadResource(GameCallbacks.resourceTable[2]);
        // A whole pack loads as one array whose length is its id shifted right by 12.
        assertEquals(GameCallbacks.resourceTable[2] >> 12, pack.length);
        assertEquals(12, pack[1]);
        // 307205 is 75 << 12 | 5, so the upper bits give the 75-byte size.
        assertEquals(75, RICApp.loadResource(307205).length);
        assertNull(RICApp.loadResource(0xfff));
        assertEquals("PLAYER", RICApp.readStringRecord(13));
        assertEquals("Save failed", RICApp.readStringRecord(240));
        // Negative and unknown record numbers read as null.
        assertNull(RICApp.readRecordBytes(-1));
        assertNull(RICApp.readRecordBytes(243));

        Image a = app.loadImage(307205, 7);
        // Images are cached by resource and variant: the same pair gives the same Image, another
        // variant a new one.
        assertSame(a, app.loadImage(307205, 7));
        assertNotSame(a, app.loadImage(307205, 8));
        assertNull(app.loadImage(0xfff, 7));
        // Two loads are held at this point, so one release leaves the image cached.
        app.releaseImage(a);
        assertSame(a, app.loadImage(307205, 7));
        // The 912 load brings the held count back to two, so only after both of these releases
        // does the next load build a new Image.
        app.releaseImage(a);
        app.releaseImage(a);
        assertNotSame(a, app.loadImage(307205, 7));
    }

    @Test
    public void theStackShowsPushesPopsAndKeepsPersistentScreens() throws Exception {
        RICApp app = Host.title();
        Widget title = Host.top();
        Probe help = new Probe(0x6010);
        app.pushObject(help);
        Host.waitTop(0x6010);
        Probe message = new Probe(0x4010);
        app.pushObject(message);
        Host.waitTop(0x4010);
        // The screen under an overlay is told when the overlay loads and when it leaves.
        assertTrue(help.events.contains(303));
        assertFalse(help.events.contains(304));
        app.popObject();
        Host.waitTop(0x6010);
        assertTrue(help.events.contains(304));
        // The popped overlay got type 1 with param 0, logged as 10.
        assertTrue(message.events.contains(10));
        // A screen already on the stack moves to the top.
        app.pushObject(title);
        assertSame(title, app.getCurrentObjectAt());
        // Title now sits above help, so two screens are stacked.
        assertEquals(2, app.levelDepth);
        // A screen comes off the stack once; a second try returns false, and help is the top
        // again.
        assertTrue(app.detachSprite(title));
        assertFalse(app.detachSprite(title));
        assertSame(help, app.getCurrentObjectAt());

        // Persistent screens load at once, once for each id, and are not loaded again.
        assertTrue(app.createGameObject(0x9010));
        assertFalse(app.createGameObject(0x9010));
        assertFalse(app.createGameObject(0));
        Widget kept = app.findGameObject(0x9010);
        assertTrue(app.isGameObject(kept));
        // The kept screen's loader is already at 100, the finished loader state, from state 0.
        assertEquals(100, kept.runLoader(0));
        app.pushObject(kept);
        Host.waitTop(0x9010);
        app.popObject();
        Host.waitTop(0x6010);
        assertFalse(app.activeObjects.contains(kept));

        // A screen still loading is cancelled first; a queued one is removed.
        int[][] records = new int[200][];
        // Two hundred records in slot 30 of levelIds and levelData give id 0x9999 a level long
        // enough to load that the screen can be popped while still loading.
        for (int i = 0; i < 200; i++) records[i] = new int[] {26000 + i, 5, 80, 100, 4, 4, 1, 0};
        Probe slow = new Probe(0x9999);
        app.levelIds[30] = 0x9999;
        app.levelData[30] = Host.level(160, 200, 0, records);
        app.pushObject(slow);
        Host.waitFor(() -> app.currentObject == slow);
        assertTrue(app.popObject());
        Host.waitTop(0x6010);
        // The cancelled screen got type 1 with param 1, logged as 11.
        assertTrue(slow.events.contains(11));
        Probe queued = new Probe(0x6010);
        app.pendingObjects.add(queued);
        // A screen still waiting in pendingObjects is removed without being shown.
        assertTrue(app.removeSprite(queued));
        assertFalse(app.pendingObjects.contains(queued));
        // Clearing the stack ends the app: destroyed is set and no screen is current.
        app.clearObjects();
        Host.waitFor(() -> app.destroyed);
        assertNull(app.getCurrentObjectAt());
    }

    @Test
    public void debugSpritesAndSheetsAreFoundByResource() throws Exception {
        RICApp app = Host.title();
        Sprite stored = new Sprite(42, 0);
        stored.setPosition(1 << 12, 2 << 12, 0);
        stored.kind = 7;
        app.addDebugSprite(stored);
        // After two adds, one removal makes a second removal fail, so the sprite is not kept
        // twice.
        app.addDebugSprite(stored);
        assertTrue(app.containsDebugSprite(stored));
        Sprite asked = new Sprite(42, -1);
        // The stored sprite matches on resource 42 when the asked sprite's variant is -1, and
        // gives it its position and kind; variant 3 finds no match.
        assertTrue(app.applyDebugSprite(asked));
        assertEquals(2 << 12, asked.posY);
        assertEquals(7, asked.kind);
        assertFalse(app.applyDebugSprite(new Sprite(42, 3)));
        assertTrue(app.removeDebugSprite(stored));
        assertFalse(app.removeDebugSprite(stored));
        assertFalse(app.applyDebugSprite(asked));

        assertEquals(15036420, app.spriteForKind(0x7004).resourceId);
        assertEquals(19632131, app.spriteForKind(3).resourceId);
        // A sprite of that sheet resource resolves to a sprite with variant 123035, while unknown
        // resource 5 comes back as the same object.
        Sprite sheet = app.resolveSprite(new Sprite(19632131, 0));
        assertEquals(123035, sheet.variant);
        Sprite other = new Sprite(5, 0);
        assertSame(other, app.resolveSprite(other));
    }

    @Test
    public void fixedPointMathGivesTheValuesItsCommentsName() {
        // Square roots work in 12-bit fixed point: 16384 is 4.0 and gives 8192 (2.0), and 4096
        // (1.0) gives itself.
        assertEquals(8192, RICApp.isqrt(16384));
        assertEquals(4096, RICApp.isqrt(4096));
        // Angles are fixed-point radians with 6434 a quarter turn and 12868 a half; the peak is
        // 4093, and -25736, four quarter turns back, gives the same as 0.
        assertEquals(4093, RICApp.cosFixed(0));
        assertEquals(4093, RICApp.cosFixed(-25736));
        assertEquals(0, RICApp.cosFixed(6434), 2);
        assertEquals(-4093, RICApp.cosFixed(12868));
        assertEquals(0, RICApp.cosFixed(19302), 2);
        assertEquals(4093, RICApp.sinFixed(6434));
        // atanFixed(1.0) is near an eighth turn and is odd in its argument; atan(2.0) plus
        // atan(0.5) make a quarter turn within 2.
        assertEquals(3216, RICApp.atanFixed(4096), 2);
        assertEquals(-3216, RICApp.atanFixed(-4096), 2);
        assertEquals(6434 - RICApp.atanFixed(2048), RICApp.atanFixed(8192), 2);
        assertEquals(6434, RICApp.toRadiansFixed(90 * 4096));
        int[] out = new int[2];
        // (3, 4) has length 5 (20480); its unit vector (0.6, 0.8) truncates to 2457 and 3276.
        assertEquals(20480, RICApp.normalizeVector(out, new int[] {12288, 16384}));
        assertArrayEquals(new int[] {2457, 3276}, out);
        int[] untouched = {5, 5};
        // A zero vector returns length 0 and leaves the output array unchanged.
        assertEquals(0, RICApp.normalizeVector(untouched, new int[] {0, 0}));
        assertArrayEquals(new int[] {5, 5}, untouched);
        int[] v = {4096, 0};
        // Rotating (1, 0) by a quarter turn gives about (0, 1), with the same 4093 peak as
        // cosFixed.
        RICApp.rotateVector(v, 6434);
        assertEquals(0, v[0], 2);
        assertEquals(4093, v[1]);
    }

    static String text(byte[] b) {
        // Zero bytes show as '|', so each byte string can be compared as text with its terminator
        // visible.
        return new String(b).replace('\0', '|');
    }

    @Test
    public void byteStringsAndChecksums() {
        // Each conversion writes the characters and then one zero byte.
        assertEquals("-45|", text(RICApp.intToBytes(-45)));
        assertEquals("0|", text(RICApp.intToBytes(0)));
        assertEquals("120|", text(RICApp.intToBytes(120)));
        assertEquals("AB|", text(RICApp.stringToBytes("AB")));
        assertEquals("AB|", text(RICApp.cloneBytes(new byte[] {'A', 'B'})));
        assertEquals("CD|", text(RICApp.copyRange("ABCDE".getBytes(), 2, 2)));
        assertEquals(0, RICApp.stringLength(null));
        assertEquals(1, RICApp.stringLength(new byte[] {0, 0}));
        assertEquals(3, RICApp.stringLength("ABC".getBytes()));
        assertNull(RICApp.newZeroedBytes(0));
        // newZeroedBytes returns null for 0 and one byte more than asked otherwise.
        assertEquals(3, RICApp.newZeroedBytes(2).length);
        byte[] b = new byte[5];
        RICApp.writeIntLe(0x12345678, b, 1);
        // Little-endian: the lowest byte 0x78 goes first, at offset 1, and byte 0 is untouched.
        assertArrayEquals(new byte[] {0, 0x78, 0x56, 0x34, 0x12}, b);
        assertEquals(0x12345678, RICApp.readIntLe(b, 1));
        // Nine bytes from offset 1 are the ASCII digits 1 to 9, whose standard CRC-32 check value
        // is 0xCBF43926.
        assertEquals(0xCBF43926, RICApp.crc32("x123456789".getBytes(), 1, 9));
    }

    @Test
    public void tablesWrapAround() throws Exception {
        RICApp app = Host.title();
        // Palette indexes wrap by table length: 5 of four gives 1, 8 of eight gives 0, 81 of
        // eighty gives 1, 7 of four gives 3.
        assertEquals(GameCallbacks.paletteA[1], RICApp.paletteColorA(5));
        assertEquals(GameCallbacks.paletteB[0], RICApp.paletteColorB(8));
        assertEquals(GameCallbacks.paletteC[1], RICApp.paletteColorC(81));
        assertEquals(GameCallbacks.paletteD[3], RICApp.paletteColorD(7));
        assertEquals(GameCallbacks.paletteE[2], RICApp.paletteColorE(2));
        // The second argument picks the row by key: key 2 yields 21, and key 9, which no row has,
        // yields -1.
        assertEquals(21, RICApp.lookupTable(5, 2));
        assertEquals(-1, RICApp.lookupTable(0, 9));
        // Track notes wrap over their 80 entries, so 81 gives note 1.
        assertEquals(GameCallbacks.trackNotes[1], app.nextTrackNote(81));
        app.noteOverrideIndex = 2;
        assertEquals(GameCallbacks.noteOverrides[2], app.nextTrackNote(0));
        // At index 4 the -1 end marker sends playback back to override 0, and the index is left at
        // 0.
        app.noteOverrideIndex = 4;
        assertEquals(GameCallbacks.noteOverrides[0], app.nextTrackNote(0));
        assertEquals(0, app.noteOverrideIndex);
    }

    @Test
    public void theHostStartingPausingAndEndingTheMidlet() throws Exception {
        RICApp app = Host.menu();
        app.setFlag(1);
        app.loadAllSlots();
        SettingsMenu options = OptionsTest.open();
        AnimatedSprite box = (AnimatedSprite) options.findById(1001);
        box.setSequence(0);
        // With FIRE (0x1000) held, startApp moves the options box to sequence 11 and clears
        // buttonState.
        app.buttonState = 0x1000;
        app.startApp();
        assertEquals(11, box.sequence);
        assertEquals(0, app.buttonState);
        // pauseApp goes through pauseGame, whose idle guard keeps the state.
        app.startMusic();
        app.pauseApp();
        assertTrue(app.hasFlag(1));
        // The platform here serves a URL without the MIDlet ending.
        app.openUrl("tel:5550100");
        assertFalse(app.destroyed);
        app.playTrack(0);
        app.clearFlag(8);
        // After destroyApp the sound manager is gone, slot 0 is not playing, and flag 8, cleared
        // before, is still clear after a restart.
        app.destroyApp(true);
        assertNull(app.getSoundManager());
        assertNotEquals(javax.microedition.media.Player.STARTED, app.getSlot(0).player.getState());
        assertFalse(Host.restart().hasFlag(8));
    }

    @Test
    public void digitCodesToggleTheDebugFlags() throws Exception {
        RICApp app = Host.menu();
        Host.key(Host.DOWN);
        // Down then FIRE on the menu brings up the help screen, 0x6010.
        Host.key(Host.FIRE);
        Host.waitTop(0x6010);
        for (char c : "1234".toCharArray()) Host.key(c);
        // pendingKey keeps the last four digits typed.
        assertEquals(1234, app.pendingKey);
        for (char c : "2005".toCharArray()) Host.key(c);
        // Code 2005 turns debug flag 0 on and resets pendingKey.
        assertTrue(RICApp.debugFlags[0]);
        assertEquals(0, app.pendingKey);
        boolean yellow = false;
        // With flag 0 on, a yellow 0xffff00 pixel shows within x 10..29, y 105..129.
        for (int y = 105; y < 130; y++) for (int x = 10; x < 30; x++) yellow |= Host.pixel(x, y) == 0xffff00;
        assertTrue(yellow);
        // 2005 again turns flag 0 off and 5433 turns flag 1 on; typing 5433 once more turns flag 1
        // off.
        for (char c : "20055433".toCharArray()) Host.key(c);
        assertFalse(RICApp.debugFlags[0]);
        assertTrue(RICApp.debugFlags[1]);
        for (char c : "5433".toCharArray()) Host.key(c);
        assertFalse(RICApp.debugFlags[1]);
    }
}
