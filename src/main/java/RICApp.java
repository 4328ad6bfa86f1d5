/*
 * Runs a MIDP game as one MIDlet that owns the game thread, a stack of screen objects, sound
 * clips, an image cache and a 1308-byte save image stored as record 1 of a RecordStore. startApp
 * shows the canvas and starts run, whose loop paces frames and then calls updateGame and
 * drawScreen on each pass; the first updateGame call runs initGame, which loads the pack, sprites,
 * save and levels while drawing a progress bar. Screens move from pendingObjects to currentObject,
 * where runLoader is stepped once a frame until it reports 100, then onto activeObjects; popObject
 * and removeSprite send them through removedObjects to be disposed on the next update. Save fields
 * are read and written in place at fixed offsets, and only some setters call saveGame. Static
 * helpers add byte-string, CRC-32 and 12-bit fixed-point math routines.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

/**
 * Game code reaches this object through the static instance set in the constructor; Runnable
 * supplies the game loop, and GameCallbacks supplies the static tables read throughout.
 */
public class RICApp extends MIDlet
        implements Runnable, GameCallbacks
{
    /**
     * Gates the soft-key labels drawn by drawScreen; screens 2 and 5 of createScreen turn it back
     * on.
     */
    public boolean soundEnabled = true;

    public String platformUrl = null;

    /**
     * Record store name; loadSave fills in the default before the first read, and saveGame opens
     * the store by this name.
     */
    private String saveStoreName;
    /**
     * Shared 8-byte result buffer for the name getters: each call overwrites it, so a caller that
     * keeps a name must copy it, as recordLevelResult does with cloneBytes.
     */
    private byte nameBuffer[] = new byte[8];
    // Save layout: flags at 0, current slot at 4, slot order at 5, stats at 10,
    // score tables at 28 (18 bytes per entry), five 112-byte player slots at 748.
    private byte saveData[] = new byte[1308];
    /**
     * Index into GameCallbacks.noteOverrides, or -1 when no override is active; while it is 0 or
     * more, insertScore skips the score table and resets it.
     */
    public int noteOverrideIndex;
    public int frameCounter;
    /**
     * Milliseconds left on the current splash. It starts at 1 so drawScreen takes the splash
     * branch, and shows the progress bar, while initGame runs; 0 means normal screens are drawn.
     */
    private int splashTimer;
    /**
     * Row of GameCallbacks.splashScreens being shown; -1 before the first splash and again once
     * drawLevels has used the hand-over frame.
     */
    private int splashIndex;
    private Image splashImage;
    private int splashColor;
    private AnimatedSprite loadingAnimation;
    /**
     * Percent shown by the loading bar on splash frames; -1 hides the bar.
     */
    private int progressValue;
    /**
     * Objects built and fully loaded up front by createGameObject and looked up by levelId;
     * removeStoppedObjects takes them out of the lists without disposing them.
     */
    protected Widget gameObjects[] = new Widget[32];
    protected int gameObjectCount;
    /**
     * Copied into each Screen that createScreen builds.
     */
    public int loadFlags;
    private SoundClip musicClip;
    /**
     * Sound clips by track number, filled from GameCallbacks.soundSlots; an empty entry makes the
     * track calls do nothing.
     */
    private SoundClip slots[] = new SoundClip[11];
    /**
     * Level bytes preloaded by initGame for each non-zero id in levelIds at the same index.
     */
    public byte levelData[][] = new byte[32][];
    public int levelIds[] = new int[32];
    protected boolean initialized = false;
    protected boolean running = false;
    private Graphics screenGraphics;
    /**
     * Bit for each of the 20 logical keys that handleKeys compares one by one; filled in initGame.
     */
    private int keyMasks[];
    /**
     * Keys handleKeys treats as held; cleared together with keyFlags whenever the screen stack
     * changes, so input is judged afresh against the new screen.
     */
    protected int keyState;
    /**
     * Button bits checked only while splashes show; 0x20000 or 0x1000 ends the splash phase.
     */
    protected int buttonState;
    /**
     * Screen number for createScreen(9, ...) to build after a one-frame garbage-collection pause;
     * 0 when none is queued.
     */
    protected int pendingLevelCmd;
    /**
     * True during the frame between the System.gc call and the build of pendingLevelCmd.
     */
    private boolean gcPending;
    /**
     * Loaded screens from bottom to top. popObject lowers levelDepth at once, but the object stays
     * in this list until updateGame removes it.
     */
    public SpriteList activeObjects = new SpriteList();
    /**
     * Objects queued by pushObject; updateGame takes the first one to load once no object is
     * loading.
     */
    public SpriteList pendingObjects = new SpriteList();
    /**
     * Objects to take out of the other lists; updateGame sends each one event 1 and disposes it on
     * its next pass.
     */
    public SpriteList removedObjects = new SpriteList();
    /**
     * Object being loaded: updateGame calls its runLoader once a frame with levelStep until it
     * reports 100 or -1.
     */
    public Widget currentObject;
    /**
     * Loader progress of currentObject: 0 at the start, 100 when loaded, -1 on failure.
     */
    public int levelStep;
    /**
     * Count of shown objects at the bottom of activeObjects; events, input and drawing start from
     * index levelDepth - 1.
     */
    public int levelDepth;
    /**
     * Set by pushObject so the next drawLevels paints every shown object from index 0 instead of
     * from the topmost full-view one.
     */
    public boolean resetClip;
    /**
     * Makes the next drawLevels paint nothing; set on frames where the stack has just changed.
     */
    public boolean skipNextPaint;
    protected SoundManager soundManager;
    public int currentTrack;
    /**
     * Raw key bits from the previous handleKeys call; XOR with the new bits finds which keys
     * changed.
     */
    protected int keyFlags;
    public boolean destroyed;
    private SpriteList debugList = new SpriteList();
    /**
     * The four image arrays form a 32-entry cache keyed by resource id and variant, with reference
     * counts; a key of 0 marks a free entry.
     */
    private int imageKeys[] = new int[32];
    private int imageVariants[] = new int[32];
    private int imageRefs[] = new int[32];
    private Image imageCache[] = new Image[32];
    /**
     * Pack loaded from packResource; readRecordBytes and readStringRecord index into it.
     */
    private byte packBytes[];
    public int packResource;
    /**
     * While true, saveGame reports success without writing.
     */
    public boolean saveLocked;
    public Random random;
    public Sprite defaultSprite;
    public byte keyLabels[][] = new byte[11][];
    /**
     * Singleton set by the constructor; static helpers such as loadResource and readRecordBytes go
     * through it, and destroyApp sets it to null.
     */
    public static RICApp instance;
    public GameCanvas canvas = new GameCanvas(this);
    public int screenHeight;
    public int screenWidth;
    public String appVersion;
    public String appVendor;
    public String appName;
    private Thread gameThread;
    private int frameDelta;
    private long lastTickTime = 0L;
    public static int debugCounter = 0;
    public static boolean debugSet = false;
    /**
     * Built once when the class loads, before any crc32 call.
     */
    private static final long crcTable[] = buildCrcTableArray();

    /**
     * Set from the SOFTKEYSWAP application property; mirrors the soft-key labels in drawScreen.
     */
    public static boolean softKeySwap;
    /**
     * Most recent key bit that handleKeys saw change.
     */
    public static int lastKeyBit;

    /**
     * Border between the physical screen and the play view. -9999 in offsetX means the border is
     * not yet measured; updateGame sets all four from the second splash image.
     */
    protected static int offsetX = -9999;
    protected static int offsetRight = 0;
    protected static int offsetY = 0;
    protected static int offsetBottom = 0;
    /**
     * Colour of the border bands, taken from the last painted widget.
     */
    protected static int borderColor = 0;

    /**
     * Sprite returned by spriteForKind when its resource id matches in the low 12 bits; loaded in
     * initGame.
     */
    private Sprite selectedSprite;
    private Sprite defaultDebugSprite;

    /**
     * Last widget painted by drawLevels, read afterwards by drawScreen.
     */
    Widget paintedWidget = null;
    /**
     * Start of the current one-second window; fpsValue holds the frame count of the last finished
     * window.
     */
    long fpsWindowStart = 0L;
    int fpsFrames = 0;
    int fpsValue = 0;

    /**
     * pauseGame does nothing while this is true, and startApp gets past its first check only while
     * it is true.
     */
    protected boolean idle = true;
    protected boolean frozen = false;
    /**
     * Six toggles flipped by processDebugKey; entry 0 draws the frame rate.
     */
    public static boolean debugFlags[] = new boolean[6];

    /**
     * Code checked by processDebugKey at the start of each frame and cleared when it matches one
     * of its cases.
     */
    public int pendingKey = 0;

    /**
     * Sets instance first so the static helpers work once loading begins. splashTimer 1 with
     * initialized false makes the first updateGame run initGame, while drawScreen still draws the
     * splash branch and its progress bar.
     */
    public RICApp()
    {
        instance = this;
        random = new Random();

        noteOverrideIndex = -1;

        splashTimer = 1;
        splashIndex = -1;
        progressValue = -1;
    }

    /**
     * Selected player slot, read unsigned from byte 4; slot bases are 748 + slot × 112, so slots 0
     * to 4 stay inside the array.
     */
    private final int getCurrentSlot()
    {
        return saveData[4] & 0xff;
    }

    /**
     * Eighteen stat bytes at 10 to 27, read unsigned; loadSave starts each at 80.
     */
    private final int readStatByte(int i)
    {
        return saveData[10 + i] & 0xff;
    }

    /**
     * Four-byte value at slot offset 28.
     */
    private final int readCurrentStat()
    {
        // For slot 2 the value sits at 748 + 224 + 28 = 1000 to 1003.
        return readIntLe(saveData, 748 + getCurrentSlot() * 112 + 28);
    }

    /**
     * Writes position i of the slot order list at bytes 5 to 9; -1 stored here reads back as -1
     * through getSlotValue.
     */
    private final void writeSaveByte(int i, int j)
    {
        saveData[5 + i] = (byte)j;
    }

    private final void writeStatByte(int i, int j)
    {
        saveData[10 + i] = (byte)j;
    }

    /**
     * Byte 17 holds the highest value the slot timer has reached through addLevelRecord.
     */
    private final void setCurrentScore(int i)
    {
        saveData[748 + getCurrentSlot() * 112 + 17] = (byte)i;
    }

    /**
     * Byte 20; insertCurrentScore copies it into byte 16 of the score entry.
     */
    private final void setCurrentStartTimer(int i)
    {
        saveData[748 + getCurrentSlot() * 112 + 20] = (byte)i;
    }

    /**
     * Slot byte 26.
     */
    private final void setCurrentLevelStatus(int i)
    {
        saveData[748 + getCurrentSlot() * 112 + 26] = (byte)i;
    }

    /**
     * Four-byte value at slot offset 22.
     */
    private final void setCurrentTotal(int i)
    {
        writeIntLe(i, saveData, 748 + getCurrentSlot() * 112 + 22);
    }

    private final void writeCurrentStat(int i)
    {
        writeIntLe(i, saveData, 748 + getCurrentSlot() * 112 + 28);
    }

    /**
     * Bytes 32 to 111 of a slot hold one byte per entry i, 0 to 79, so i above 79 runs into the
     * next slot. This writes the high nibble read by getStarRating: byte 0x3A with j 5 becomes
     * 0x5A.
     */
    private final void setSlotHigh(int i, int j)
    {
        int idx = 748 + getCurrentSlot() * 112 + 32 + i;
        saveData[idx] &= 0xf;              // keep low nibble
        saveData[idx] |= (byte)((j & 0xf) << 4);
    }

    /**
     * Writes the low nibble read by getStarMax and keeps the high one: byte 0x3A with j 7 becomes
     * 0x37.
     */
    private final void setSlotLow(int i, int j)
    {
        int idx = 748 + getCurrentSlot() * 112 + 32 + i;
        saveData[idx] &= ~0xf;             // mask off low nibble
        saveData[idx] |= (byte)(j & 0xf);
    }

    /**
     * Global flags are a little-endian int in bytes 0 to 3. Bit 1 enables music and sound, 8
     * enables unlocking in tryUnlockLevel, and 0x8000000 marks a formatted save for loadSave.
     */
    public final boolean hasFlag(int i)
    {
        if((readIntLe(saveData, 0) & i) != 0)
            return true;
        else
            return false;
    }

    /**
     * Unlike setFlag this does not save; the change is written by the next saveGame.
     */
    public final void clearFlag(int i)
    {
        writeIntLe(readIntLe(saveData, 0) & ~i, saveData, 0);
    }

    public final void setFlag(int i)
    {
        writeIntLe(readIntLe(saveData, 0) | i, saveData, 0);
        saveGame();
    }

    /**
     * Signed read, so an order entry written as -1 comes back as -1, the empty marker used by
     * registerName and deleteSlot.
     */
    public final int getSlotValue(int i)
    {
        return saveData[5 + i];
    }

    /**
     * Score entry j of board i lives at 28 + (i × 10 + j) × 18: board 1, rank 2 starts at 28 + 12
     * × 18 = 244. Its first 8 bytes are the name, returned in the shared buffer.
     */
    public final byte[] getLevelBytes(int i, int j)
    {
        System.arraycopy(saveData, 28 + (i * 10 + j) * 18 + 0, nameBuffer, 0, 8);
        return nameBuffer;
    }

    public final int getLevelScore(int i, int j)
    {
        // Bytes 8 to 11 of the entry hold the total written by insertCurrentScore.
        return readIntLe(saveData, 28 + (i * 10 + j) * 18 + 8);
    }

    public final int getLevelTime(int i, int j)
    {
        // Bytes 12 to 15 of the entry hold the slot's byte-28 value at the time of insertion.
        return readIntLe(saveData, 28 + (i * 10 + j) * 18 + 12);
    }

    /**
     * Name of any slot i, not only the current one, in the shared buffer.
     */
    public final byte[] getSlotBytes(int i)
    {
        System.arraycopy(saveData, 748 + i * 112 + 0, nameBuffer, 0, 8);
        return nameBuffer;
    }

    public final byte[] getCurrentBytes()
    {
        System.arraycopy(saveData, 748 + getCurrentSlot() * 112 + 0, nameBuffer, 0, 8);
        return nameBuffer;
    }

    public final int getCurrentScore()
    {
        return saveData[748 + getCurrentSlot() * 112 + 17] & 0xff;
    }

    public final int getCurrentBoard()
    {
        // Board number; it picks the score table in findScoreRank and insertCurrentScore.
        return saveData[748 + getCurrentSlot() * 112 + 18] & 0xff;
    }

    /**
     * Slot byte 19.
     */
    public final int getCurrentLevel()
    {
        return saveData[748 + getCurrentSlot() * 112 + 19] & 0xff;
    }

    public final int getCurrentTimer()
    {
        // Slot byte 21; it also selects the entry recordLevelResult updates and is the value
        // advanceStarCount compares.
        return saveData[748 + getCurrentSlot() * 112 + 21] & 0xff;
    }

    public final int getCurrentTotal()
    {
        return readIntLe(saveData, 748 + getCurrentSlot() * 112 + 22);
    }

    public final int getCurrentLevelStatus()
    {
        return saveData[748 + getCurrentSlot() * 112 + 26] & 0xff;
    }

    public final int getCurrentBonus()
    {
        return saveData[748 + getCurrentSlot() * 112 + 27] & 0xff;
    }

    public final int getStarRating(int i)
    {
        // High nibble, 0 to 15, of entry i's byte.
        return (saveData[748 + getCurrentSlot() * 112 + 32 + i] & 0xf0) >> 4;
    }

    public final int getStarMax(int i)
    {
        return saveData[748 + getCurrentSlot() * 112 + 32 + i] & 0xf;
    }

    /**
     * Selecting a slot saves at once, unlike most slot setters.
     */
    public final void selectSlot(int i)
    {
        saveData[4] = (byte)i;
        saveGame();
    }

    /**
     * Copies at most 7 bytes and zero-fills the rest of bytes 0 to 6, so a 3-byte name leaves
     * zeros in 3 to 6 as its terminator; byte 7 is left alone and nothing is saved.
     */
    public final void setCurrentName(byte abyte0[], int i)
    {
        int base = 748 + getCurrentSlot() * 112 + 0;
        int idx;
        for(idx = 0; idx < 7 && idx < i; idx++)
            saveData[base + idx] = abyte0[idx];

        while(idx < 7)
        {
            saveData[base + idx] = 0;
            idx++;
        }
    }

    public final void setCurrentBoard(int i)
    {
        saveData[748 + getCurrentSlot() * 112 + 18] = (byte)i;
    }

    public final void setCurrentLevel(int i)
    {
        saveData[748 + getCurrentSlot() * 112 + 19] = (byte)i;
    }

    public final void setCurrentTimer(int i)
    {
        saveData[748 + getCurrentSlot() * 112 + 21] = (byte)i;
        saveGame();
    }

    public final void setCurrentBonus(int i)
    {
        saveData[748 + getCurrentSlot() * 112 + 27] = (byte)i;
    }

    public final void resetDeathCount()
    {
        // Byte 8 counts deaths for the current slot; isDeathLimitReached compares it, signed, with
        // 12.
        saveData[748 + getCurrentSlot() * 112 + 8] = 0;
    }

    public final void incrementDeathCount()
    {
        saveData[748 + getCurrentSlot() * 112 + 8]++;
    }

    public final boolean isDeathLimitReached()
    {
        if(saveData[748 + getCurrentSlot() * 112 + 8] >= 12)
            return true;
        else
            return false;
    }

    public final boolean hasSlotFlag(int flag)
    {
        // Slot flags are a little-endian int in bytes 9 to 12. resetSlot sets 0x80000000 and
        // insertScore clears it; 0x40000000 records that the all-stars event has been sent.
        int idx = 748 + getCurrentSlot() * 112 + 9;
        if((readIntLe(saveData, idx) & flag) != 0)
            return true;
        else
            return false;
    }

    public final void clearSlotFlag(int flag)
    {
        int idx = 748 + getCurrentSlot() * 112 + 9;
        writeIntLe(readIntLe(saveData, idx) & ~flag, saveData, idx);
    }

    public final void setSlotFlag(int flag)
    {
        int idx = 748 + getCurrentSlot() * 112 + 9;
        writeIntLe(readIntLe(saveData, idx) | flag, saveData, idx);
        // Saves right away, unlike clearSlotFlag.
        saveGame();
    }

    public final void setUnlockFlags(int i)
    {
        // Unlock bits are a little-endian int in bytes 13 to 16, one bit per level; bits are only
        // added here, and clearUnlocks zeroes all of them.
        int idx = 748 + getCurrentSlot() * 112 + 13;
        writeIntLe(readIntLe(saveData, idx) | i, saveData, idx);
    }

    public final boolean hasUnlocks()
    {
        int idx = 748 + getCurrentSlot() * 112 + 13;
        if(readIntLe(saveData, idx) != 0)
            return true;
        else
            return false;
    }

    public final void clearUnlocks()
    {
        int idx = 748 + getCurrentSlot() * 112 + 13;
        writeIntLe(0, saveData, idx);
    }

    public final boolean isUnlocked(int i)
    {
        int idx = 748 + getCurrentSlot() * 112 + 13;
        // For i of 5 this tests bit 0x20.
        if((readIntLe(saveData, idx) & (1 << i)) != 0)
            return true;
        else
            return false;
    }

    /**
     * Indexes outside 0 to 29 are ignored. The unlock is pushed as an EventRecord built from row i
     * of unlockEvents, and the bit is stored without a save.
     */
    public final void unlockLevel(int i)
    {
        if(0 <= i && i < 30)
        {
            EventRecord eventrecord = new EventRecord(GameCallbacks.unlockEvents[i][0], GameCallbacks.unlockEvents[i][1], -1, GameCallbacks.unlockEvents[i][2]);
            setUnlockFlags(1 << i);
            pushObject(eventrecord);
        }
    }

    /**
     * Returns true only when global flag 8 is set and the level was still locked; loadSave sets
     * flag 8 when it formats a new save.
     */
    public final boolean tryUnlockLevel(int i)
    {
        if(hasFlag(8) && !isUnlocked(i))
        {
            unlockLevel(i);
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Stat byte i keeps the lowest timer value seen. The result is true when the current timer
     * ties or beats it: stat 80 with timer 12 stores 12 and returns true, and a later timer of 15
     * returns false.
     */
    public final boolean advanceStarCount(int i)
    {
        int j;
        if((j = getCurrentTimer()) < readStatByte(i))
        {
            writeStatByte(i, j);
        }
        if(j == readStatByte(i))
            return true;
        else
            return false;
    }

    /**
     * Both values are capped at 15 to fit a nibble. The entry is chosen by the current timer; its
     * low nibble is replaced each time but the high nibble only rises. Once every entry is
     * complete, flag 0x40000000 is set and saved and the event is pushed with a copy of the name,
     * so it fires once while that flag stays set.
     */
    public final void recordLevelResult(int i, int j)
    {
        int level = getCurrentTimer();
        if(i > 15)
            i = 15;

        if(j > 15)
            j = 15;

        setSlotLow(level, j);
        if(i > getStarRating(level))
        {
            setSlotHigh(level, i);
        }
        if(!hasSlotFlag(0x40000000) && allStarsEarned())
        {
            setSlotFlag(0x40000000);
            pushObject(new ScreenEvent(57360, cloneBytes(getCurrentBytes()), null));
        }
    }

    public final void resetSlot(int i)
    {
        // setSlotFlag and setCurrentTimer each save; the writes after the last of them are
        // stored later.
        setSlotFlag(0x80000000);
        setCurrentStartTimer(i);
        setCurrentTimer(i);
        writeCurrentStat(0);
        setCurrentTotal(0);
        setCurrentLevelStatus(0);
        setCurrentBonus(2);
    }

    /**
     * setCurrentTimer saves as its first step, so the later writes reach storage with the next
     * save. With timer 4 and byte 17 at 4, the timer becomes 5 and byte 17 follows to 5; the
     * byte-28 value grows by l, and the other three fields are replaced.
     */
    public final void addLevelRecord(int i, int j, int k, int l)
    {
        setCurrentTimer(getCurrentTimer() + 1);
        if(getCurrentTimer() > getCurrentScore())
        {
            setCurrentScore(getCurrentTimer());
        }
        setCurrentBonus(i);
        setCurrentLevelStatus(j);
        setCurrentTotal(k);
        writeCurrentStat(readCurrentStat() + l);
    }

    /**
     * Stores the final total and adds j, then drops flag 0x80000000 without saving. With a note
     * override running, the override is cancelled and no score entry is made; otherwise the result
     * says whether the total entered the table.
     */
    public final boolean insertScore(int i, int j)
    {
        setCurrentTotal(i);
        writeCurrentStat(readCurrentStat() + j);
        clearSlotFlag(0x80000000);
        if(noteOverrideIndex >= 0)
        {
            noteOverrideIndex = -1;
            return false;
        } else
        {
            return insertCurrentScore();
        }
    }

    /**
     * Returns false when a slot's name equals the first i bytes, capped at 7, and ends there with
     * a zero: BOB matches a slot holding BOB then 0 but not one holding BOBBY. With flag false the
     * current slot's own name is not counted. With i of 0, any empty slot counts as a match.
     */
    public final boolean isNameFree(byte abyte0[], int i, boolean flag)
    {
        if(i > 7)
            i = 7;
        for(int j = 0; j < 5; j++)
        {
            if(!flag && j == getCurrentSlot())
                continue;
            int base = 748 + j * 112 + 0;
            int idx;
            for(idx = 0; idx < i; idx++)
                if(abyte0[idx] != saveData[base + idx])
                    break;

            if(idx == i && saveData[base + idx] == 0)
                return false;
        }

        return true;
    }

    /**
     * Does nothing for null or an empty name. Takes the first slot whose name starts with 0 and
     * selects it, which saves, then writes at most 7 bytes plus a terminator, puts the slot in the
     * first -1 position of the order list and sets its board to 1; those writes are saved later.
     * With all five slots named, nothing happens.
     */
    public final void registerName(byte abyte0[], int i)
    {
        if(abyte0 == null)
            return;
        if(abyte0[0] == 0)
            return;
        if(i > 7)
            i = 7;
        for(int j = 0; j < 5; j++)
        {
            int base = 748 + j * 112 + 0;
            if(saveData[base + 0] == 0)
            {
                selectSlot(j);
                int l;
                for(l = 0; l < i; l++)
                    saveData[base + l] = abyte0[l];

                saveData[base + l] = 0;
                for(int idx = 0; idx < 5; idx++)
                    if(getSlotValue(idx) == -1)
                    {
                        writeSaveByte(idx, getCurrentSlot());
                        break;
                    }

                setCurrentBoard(1);
                return;
            }
        }
    }

    /**
     * Zeroes all 112 bytes of slot i, then removes i from the order list by shifting later
     * positions down and writing -1 at the end: [2, 0, 3, -1, -1] with i of 0 becomes [2, 3, -1,
     * -1, -1]. Nothing is saved here.
     */
    public final void deleteSlot(int i)
    {
        for(int j = 0; j < 112; j++)
            saveData[748 + i * 112 + j] = 0;

        for(int k = 0; k < 5; k++)
            if(getSlotValue(k) == i)
            {
                for(; k < 4; k++)
                    writeSaveByte(k, getSlotValue(k + 1));

                writeSaveByte(k, -1);
                return;
            }

    }

    /**
     * Counts table entries whose score is at least the current total, stopping at the first lower
     * one, so ties rank after existing entries. Scores 500, 300, 300, 100 and a total of 300 give
     * rank 3. A result of 10 means the total does not place.
     */
    public final int findScoreRank()
    {
        int i;
        for(i = 0; i < 10 && getCurrentTotal() <= getLevelScore(getCurrentBoard(), i); i++);
        return i;
    }

    /**
     * Shifts ranks i to 8 down by one entry, dropping rank 9; copying from the bottom up moves
     * each entry before the one above overwrites it. Nothing is saved here.
     */
    public final boolean insertCurrentScore()
    {
        int i;
        if((i = findScoreRank()) < 10)
        {
            int board = getCurrentBoard();
            for(int idx = 8; idx >= i; idx--)
            {
                int src = 28 + (board * 10 + idx) * 18;
                int dst = src + 18;
                for(int k = 0; k < 18; k++)
                    saveData[dst + k] = saveData[src + k];

            }

            int dst = 28 + (board * 10 + i) * 18;
            int slotBase = 748 + getCurrentSlot() * 112;
            // A slot with no name takes its entry name from pack record 13 instead.
            if(saveData[slotBase + 0 + 0] == 0)
            {
                byte abyte0[];
                if((abyte0 = readRecordBytes(13)) != null)
                {
                    System.arraycopy(abyte0, 0, saveData, dst + 0, 8);
                }
            } else
            {
                // Copies name bytes 6 down to 0; byte 7 of the entry keeps what the shift left
                // there.
                for(int k = 7; --k >= 0; saveData[dst + 0 + k] = saveData[slotBase + 0 + k]);
            }
            // The entry gets the total at +8, the byte-28 value at +12, the start timer at +16 and
            // the slot timer raised to at least 79 at +17.
            writeIntLe(readIntLe(saveData, slotBase + 22), saveData, dst + 8);
            writeIntLe(readIntLe(saveData, slotBase + 28), saveData, dst + 12);
            saveData[dst + 16] = saveData[slotBase + 20];
            saveData[dst + 17] = (byte)maxInt(saveData[slotBase + 21], 79);
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Reads record 1 into saveData; errors are swallowed, so a missing store or record leaves the
     * array as it was. Without flag 0x8000000 the image counts as unformatted and is reset: all
     * bytes zero, the order list to -1 and the 18 stat bytes to 80. setFlag then saves, so the
     * store is created on the first run.
     */
    final void loadSave()
    {
        if(saveStoreName == null)
            saveStoreName = "ric.sav";

        try
        {
            RecordStore recordstore;
            if((recordstore = RecordStore.openRecordStore(saveStoreName, false)) != null)
            {
                if(recordstore.getNumRecords() > 0)
                    recordstore.getRecord(1, saveData, 0);
                recordstore.closeRecordStore();
            }
        }
        catch(Exception exception) { }
        if(!hasFlag(0x8000000))
        {
            for(int idx = 0; idx < 1308; idx++)
                saveData[idx] = 0;

            for(int idx = 0; idx < 5; idx++)
                writeSaveByte(idx, -1);

            for(int idx = 0; idx < 18; idx++)
                writeStatByte(idx, 80);

            setFlag(8);
            setFlag(0x8000000);
        }
    }

    /**
     * Returns true at once while saveLocked is set. Otherwise the whole image is written as record
     * 1, replacing it when the store already has records and adding it otherwise; any failure
     * gives false, which updateGame checks when splashes end.
     */
    public final boolean saveGame()
    {
        boolean flag = true;
        if(saveLocked)
            return true;
        try
        {
            RecordStore recordstore = RecordStore.openRecordStore(saveStoreName, true);
            try
            {
                if(recordstore != null)
                {
                    if(recordstore.getNumRecords() > 0)
                        recordstore.setRecord(1, saveData, 0, 1308);
                    else
                        recordstore.addRecord(saveData, 0, 1308);
                }
            }
            catch(Throwable _ex)
            {
                flag = false;
                return flag;
            } finally
            {
                recordstore.closeRecordStore();
            }
        }
        catch(Exception exception)
        {
            flag = false;
        }
        return flag;
    }

    /**
     * Needs byte 17 at 80 or more and, for each entry 0 to 79, a high nibble at least as large as
     * its low nibble.
     */
    public final boolean allStarsEarned()
    {
        if(getCurrentScore() >= 80)
        {
            for(int i = 0; i < 80; i++)
                if(getStarRating(i) < getStarMax(i))
                    return false;

            return true;
        } else
        {
            return false;
        }
    }

    /**
     * i is capped at 80. Entries from the byte-17 value (at least 1) up to i - 1 get low nibble 3,
     * and byte 17 is raised to i. With flag, entries 0 to byte 17 minus 2 get high nibble 15.
     * Example: byte 17 at 5 and i of 8 set entries 5 to 7 and raise it to 8; flag then fills
     * entries 0 to 6. The result is true if byte 17 rose or any filled entry had been below its
     * max.
     */
    public final boolean fillStarsUpTo(int i, boolean flag)
    {
        boolean changed = false;
        if(i > 80)
            i = 80;
        int j;
        if((j = getCurrentScore()) < 1)
            j = 1;
        for(; j < i; j++)
            setSlotLow(j, 3);

        if(getCurrentScore() < i)
        {
            setCurrentScore(i);
            changed = true;
        }
        if(flag)
        {
            int k = getCurrentScore() - 1;
            while(--k >= 0)
            {
                if(getStarRating(k) < getStarMax(k))
                    changed = true;
                setSlotHigh(k, 15);
            }
        }
        return changed;
    }

    /**
     * Takes preloaded game objects out of both lists without sending events or disposing them, so
     * createGameObject's objects stay usable. The walk runs backwards so removeAt does not skip
     * the next item.
     */
    private final boolean removeStoppedObjects()
    {
        boolean flag = false;
        for(int j = removedObjects.count; --j >= 0;)
        {
            Widget levelobject = (Widget)removedObjects.items[j];
            if(isGameObject(levelobject))
            {
                activeObjects.remove(levelobject);
                removedObjects.removeAt(j);
                flag = true;
            }
        }

        return flag;
    }

    /**
     * Rejects ids of 0 or less, a full table and ids already present. The new object runs its
     * loader to completion on the spot; on -1 it gets event 1 and its entry is cleared, leaving
     * the count unchanged.
     */
    public final boolean createGameObject(int i)
    {
        if(i <= 0)
            return false;
        if(gameObjectCount >= 32)
            return false;
        if(findGameObject(i) != null)
            return false;
        gameObjects[gameObjectCount] = new ScreenEvent(i, null);
        // Clears bit 0x40000, as createScreen does for screen 6.
        gameObjects[gameObjectCount].flags &= ~0x40000;
        int j = 0;
        // Step the object's loading until it reports completion (100) or failure (-1)
        while(j != 100)
            if((j = gameObjects[gameObjectCount].runLoader(j)) == -1)
            {
                gameObjects[gameObjectCount].handleEvent(gameObjects[gameObjectCount], 1, null, 0);
                gameObjects[gameObjectCount] = null;
                return false;
            }

        gameObjectCount++;
        return true;
    }

    /**
     * Linear search by levelId; null when absent.
     */
    public final Widget findGameObject(int i)
    {
        for(int j = 0; j < gameObjectCount; j++)
            if(gameObjects[j].levelId == i)
                return gameObjects[j];

        return null;
    }

    public final boolean isGameObject(Widget levelobject)
    {
        if(levelobject != null)
            for(int i = 0; i < gameObjectCount; i++)
                if(gameObjects[i] == levelobject)
                    return true;

        return false;
    }

    /**
     * Loaded on first use by resolveSprite.
     */
    public final void ensureDefaultSprite()
    {
        if(defaultDebugSprite == null)
        {
            defaultDebugSprite = new Sprite(19632131, 123035);
            defaultDebugSprite.load(0);
        }
    }

    /**
     * Matching uses only the low 12 bits of both ids; any other kind gets defaultSprite.
     */
    public final Sprite spriteForKind(int i)
    {
        if(selectedSprite != null && (selectedSprite.resourceId & 0xfff) == (i & 0xfff))
            return selectedSprite;
        else
            return defaultSprite;
    }

    /**
     * Swaps in the shared sprite when the resource ids match exactly; otherwise the argument is
     * returned unchanged.
     */
    public final Sprite resolveSprite(Sprite sprite)
    {
        ensureDefaultSprite();
        if(defaultDebugSprite != null && defaultDebugSprite.resourceId == sprite.resourceId)
            return defaultDebugSprite;
        else
            return sprite;
    }

    /**
     * The index is taken modulo the table length; i must not be negative, since Java's remainder
     * keeps the sign of i.
     */
    public static int paletteColorA(int i)
    {
        return GameCallbacks.paletteA[i % 4];
    }

    public static int paletteColorB(int i)
    {
        return GameCallbacks.paletteB[i % 8];
    }

    public static int paletteColorC(int i)
    {
        return GameCallbacks.paletteC[i % 80];
    }

    public final int nextTrackNote(int i)
    {
        // While noteOverrideIndex is 0 or more, the override table wins. A negative entry wraps
        // noteOverrideIndex to 0, and if entry 0 is also negative the override ends and
        // trackNotes is used.
        if(noteOverrideIndex >= 0)
        {
            // Only the wrap is handled here; the index is not advanced, and i is not used while
            // the override lasts.
            if(GameCallbacks.noteOverrides[noteOverrideIndex] < 0)
                noteOverrideIndex = 0;
            if(GameCallbacks.noteOverrides[noteOverrideIndex] >= 0)
                return GameCallbacks.noteOverrides[noteOverrideIndex];
            noteOverrideIndex = -1;
        }
        return GameCallbacks.trackNotes[i % 80];
    }

    public static int paletteColorD(int i)
    {
        return GameCallbacks.paletteD[i % 4];
    }

    /**
     * Rows end at the first one with a negative key in column 0. The row whose key equals j gives
     * column i % 4 + 1; no match gives -1.
     */
    public static int lookupTable(int i, int j)
    {
        for(int k = 0; GameCallbacks.lookupRows[k][0] >= 0; k++)
            if(j == GameCallbacks.lookupRows[k][0])
                return GameCallbacks.lookupRows[k][i % 4 + 1];

        return -1;
    }

    public static int paletteColorE(int i)
    {
        return GameCallbacks.paletteE[i % 4];
    }

    public final void startMusic()
    {
        // Does nothing while music is off (flag 1). If the sound manager refuses the clip, the old
        // player is closed with errors ignored, and a fresh clip is tried once.
        if(!hasFlag(1))
            return;
        if(musicClip == null)
        {
            musicClip = new SoundClip();
            musicClip.load(20666);
        }
        if(!soundManager.resume(musicClip))
        {
            try
            {
                musicClip.player.close();
            }
            catch(Exception exception) { }
            musicClip = new SoundClip();
            musicClip.load(20666);
            soundManager.resume(musicClip);
        }
    }

    public final void stopMusic()
    {
        soundManager.release();
    }

    /**
     * Marks track i as selected and prefetches its clip; -1 or an empty slot clears the selection.
     * Nothing changes while flag 1 is off.
     */
    public final void selectTrack(int i)
    {
        if(!hasFlag(1))
            return;
        if(i == -1 || slots[i] == null)
        {
            currentTrack = -1;
        } else
        {
            currentTrack = i;
            soundManager.prefetch(slots[i]);
        }
    }

    /**
     * Plays only when no track is selected or i is the selected track.
     */
    public final void playTrackIfIdle(int i)
    {
        if(!hasFlag(1))
            return;
        if(currentTrack == -1 || i == currentTrack)
            playTrack(i);
    }

    public final SoundClip getSlot(int i)
    {
        return slots[i];
    }

    public final void playTrack(int i)
    {
        if(!hasFlag(1) || slots[i] == null || soundManager == null)
            return;
        SoundClip soundclip;
        // A clip already playing with equal or higher priority is not interrupted
        if((soundclip = soundManager.getCurrent()) == null || soundclip.priority < slots[i].priority)
        {
            soundManager.stop();
            soundManager.play(slots[i]);
        }
    }

    public final void stopTrack()
    {
        soundManager.stop();
    }

    public final void requestTrack(int i)
    {
        playTrackIfIdle(i);
    }

    /**
     * Stops sound, writes the save image and drops preloaded objects from the lists; destroyApp
     * calls it with errors ignored.
     */
    protected final void shutdownServices()
    {
        stopTrack();
        stopMusic();
        saveGame();
        removeStoppedObjects();
    }

    /**
     * Sends event 6 to the loading object and to the top of activeObjects, stops sound and clears
     * flag 1 so the music and track calls do nothing until it is set again; the flag change is
     * stored by the next saveGame.
     */
    protected final void pauseGame()
    {
        if(idle)
            return;
        if(currentObject != null)
            currentObject.handleEvent(currentObject, 6, null, 0);
        Widget levelobject = null;
        if(activeObjects != null && activeObjects.count != 0)
            levelobject = (Widget)activeObjects.items[activeObjects.count - 1];
        if(levelobject != null)
            levelobject.handleEvent(levelobject, 6, null, 0);
        stopTrack();
        stopMusic();
        clearFlag(1);
    }

    /**
     * Platform pause hook.
     */
    protected final void pauseApp()
    {
        pauseGame();
    }

    /**
     * Runs on the game thread from the first updateGame. Each stage is followed by refreshScreen
     * so the bar advances: pack, sprites, loading animation, keys and properties, sound manager,
     * save, then preloaded levels. loadPack comes first of these because readRecordBytes reads
     * packBytes.
     */
    protected final void initGame()
    {
        // A negative image id in row 0 means there are no splashes; otherwise the first one shows
        // for 2000 ms.
        if(GameCallbacks.splashScreens[0][0] >= 0)
        {
            splashIndex = 0;
            splashTimer = 2000;
            splashImage = loadImage(GameCallbacks.splashScreens[splashIndex][0], 0);
            splashColor = GameCallbacks.splashScreens[splashIndex][1];
        }
        refreshScreen();
        packResource = 30871841;
        loadPack();
        progressValue = 0;
        refreshScreen();
        if(defaultSprite == null)
        {
            defaultSprite = new Sprite(19632131, -1);
            defaultSprite.load(0);
        }
        progressValue = 10;
        refreshScreen();
        if(selectedSprite == null)
        {
            selectedSprite = new Sprite(15036420, -1);
            selectedSprite.load(0);
        }
        progressValue = 20;
        refreshScreen();
        if(loadingAnimation == null)
        {
            loadingAnimation = new AnimatedSprite();
            loadingAnimation.setAnimation(83);
            loadingAnimation.prepare();
            // Centres the animation: (view width minus sprite width) >> 1, since minus binds
            // tighter than the shift.
            loadingAnimation.setPosition(getViewWidthFixed() - loadingAnimation.width >> 1, getViewHeightFixed() - loadingAnimation.height >> 1, 0);
        }
        progressValue = 25;
        refreshScreen();
        // Index j of keyMasks is the bit handleKeys tests for logical key j; indexes 10, 11 and 12
        // map to 0x20000, 0x80000 and 0x40000.
        keyMasks = new int[20];
        keyMasks[0] = 1;
        keyMasks[1] = 2;
        keyMasks[2] = 4;
        keyMasks[3] = 8;
        keyMasks[4] = 16;
        keyMasks[5] = 32;
        keyMasks[6] = 64;
        keyMasks[7] = 128;
        keyMasks[8] = 256;
        keyMasks[9] = 512;
        keyMasks[10] = 0x20000;
        keyMasks[11] = 0x80000;
        keyMasks[12] = 0x40000;
        keyMasks[13] = 2048;
        keyMasks[14] = 1024;
        keyMasks[15] = 4096;
        keyMasks[16] = 8192;
        keyMasks[17] = 16384;
        keyMasks[18] = 32768;
        keyMasks[19] = 65536;
        gcPending = false;
        // Values come from the application descriptor or manifest; absent ones are null.
        appVersion = getAppProperty("MIDlet-Version");
        appVendor = getAppProperty("MIDlet-Vendor");
        appName = getAppProperty("MIDlet-Name");
        softKeySwap = false;
        String s;
        // Only Y or y after trimming turns on the swap.
        if((s = getAppProperty("SOFTKEYSWAP")) != null)
        {
            s = s.trim();
            if(s.equals("Y") || s.equals("y"))
                softKeySwap = true;
        }
        soundManager = new SoundManager();
        progressValue = 30;
        refreshScreen();

        // The index is the digit; each array lists that key's letters followed by the digit. Entry
        // 10 stays null.
        keyLabels[0] = new byte[] {'0'};
        keyLabels[1] = new byte[] {'1'};
        keyLabels[2] = new byte[] {'a', 'b', 'c', '2'};
        keyLabels[3] = new byte[] {'d', 'e', 'f', '3'};
        keyLabels[4] = new byte[] {'g', 'h', 'i', '4'};
        keyLabels[5] = new byte[] {'j', 'k', 'l', '5'};
        keyLabels[6] = new byte[] {'m', 'n', 'o', '6'};
        keyLabels[7] = new byte[] {'p', 'q', 'r', 's', '7'};
        keyLabels[8] = new byte[] {'t', 'u', 'v', '8'};
        keyLabels[9] = new byte[] {'w', 'x', 'y', 'z', '9'};
        loadSave();
        progressValue = 35;
        refreshScreen();
        for(int i = 0; i < 32; i++)
        {
            // Progress runs from 40 to 97 over the 32 entries, reaching 69 at entry 16. Entries
            // with id 0 are skipped.
            progressValue = 40 + 59 * i / 32;
            refreshScreen();
            if(levelIds[i] != 0)
                levelData[i] = loadResource(levelIds[i]);
        }

        progressValue = 100;
        refreshScreen();
    }

    /**
     * Loads track 0 only, when its resource id is positive.
     */
    public final void loadFirstSlot()
    {
        if(GameCallbacks.soundSlots[0][0] > 0)
        {
            slots[0] = new SoundClip();
            slots[0].load(GameCallbacks.soundSlots[0][0]);
            slots[0].priority = GameCallbacks.soundSlots[0][1];
        }
    }

    /**
     * Loads each track still empty that has a positive resource id, so it can follow loadFirstSlot
     * without loading slot 0 twice.
     */
    public final void loadAllSlots()
    {
        for(int i = 0; i < 11; i++)
            if(slots[i] == null && GameCallbacks.soundSlots[i][0] > 0)
            {
                slots[i] = new SoundClip();
                slots[i].load(GameCallbacks.soundSlots[i][0]);
                slots[i].priority = GameCallbacks.soundSlots[i][1];
            }

    }

    /**
     * Advances one frame. While splashes show it only counts down the splash; otherwise it
     * disposes removed objects, runs a queued screen build, steps the loading object or starts the
     * next queued one, or updates the shown objects. running is cleared when nothing is left,
     * which ends run.
     */
    public final void updateGame(int deltaMs)
    {
        // The splash branch waits for initialized, so the very first call falls through to
        // initGame below.
        if(splashTimer > 0 && initialized)
        {
            progressValue = -1;
            // Button 0x20000 ends the splash phase: the remaining splashes pass one a frame, so
            // the second still measures the border, and the save check and screen request below
            // run as usual.
            if((buttonState & 0x20000) != 0)
            {
                splashTimer = 0;
            }
            if((buttonState & 0x1000) != 0)
            {
                buttonState = 0;
                splashTimer = 0;
            }
            // deltaMs is not capped yet here, so a long frame ends the splash at once; a 16 ms
            // frame takes 2000 down to 1984.
            splashTimer -= deltaMs;
            if(splashTimer <= 0)
            {
                if(splashImage != null)
                {
                    releaseImage(splashImage);
                    splashImage = null;
                }
                // The table ends with a row whose image id is negative; the index moves on before
                // the check.
                if(GameCallbacks.splashScreens[++splashIndex][0] >= 0)
                {
                    splashTimer = 2000;
                    splashImage = loadImage(GameCallbacks.splashScreens[splashIndex][0], 0);
                    splashColor = GameCallbacks.splashScreens[splashIndex][1];
                    // The second splash image defines the border around the play area
                    if(offsetX == -9999 && splashIndex == 1)
                    {
                        int imgw = splashImage.getWidth();
                        int imgh = splashImage.getHeight();
                        // Example: a 240 × 320 screen and a 176 × 208 image give offsetX 32,
                        // offsetRight 32, offsetY 112 and offsetBottom 0; the whole vertical
                        // margin goes to the top.
                        offsetX = screenWidth - imgw >> 1;
                        offsetRight = screenWidth - imgw - offsetX;
                        offsetY = screenHeight - imgh;
                        offsetBottom = screenHeight - imgh - offsetY;
                        // initGame placed the loading animation before the view was known.
                        loadingAnimation.setPosition(getViewWidthFixed() - loadingAnimation.width >> 1, getViewHeightFixed() - loadingAnimation.height >> 1, 0);
                        // Returning here skips the save check until the splash just started runs
                        // out.
                        return;
                    }
                } else
                {
                    splashTimer = 0;
                    // A failed save shows an event screen instead of queuing screen 7.
                    if(!saveGame())
                    {
                        pushObject(new ScreenEvent(240, 241));
                        return;
                    }
                    // Screen 7 in createScreen builds Screen 16 with a delay of 10000.
                    pendingLevelCmd = 7;
                }
            }
            return;
        }
        // Preloaded objects are taken out first so the disposal loop below does not dispose them.
        boolean anyStopped = removeStoppedObjects();
        // Caps the step at 500 ms, so a long stall advances objects by at most that much.
        if(deltaMs > 500)
            deltaMs = 500;
        if(!initialized)
        {
            initGame();
            initialized = true;
            return;
        }
        if(removedObjects.count != 0 || anyStopped)
        {
            // Each removed object leaves activeObjects, gets event 1 with argument 1 if it was
            // still loading and 0 otherwise, then is disposed; the loop runs until the removal
            // list is empty.
            while(removedObjects.count != 0)
            {
                Widget levelobject;
                if((levelobject = (Widget)removedObjects.items[0]) != null)
                {
                    boolean wasLoading = false;
                    removedObjects.removeAt(0);
                    activeObjects.remove(levelobject);
                    if(levelobject == currentObject)
                    {
                        currentObject = null;
                        levelStep = 0;
                        wasLoading = true;
                    }
                    levelobject.handleEvent(levelobject, 1, null, wasLoading ? 1 : 0);
                    levelobject.dispose();
                    System.gc();
                }
            }
            // When the stack is empty but more is coming, the screen is cleared to black;
            // otherwise the next paint is skipped.
            if(activeObjects.count == 0 && (pendingObjects.count != 0 || pendingLevelCmd != 0))
            {
                if(screenGraphics != null)
                {
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
                }
            } else
            {
                skipNextPaint = true;
            }
            // Sends event 304 to the shown objects from the top down, continuing below each one
            // with flag 0x4000 set and stopping after the first without it.
            if(activeObjects.count != 0)
            {
                int k = levelDepth - 1;
                Sprite sprite;
                do
                {
                    Widget levelobject1 = (Widget)activeObjects.items[k--];
                    levelobject1.handleEvent(sprite = levelobject1, 304, null, 0);
                } while((sprite.flags & 0x4000) != 0 && k >= 0);
            }
        }
        if(pendingLevelCmd != 0)
        {
            // Collect garbage one frame before building the next screen
            if(!gcPending)
            {
                System.gc();
                gcPending = true;
            } else
            {
                gcPending = false;
                createScreen(9, pendingLevelCmd);
                pendingLevelCmd = 0;
            }
        }
        if(currentObject != null)
        {
            // An object already queued for removal is not stepped.
            if(!removedObjects.contains(currentObject))
            {
                levelStep = currentObject.runLoader(levelStep);
                // At 100 the object joins the top of the stack, gets event 0 and input is cleared;
                // every object in activeObjects then gets event 303, top first. At -1 the object
                // is dropped without being disposed.
                if(currentObject != null && levelStep == 100)
                {
                    activeObjects.add(currentObject);
                    levelDepth++;
                    currentObject.handleEvent(currentObject, 0, null, 0);
                    currentObject = null;
                    levelStep = 0;
                    buttonState = 0;
                    keyFlags = 0;
                    keyState = 0;
                    System.gc();
                    skipNextPaint = true;
                    int j = activeObjects.count - 1;
                    do
                    {
                        Widget levelobject;
                        (levelobject = (Widget)activeObjects.items[j--]).handleEvent(levelobject, 303, null, 0);
                    } while(j >= 0);
                } else
                if(levelStep == -1)
                    currentObject = null;
            }
        } else
        if(pendingObjects.count != 0)
        {
            // Takes the oldest queued object. If it has flag 0x4000 and screens are shown, those
            // get event 303 from the top down through the ones with flag 0x4000.
            currentObject = (Widget)pendingObjects.items[0];
            pendingObjects.remove(currentObject);
            levelStep = 0;
            if(activeObjects.count != 0 && (currentObject.flags & 0x4000) != 0)
            {
                int k = levelDepth - 1;
                Sprite sprite;
                do
                {
                    Widget levelobject1 = (Widget)activeObjects.items[k--];
                    levelobject1.handleEvent(sprite = levelobject1, 303, null, 0);
                } while((sprite.flags & 0x4000) != 0 && k >= 0);
            }
        } else
        if(activeObjects.count != 0)
        {
            // Only when nothing loads or waits are the shown objects updated, top down through
            // those with flag 0x4000.
            skipNextPaint = false;
            int k = levelDepth - 1;
            Sprite sprite;
            do
            {
                Widget levelobject1 = (Widget)activeObjects.items[k--];
                sprite = levelobject1;
                levelobject1.update(deltaMs);
            } while((sprite.flags & 0x4000) != 0 && k >= 0);
        }
        // running false ends the loop in run, which then saves and destroys the app.
        if(activeObjects.count == 0 && removedObjects.count == 0 && currentObject == null && pendingLevelCmd == 0)
            running = false;
        if(getSoundManager() != null)
            getSoundManager().tickVibration(deltaMs);
    }

    /**
     * Paints one frame. During splashes it draws the splash image and the bar; otherwise it draws
     * the stack inside the view, fills the four border bands and draws the soft-key labels of the
     * last painted widget. The frame rate is drawn on top when debug flag 0 is on.
     */
    public final void drawScreen(Graphics graphics)
    {
        if(splashTimer > 0)
        {
            if(splashImage != null)
            {
                int sw = screenWidth;
                int sh = screenHeight;
                int imgw = splashImage.getWidth();
                int imgh;
                // The background is filled only when the image does not cover the screen.
                if((imgh = splashImage.getHeight()) < sh || imgw < sw)
                {
                    graphics.setColor(splashColor);
                    graphics.fillRect(0, 0, sw, sh);
                }
                int dx;
                int dy;
                // Before the border is measured the image is centred on the screen; afterwards it
                // is centred in the view and shifted by the border.
                if(offsetX == -9999)
                {
                    dx = sw - imgw >> 1;
                    dy = sh - imgh >> 1;
                } else
                {
                    dx = (getViewWidth() - imgw >> 1) + offsetX;
                    dy = (getViewHeight() - imgh >> 1) + offsetY;
                }
                graphics.drawImage(splashImage, dx, dy, Graphics.TOP | Graphics.LEFT);
            }
            if(progressValue != -1)
            {
                // The translate cancels the offsets that drawProgressBar subtracts, so the bar
                // stays at the foot of the physical screen.
                graphics.translate(offsetX, offsetY);
                drawProgressBar(graphics, progressValue, 0x4040ff, 75);
                graphics.translate(-offsetX, -offsetY);
            }
        } else
        {
            // Levels draw in view coordinates, so the origin moves to the view corner and back.
            graphics.translate(offsetX, offsetY);
            drawLevels(graphics);
            graphics.translate(-offsetX, -offsetY);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            // Widgets with levelId 0x5010 or 0x4010 leave the previous border colour in place.
            if(paintedWidget != null && paintedWidget.levelId != 0x5010 && paintedWidget.levelId != 0x4010)
                borderColor = paintedWidget.backgroundColor;
            graphics.setColor(borderColor);
            // The bottom and top bands span the screen width; the left and right bands fill the
            // height between them.
            if(offsetBottom != 0)
                graphics.fillRect(0, screenHeight - offsetBottom, screenWidth, offsetBottom);
            if(offsetY != 0)
                graphics.fillRect(0, 0, screenWidth, offsetY);
            if(offsetX != 0)
                graphics.fillRect(0, offsetY, offsetX, screenHeight - offsetY - offsetBottom);
            if(offsetRight != 0)
                graphics.fillRect(screenWidth - offsetRight, offsetY, offsetRight, screenHeight - offsetY - offsetBottom);
            if(paintedWidget != null && currentObject == null && soundEnabled)
            {
                // Soft key labels are drawn shifted into the border area, mirrored when the keys are swapped
                Sprite levelsprite;
                if((levelsprite = paintedWidget.getLeftSoftKey()) != null)
                {
                    int mirrorW = 0;
                    if(levelsprite.parent != null)
                        mirrorW = levelsprite.parent.posX;
                    int px = levelsprite.posX;
                    int py = levelsprite.posY;
                    // Positions are 12-bit fixed point. Unswapped, the label moves right by the
                    // total horizontal border and down by the total vertical border: side borders
                    // of 32 and 32 add 64 << 12. The sprite is moved back after painting.
                    int dx = px + (offsetX + offsetRight << 12);
                    int dy = py + (offsetY + offsetBottom << 12);
                    if(softKeySwap)
                        dx = (screenWidth << 12) - mirrorW - mirrorW - px - levelsprite.width - (offsetX << 12);
                    levelsprite.setPosition(dx, dy, levelsprite.posZ);
                    levelsprite.paint(graphics);
                    levelsprite.setPosition(px, py, levelsprite.posZ);
                }
                if((levelsprite = paintedWidget.getRightSoftKey()) != null)
                {
                    int mirrorW = 0;
                    if(levelsprite.parent != null)
                        mirrorW = levelsprite.parent.posX;
                    int px = levelsprite.posX;
                    int py = levelsprite.posY;
                    int dx = px;
                    int dy = py + (offsetY + offsetBottom << 12);
                    if(softKeySwap)
                        dx = (screenWidth << 12) - mirrorW - mirrorW - px + levelsprite.width + (offsetX + offsetRight << 12);
                    levelsprite.setPosition(dx, dy, levelsprite.posZ);
                    levelsprite.paint(graphics);
                    levelsprite.setPosition(px, py, levelsprite.posZ);
                }
            }
        }
        if(debugFlags[0])
        {
            // Shows the frame count of the last full second in yellow at mid-height.
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0xff, 0xff, 0);
            graphics.drawString(Integer.toString(fpsValue), 10, screenHeight >> 1, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Paints the shown objects bottom to top, each clipped to its own area, then the loading
     * object with its progress over them.
     */
    public final void drawLevels(Graphics graphics)
    {
        if(skipNextPaint)
        {
            skipNextPaint = false;
            return;
        }
        if(activeObjects.count != 0)
        {
            int i = levelDepth;
            int j = i - 1;
            int k = getViewWidthFixed();
            int l = getViewHeightFixed();
            if(j < 0)
                return;
            // Scans down from the top for the highest object that covers the whole view and has
            // flag 0x4000 clear, so nothing under it is painted; index 0 is used if none does.
            // While an object loads, no scan happens and only the top one is painted.
            if(!resetClip)
            {
                // Start drawing from the topmost opaque object that covers the whole view
                if(currentObject == null)
                    while(j > 0 && j <= activeObjects.count)
                    {
                        paintedWidget = (Widget)activeObjects.items[j];
                        if(paintedWidget.areaWidth >= k && paintedWidget.areaHeight >= l && (paintedWidget.flags & 0x4000) == 0)
                            break;
                        j--;
                    }
            } else
            {
                // After a push every shown object is painted once.
                j = 0;
                resetClip = false;
            }
            do
            {
                if(j + 1 > activeObjects.count)
                    break;
                paintedWidget = (Widget)activeObjects.items[j++];
                // Areas are 12-bit fixed point, so >> 12 gives pixels.
                graphics.setClip(paintedWidget.origin[0] >> 12, paintedWidget.origin[1] >> 12, paintedWidget.areaWidth >> 12, paintedWidget.areaHeight >> 12);
                paintedWidget.paint(graphics);
            } while(j < i);
        }
        graphics.setClip(0, 0, getViewWidth(), getViewHeight());
        if(currentObject != null)
            currentObject.paint(graphics, levelStep);
        // paintedWidget ends as the last object painted; drawScreen uses it for the border colour
        // and the soft keys.
        if(currentObject != null)
            paintedWidget = currentObject;
        // With an empty stack and a loader just started, the first such frame after the splashes
        // is left blank and clears splashIndex; later ones show the loading animation.
        if(activeObjects.count == 0 && currentObject != null && levelStep == 0)
        {
            if(splashIndex >= 0)
            {
                splashIndex = -1;
                return;
            }
            loadingAnimation.paint(graphics);
        }
    }

    /**
     * Builds and pushes the screen for command j when i is 9; any other i, and any j outside 1 to
     * 7, pushes nothing.
     */
    public final void createScreen(int i, int j)
    {
        switch(i)
        {
        case 9:
            Widget levelobject = null;
            switch(j)
            {
            case 1:
                // Screen 1 saves and stops the music around building its LoadingScreen.
                saveGame();
                levelobject = new LoadingScreen();
                stopMusic();
                break;
            case 2:
                soundEnabled = true;
                levelobject = new Screen(4112);
                startMusic();
                ((Screen)levelobject).loadFlags = loadFlags;
                break;
            case 3:
                levelobject = new Command(28688);
                break;
            case 4:
                levelobject = new HelpScreen();
                break;
            case 5:
                saveGame();
                soundEnabled = true;
                levelobject = new SettingsMenu(true);
                break;
            case 6:
                levelobject = new Screen(4112);
                startMusic();
                // Screen 6 clears bit 0x40000 on the new Screen; restartLevel queues this command.
                levelobject.flags &= ~0x40000;
                ((Screen)levelobject).loadFlags = loadFlags;
                break;
            case 7:
                Screen title;
                (title = (Screen)(levelobject = new Screen(16))).loadFlags = loadFlags;
                // The delay of Screen 16 is set to 10000.
                title.delay = 10000;
                break;
            }
            if(levelobject != null)
                pushObject(levelobject);
            break;
        }
    }

    /**
     * Marks destroyed first so run's exit path does not call destroyApp again. Clearing running
     * stops the loop after its current pass; the shutdown steps run with exceptions ignored so a
     * failure there does not stop the rest.
     */
    protected final void destroyApp(boolean flag)
        throws MIDletStateChangeException
    {
        destroyed = true;
        if(running)
        {
            running = false;
            Thread.yield();
        }
        try
        {
            createScreen(1, 0);
        }
        catch(Exception _ex) { }
        try
        {
            shutdownServices();
        }
        catch(Exception _ex) { }
        if(soundManager != null)
        {
            soundManager.stop();
            soundManager = null;
        }
        Display.getDisplay(this).setCurrent(null);
        instance = null;
    }

    /**
     * Proceeds only while idle is set and the app is not destroyed. The first call shows the
     * canvas and starts the game thread; each call that passes the checks clears input and sends
     * event 7 to the top object.
     */
    protected final void startApp()
        throws MIDletStateChangeException
    {
        if(!idle)
            return;
        idle = true;
        if(destroyed)
            return;
        if(gameThread == null)
        {
            if(canvas != null)
            {
                Display.getDisplay(this).setCurrent(canvas);
                // The canvas graphics is kept for all later drawing; flushGraphics puts it on
                // screen.
                screenGraphics = canvas.getGraphics();
                canvas.initialize();
            }
            if(instance == null)
                instance = this;
            running = true;
            gameThread = new Thread(this);
            gameThread.start();
            keyFlags = 0;
        }
        buttonState = 0;
        keyFlags = 0;
        keyState = 0;
        Widget levelobject = null;
        if(activeObjects != null && activeObjects.count != 0)
            levelobject = (Widget)activeObjects.items[activeObjects.count - 1];
        if(levelobject != null)
            levelobject.handleEvent(levelobject, 7, null, 0);
    }

    /**
     * Game loop on its own thread; it ends when running is cleared by updateGame or destroyApp.
     */
    public final void run()
    {
        drawScreen(screenGraphics);
        canvas.flushGraphics();
        if(lastTickTime == 0L)
            lastTickTime = System.currentTimeMillis();
        int j = 0;
        while(running) 
        try {
            j = 0;
            // Each pass sleeps 10 ms; with no object loading, a frame shorter than 100 ms sleeps
            // the rest, so 30 ms since the last tick sleeps 70 more and updateGame gets about 100.
            Thread.sleep(10L);
            long l = System.currentTimeMillis();
            frameDelta = (int)(l - lastTickTime);
            // Limit to about ten frames per second unless an object is loading
            if(frameDelta < 100 && currentObject == null)
            {
                Thread.sleep(100 - frameDelta);
                l = System.currentTimeMillis();
                frameDelta = (int)(l - lastTickTime);
            }
            lastTickTime = l;
            // j marks the stage reached; an exception in any stage only ends that pass, and the
            // loop continues.
            j = 1;
            processDebugKey();
            updateGame(frameDelta);
            j = 2;
            drawScreen(screenGraphics);
            j = 3;
            canvas.flushGraphics();
            j = 4;
            fpsFrames++;
            if(System.currentTimeMillis() - fpsWindowStart >= 1000L)
            {
                fpsValue = fpsFrames;
                fpsFrames = 0;
                fpsWindowStart = System.currentTimeMillis();
            }
            // A hidden canvas pauses the game.
            if(!canvas.isShown())
                pauseGame();
        } catch(Exception _ex)
        {
            (new StringBuffer()).append("app exception at ").append(j).toString();
        }
        // After the loop the save is written, and unless destroyApp already ran, the app destroys
        // itself and tells the platform.
        saveGame();
        if(!destroyed)
            try
            {
                destroyApp(true);
                notifyDestroyed();
                return;
            }
            catch(Exception exception)
            {
                (new StringBuffer()).append("##### RICApp.run: exception caught calling destroyApp or notifyDestroyed: ").append(exception.getClass().getName()).toString();
                return;
            }
    }

    /**
     * Each known code toggles one debug flag and clears pendingKey; other values are left in
     * place.
     */
    public final void processDebugKey()
    {
        switch(pendingKey)
        {
        case 2005:
            debugFlags[0] = !debugFlags[0];
            break;
        case 4636:
            debugFlags[2] = !debugFlags[2];
            break;
        case 5433:
            debugFlags[1] = !debugFlags[1];
            break;
        case 6398:
            debugFlags[3] = !debugFlags[3];
            break;
        case 6736:
            debugFlags[4] = !debugFlags[4];
            break;
        case 7464:
            debugFlags[5] = !debugFlags[5];
            break;
        default:
            return;
        }
        pendingKey = 0;
    }

    public final void loadPack()
    {
        packBytes = loadResource(packResource);
    }

    /**
     * Example: a 240-pixel wide screen at 75 percent gives a bar 180 wide at x 30; the inner fill
     * area is 178 by 4, so 50 percent fills 89 pixels. The offsets are subtracted because the
     * caller has translated by them.
     */
    public final void drawProgressBar(Graphics g, int percent, int barColor, int widthPercent)
    {
        int bw = screenWidth * widthPercent / 100;
        int bh = 6;
        int x = screenWidth - bw >> 1;
        int y = screenHeight - bh - 4;
        x -= offsetX;
        y -= offsetY;
        g.setColor(0xffffff);
        g.drawRect(x - 2, y - 2, bw + 2, bh + 2);
        g.setColor(0x4b4b4b);
        g.drawLine(x - 1, y - 1, (x + bw) - 1, y - 1);
        g.drawLine(x - 1, y - 1, x - 1, (y + bh) - 1);
        g.setColor(0);
        g.drawLine(x - 1, y + bh + 1, x + bw + 1, y + bh + 1);
        g.drawLine(x + bw + 1, y - 1, x + bw + 1, y + bh + 1);
        g.setColor(0x555555);
        g.fillRect(x, y, bw, bh);
        x++;
        y++;
        bw -= 2;
        bh -= 2;
        int fill = bw * percent / 100;
        g.setColor(barColor);
        g.fillRect(x, y, fill, bh);
    }

    public static final RICApp getInstance()
    {
        return instance;
    }

    /**
     * Set to have the level built again when its music loop next ends; SoundManager clears it and
     * calls restartLevel.
     */
    public boolean restartPending;

    public final void restartLevel()
    {
        // The level on top ends, and screen 6 builds it again, loaded at once.
        popObject();
        pendingLevelCmd = 6;
    }

    public final void unloadLevels()
    {
        // Frees the levels preloaded by initGame; a screen loaded later reads its data again.
        for(int i = 0; i < 32; i++)
        {
            levelData[i] = null;
            levelIds[i] = 0;
        }
    }

    public final Graphics getScreenGraphics()
    {
        return screenGraphics;
    }

    public final int getViewWidth()
    {
        // Screen width less both side borders: 240 - 32 - 32 = 176.
        return screenWidth - offsetX - offsetRight;
    }

    public final int getViewHeight()
    {
        return screenHeight - offsetY - offsetBottom;
    }

    public final int getViewWidthFixed()
    {
        // 12-bit fixed point: 176 becomes 720896.
        return getViewWidth() << 12;
    }

    public final int getViewHeightFixed()
    {
        return getViewHeight() << 12;
    }

    public final int nextRandom()
    {
        // Full int range, negative values included.
        return random.nextInt();
    }

    // Low 12 bits name the resource file, the upper bits its size; when the file is
    // listed in the resource table, the upper bits select an entry inside the pack.
    public static byte[] loadResource(int i)
    {
        byte abyte0[] = null;
        byte abyte1[] = null;
        // j is the id used to open the file and k its byte size; l, the entry inside a pack, stays
        // -1 for a whole file.
        int j = i;
        int k = (i & 0xfffff000) >> 12;
        int l = -1;
        int i1 = GameCallbacks.resourceTable.length;
        // The table is searched from the end; a matching entry supplies the file size, and the
        // requested upper bits become the entry index unless they equal the size bits.
        while(--i1 >= 0) 
        if((i & 0xfff) == (GameCallbacks.resourceTable[i1] & 0xfff))
        {
            j = GameCallbacks.resourceTable[i1];
            l = (i & 0xfffff000) >> 12;
            k = (GameCallbacks.resourceTable[i1] & 0xfffff000) >> 12;
            if(l == k)
                l = -1;
            break;
        }
        try
        {
            // Files are named by the decimal value of the low 12 bits, at the root of the class
            // path.
            String s1 = (new StringBuffer()).append("/").append(String.valueOf(j & 0xfff)).toString();
            InputStream inputstream = instance.getClass().getResourceAsStream(s1);
            try
            {
                // For a missing file the stream is null and the result comes back null.
                if(inputstream != null)
                {
                    abyte0 = new byte[k];
                    inputstream.read(abyte0);
                }
            }
            finally
            {
                inputstream.close();
            }
        }
        catch(Exception _ex)
        {
            (new StringBuffer()).append("Exception creating/reading inputstream for ").append(j).toString();
            abyte0 = null;
        }
        if(abyte0 != null)
        {
            if(l < 0)
            {
                abyte1 = abyte0;
            } else
            {
                // Entry l spans from the big-endian offset at 2 + 2l to the one after it: l of 3
                // reads bytes 8 and 9 for the start and 10 and 11 for the end.
                int k1 = (l << 1) + 2;
                int start = (abyte0[k1++] & 0xff) << 8 | abyte0[k1++] & 0xff;
                int j1 = (abyte0[k1++] & 0xff) << 8 | abyte0[k1] & 0xff;
                abyte1 = new byte[j1 - start];
                System.arraycopy(abyte0, start, abyte1, 0, j1 - start);
            }
        }
        System.gc();
        return abyte1;
    }

    public final Widget getCurrentObjectAt()
    {
        // Top shown object, or null with nothing shown.
        if(levelDepth == 0)
            return null;
        else
            return (Widget)activeObjects.items[levelDepth - 1];
    }

    /**
     * Input state is cleared and resetClip set so the next frame repaints the whole stack.
     */
    final void pushObject(Widget levelobject)
    {
        keyState = 0;
        keyFlags = 0;
        int i;
        if((i = activeObjects.indexOf(levelobject, 0)) != -1)
        {
            activeObjects.removeAt(i);
            activeObjects.add(levelobject);
            // One popped but not yet removed is shown again; one still shown keeps the count.
            if(removedObjects.remove(levelobject))
                levelDepth++;
        } else
        {
            pendingObjects.add(levelobject);
        }
        resetClip = true;
    }

    /**
     * A loading object is cancelled first. Otherwise the top shown object is marked for removal
     * and levelDepth drops at once, while the object stays in activeObjects until updateGame
     * removes it. The result is true when a loader was cancelled or objects remain shown.
     */
    final boolean popObject()
    {
        keyState = 0;
        keyFlags = 0;
        if(currentObject != null && !removedObjects.contains(currentObject))
        {
            removedObjects.add(currentObject);
            return true;
        }
        if(levelDepth > 0)
        {
            Widget levelobject = (Widget)activeObjects.items[levelDepth - 1];
            levelDepth--;
            removedObjects.add(levelobject);
            if(levelDepth != 0)
                return true;
            else
                return false;
        } else
        {
            return false;
        }
    }

    /**
     * Queued objects go straight to the removal list; popObject then repeats until nothing is
     * shown. Each call either cancels the loader once or lowers levelDepth, so the loop ends.
     */
    final void clearObjects()
    {
        while(pendingObjects.count != 0) 
        {
            Widget levelobject = (Widget)pendingObjects.items[0];
            removedObjects.add(levelobject);
            pendingObjects.remove(levelobject);
        }
        while(popObject()) ;
    }

    /**
     * Moves a sprite from wherever it is to the removal list so updateGame disposes it; false if
     * it is in none of the lists.
     */
    public final boolean removeSprite(Sprite sprite)
    {
        if(detachSprite(sprite))
        {
            removedObjects.add(sprite);
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Takes the sprite out of the first list that holds it, checking removal, queue and stack in
     * that order; leaving the stack lowers levelDepth.
     */
    public final boolean detachSprite(Sprite sprite)
    {
        if(removedObjects.contains(sprite))
        {
            removedObjects.remove(sprite);
            return true;
        }
        if(pendingObjects.contains(sprite))
        {
            pendingObjects.remove(sprite);
            return true;
        }
        if(activeObjects.contains(sprite))
        {
            activeObjects.remove(sprite);
            levelDepth--;
            return true;
        }
        return false;
    }

    public final SoundManager getSoundManager()
    {
        return soundManager;
    }

    /**
     * k holds each key bit now down. With nothing shown, loading or queued, it only records bits
     * 0x20000 and 0x80000 and calls createScreen with kind 4. Otherwise each of the 20 keys whose
     * held state differs from k is handled: a press sets its bit and sends event 4, a release
     * clears it and sends event 5, top down through objects with flag 0x4000. keyState 0 with k of
     * 4 presses key 2 and sends event 4 with argument 4.
     */
    final void handleKeys(int k)
    {
        Widget levelobject = null;
        int l = keyFlags ^ k;
        keyFlags = k;
        if(levelDepth <= 0 && currentObject == null && pendingLevelCmd == 0)
        {
            lastKeyBit = k & 0xa0000;
            createScreen(4, lastKeyBit);
            return;
        }
        // No bit changed since the last call.
        if(l == 0)
            return;
        for(int j = 0; j < 20; j++)
        {
            int i1 = keyState & keyMasks[j];
            if(i1 == (k & keyMasks[j]))
                continue;
            // While an object loads, held state is tracked but no events are sent.
            if(currentObject != null)
            {
                if(i1 == 0)
                {
                    keyState |= keyMasks[j];
                    lastKeyBit = keyMasks[j];
                    continue;
                }
                if((k & keyMasks[j]) == 0)
                    keyState &= ~keyMasks[j];
                continue;
            }
            if(levelDepth > 0)
            {
                int i2 = levelDepth - 1;
                do
                {
                    if(i2 < levelDepth && i2 < activeObjects.count)
                    {
                        levelobject = (Widget)activeObjects.items[i2];
                        if(i1 == 0)
                        {
                            keyState |= keyMasks[j];
                            lastKeyBit = keyMasks[j];
                            // Events are held back while the stack has changes waiting, though the
                            // key state is still updated.
                            if(removedObjects.count == 0 && pendingObjects.count == 0)
                                levelobject.handleEvent(levelobject, 4, null, keyMasks[j]);
                        } else
                        {
                            keyState &= ~keyMasks[j];
                            lastKeyBit = keyMasks[j];
                            if(removedObjects.count == 0 && pendingObjects.count == 0)
                                levelobject.handleEvent(levelobject, 5, null, keyMasks[j]);
                        }
                    }
                    i2--;
                    // The walk ends once a handler has changed the stack: that reset the input
                    // state, which a screen below must not set again.
                } while((levelobject.flags & 0x4000) != 0 && i2 >= 0 && removedObjects.count == 0 && pendingObjects.count == 0);
            }
        }

    }

    /**
     * Copies from the first listed sprite with the same resource id whose variant equals the
     * argument's, or is 0 where the argument asks for -1; true when one was found.
     */
    final boolean applyDebugSprite(Sprite sprite)
    {
        if(sprite != null)
        {
            for(int j = 0; j < debugList.count; j++)
            {
                Sprite sprite1;
                if((sprite1 = debugList.items[j]) != null && sprite1.resourceId == sprite.resourceId && (sprite1.variant == sprite.variant || sprite1.variant == 0 && sprite.variant == -1))
                {
                    sprite.copyFrom(sprite1);
                    return true;
                }
            }

        }
        return false;
    }

    final void addDebugSprite(Sprite sprite)
    {
        if(sprite != null && !debugList.contains(sprite))
            debugList.add(sprite);
    }

    final boolean removeDebugSprite(Sprite sprite)
    {
        boolean flag = false;
        if(sprite != null)
            flag = debugList.remove(sprite);
        return flag;
    }

    final boolean containsDebugSprite(Sprite sprite)
    {
        boolean flag = false;
        if(sprite != null)
            flag = debugList.contains(sprite);
        return flag;
    }

    /**
     * Scans all 32 entries: the first free one is remembered, and a matching id and variant adds a
     * reference and returns the cached image. Otherwise the image is decoded from loadResource
     * into the free entry with one reference; a failed load returns null and takes no entry.
     */
    public final Image loadImage(int i, int j)
    {
        int k = -1;
        for(int l = 0; l < 32; l++)
        {
            if(k == -1 && imageKeys[l] == 0)
                k = l;
            else
            if(imageKeys[l] == i && imageVariants[l] == j)
            {
                imageRefs[l]++;
                return imageCache[l];
            }
        }

        Image image = null;
        try
        {
            byte abyte0[];
            image = Image.createImage(abyte0 = loadResource(i), 0, abyte0.length);
        }
        catch(Exception _ex)
        {
            (new StringBuffer()).append("Exception creating image for ").append(Integer.toHexString(i)).toString();
        }
        if(image != null)
        {
            imageKeys[k] = i;
            imageVariants[k] = j;
            imageRefs[k] = 1;
            imageCache[k] = image;
        }
        System.gc();
        return image;
    }

    /**
     * Drops one reference; at zero the entry is freed for reuse. Images not in the cache are
     * ignored.
     */
    public final void releaseImage(Image image)
    {
        for(int i = 0; i < 32; i++)
            if(imageCache[i] == image)
            {
                imageRefs[i]--;
                if(imageRefs[i] <= 0)
                {
                    imageKeys[i] = 0;
                    imageVariants[i] = 0;
                    imageRefs[i] = 0;
                    imageCache[i] = null;
                    return;
                }
            }

    }

    /**
     * Little-endian: 0x12345678 is written as 78 56 34 12.
     */
    public static void writeIntLe(int i, byte rawData[], int index)
    {
        for(int j = 0; j < 4; j++)
        {
            rawData[index] = (byte)(i & 0xff);
            i >>= 8;
            index++;
        }

    }

    /**
     * Reads the four bytes from the highest down, shifting each in; 78 56 34 12 give 0x12345678.
     */
    public static int readIntLe(byte rawData[], int index)
    {
        int value = 0;
        for(int j = (index += 4); --j >= index - 4;)
        {
            value <<= 8;
            value |= rawData[j] & 255;
        }

        return value;
    }

    /**
     * Counts decimal digits plus one for a minus sign; 0 gives 0 and -205 gives 4.
     */
    private static final int digitCount(int i)
    {
        int j = 0;
        int k = 1;
        if(i < 0)
        {
            j++;
            i = -i;
        }
        for(; i / k != 0; k *= 10)
            j++;

        return j;
    }

    /**
     * The extra byte keeps a zero terminator after n bytes of content; n of 0 gives null.
     */
    public static final byte[] newZeroedBytes(int i)
    {
        if(i == 0)
            return null;
        byte abyte0[] = new byte[i + 1];
        for(int j = 0; j < abyte0.length; j++)
            abyte0[j] = 0;

        return abyte0;
    }

    /**
     * Allocates a zeroed buffer for the terminated length of the argument, without copying it.
     */
    public static final byte[] copyZeroed(byte abyte0[])
    {
        return newZeroedBytes(stringLength(abyte0));
    }

    public static final byte[] newZeroedBytesFor(String s)
    {
        return newZeroedBytes(s.length());
    }

    /**
     * Copies the bytes up to the terminator into a new buffer that ends with a zero.
     */
    public static final byte[] cloneBytes(byte abyte0[])
    {
        if(abyte0 == null)
            return null;
        int i = stringLength(abyte0);
        byte abyte1[] = copyZeroed(abyte0);
        System.arraycopy(abyte0, 0, abyte1, 0, i);
        return abyte1;
    }

    /**
     * Counting starts at index 1, so the first byte is counted even when it is 0: {'A', 'B', 0}
     * gives 2 and {0, 0} gives 1. null gives 0.
     */
    public static final int stringLength(byte abyte0[])
    {
        int i = 0;
        if(abyte0 == null)
            return 0;
        for(i = 1; i < abyte0.length && abyte0[i] != 0; i++);
        return i;
    }

    /**
     * -205 gives a digit count of 4 and a 5-byte buffer filled as '-', '2', '0', '5', 0; the loop
     * fills from the last digit back to index 1. 0 gives the single digit '0'.
     */
    public static final byte[] intToBytes(int i)
    {
        int j = 0;
        byte abyte0[];
        int k;
        if((k = digitCount(i)) == 0)
        {
            abyte0 = newZeroedBytes(1);
            abyte0[0] = 48;
        } else
        {
            abyte0 = newZeroedBytes(k);
            if(i < 0)
            {
                abyte0[0] = 45;
                j = 1;
                i = -i;
            }
            for(int l = k - 1; l >= j; l--)
            {
                abyte0[l] = (byte)(48 + (i - 10 * (i / 10)));
                i /= 10;
            }

        }
        return abyte0;
    }

    /**
     * Each char keeps its low 8 bits. An empty string gives null, since newZeroedBytes returns
     * null for length 0.
     */
    public static final byte[] stringToBytes(String s)
    {
        byte abyte0[] = newZeroedBytesFor(s);
        int i = s.length();
        for(int j = 0; j < i; j++)
            abyte0[j] = (byte)s.charAt(j);

        return abyte0;
    }

    /**
     * Returns j bytes from offset i followed by a zero terminator.
     */
    public static final byte[] copyRange(byte abyte0[], int i, int j)
    {
        byte abyte1[] = newZeroedBytes(j);
        System.arraycopy(abyte0, i, abyte1, 0, j);
        return abyte1;
    }

    /**
     * Decodes the record up to its terminator with the platform's default encoding.
     */
    public static final String readStringRecord(int i)
    {
        byte abyte0[] = readRecordBytes(i);
        return new String(abyte0, 0, stringLength(abyte0));
    }

    // Pack layout: record count at bytes 1-2, then big-endian start offsets from byte 3
    public static final byte[] readRecordBytes(int i)
    {
        byte record[] = null;
        // The count is read before the -1 check, so packBytes must already be loaded by
        // loadPack.
        short count = (short)((instance.packBytes[1] & 255) << 8 | instance.packBytes[2] & 255);
        if(i == -1)
            return null;
        if(i >= count)
            return null;
        // Entry i runs from the offset at 3 + 2i to the one at 5 + 2i: entry 13 reads bytes 29 to
        // 32. Offsets are shorts, so one above 32767 turns negative and fails the start check.
        short at = (short)(3 + i * 2);
        short start = (short)((instance.packBytes[at++] & 255) << 8 | instance.packBytes[at++] & 255);
        short length = (short)((short)((instance.packBytes[at] & 255) << 8 | instance.packBytes[(short)(at + 1)] & 255) - start);
        if(start >= 0 && start + length < instance.packBytes.length)
            record = copyRange(instance.packBytes, start, length);
        return record;
    }

    /**
     * Standard reflected CRC-32 table with polynomial 0xEDB88320.
     */
    private static final long[] buildCrcTableArray()
    {
        long al[] = new long[256];
        for(int i = 0; i < 256; i++)
        {
            long l = i;
            for(int j = 0; j < 8; j++)
                if((l & 1L) != 0L)
                {
                    l = 0xedb88320L ^ l >> 1;
                } else
                {
                    l >>= 1;
                }

            al[i] = l;
        }

        return al;
    }

    /**
     * Checksums j bytes from offset i, starting from all ones and inverting at the end; the string
     * 123456789 gives 0xCBF43926.
     */
    public static final int crc32(byte abyte0[], int i, int j)
    {
        long l1 = 0xffffffffL;
        for(int k = i; k < i + j; k++)
            l1 = crcTable[(int)((l1 ^ abyte0[k] & 255) & 255L)] ^ l1 >> 8;

        return (int)(l1 ^ 0xffffffffL);
    }

    /**
     * Draws and flushes at once on the calling thread, so initGame can show progress while it
     * holds up the loop.
     */
    public final void refreshScreen()
    {
        drawScreen(getScreenGraphics());
        canvas.flushGraphics();
    }

    public static final int maxInt(int i, int j)
    {
        if(i > j)
            return i;
        else
            return j;
    }

    public static final int minInt(int i, int j)
    {
        if(i < j)
            return i;
        else
            return j;
    }

    /**
     * Bit-by-bit square root taking two bits per step. The 22 steps consume the 32 input bits and
     * 12 more zero bits, so the result is the root of i × 4096, which keeps 12-bit fixed point:
     * 16384 (4.0) gives 8192 (2.0). Remainders compare as unsigned.
     */
    public static final int isqrt(int i)
    {
        int j = 0;
        int k = 0;
        int i1 = 21;
        do
        {
            k = k << 2 | i >> 30 & 3;
            i <<= 2;
            j <<= 1;
            int j1 = (j << 1) + 1;
            if((k & 0xffffffffL) >= (j1 & 0xffffffffL))
            {
                k -= j1;
                j++;
            }
        } while(i1-- != 0);
        return j;
    }

    // Fixed-point (12 bit) cosine; 25736 is a full turn, 6434 a quarter turn
    public static final int cosFixed(int i)
    {
        int c0 = 16767201;
        int c1 = -8314464;
        int c2 = 617261;
        int j = 0;
        int k;
        if((k = i % 25736) < 0)
            k += 25736;
        // j1 is the quadrant, k / 6434 rounded down, from 0 to 3, and the switch folds k into the
        // first quadrant: k of 9000 is in quadrant 1 and folds to 3868.
        int j1 = (int)(((long)k << 12) / 6434L) >> 12;
        switch(j1)
        {
        case 0:
            j = k;
            break;

        case 1:
            j = 12868 - k;
            break;

        case 2:
            j = k - 12868;
            break;

        case 3:
            j = 25736 - k;
            break;
        }
        // The series c0 + c1·x² + c2·x⁴ is even in the folded angle, as the cosine is. cosFixed(0)
        // is 4093, about 1.0, and cosFixed(6434) is about 0.
        int x = j << 12;
        int k1 = (int)((long)x * x >> 24);
        int i1 = (int)(c0 + ((long)k1 * (c1 + ((long)c2 * k1 >> 24)) >> 24)) >> 12;
        // Quadrants 1 and 2 give a negative cosine.
        if(j1 == 1 || j1 == 2)
            i1 = -i1;
        return i1;
    }

    public static final int sinFixed(int i)
    {
        // A quarter-turn shift turns the cosine from cosFixed into the sine of i, so
        // sinFixed(6434) is 4093.
        return cosFixed(6434 - i);
    }

    /**
     * Arctangent with 12 fraction bits in and out. A negative argument is mirrored, and one above
     * 1.0 is replaced by its reciprocal, 2^24 / i, with the result taken from the quarter turn
     * 6434.
     */
    public static final int atanFixed(int i)
    {
        int c0 = 28299185;
        int c1 = 7345899;
        int c2 = 28299192;
        int j = 0;
        int k = 0;
        int l = 0;
        if(i < 0)
        {
            i = -i;
            l = 1;
        }
        if(i > 4096)
        {
            i = (int)(16777216L / i);
            j = 1;
        }
        // Shift by tan(pi/6) so the polynomial only sees small arguments
        if(i > 1097)
        {
            // Applies the tangent difference formula (x - t) / (1 + x·t) with t = 2364, and 2144
            // is added back after the polynomial. atanFixed(4096) reduces to 1098 here and ends at
            // about 3216, an eighth of a turn.
            i = (int)(((long)(i - 2364) << 12) / (4096L + (2364L * i >> 12)));
            k = 1;
        }
        int x = i << 12;
        int k1 = (int)((long)x * x >> 24);
        int j1 = (int)((long)x * (c0 + (int)((long)k1 * c1 >> 24)) / (c2 + k1)) >> 12;
        if(k != 0)
            j1 += 2144;
        if(j != 0)
            j1 = 6434 - j1;
        if(l != 0)
            j1 = -j1;
        return j1;
    }

    public static final int toRadiansFixed(int i)
    {
        // Shifts left 12 bits and divides by 234682: 737280, which is 180 << 12, gives 12868, half
        // the full turn of cosFixed.
        return (int)(((long)i << 12) / 234682L);
    }

    /**
     * Works in 12-bit fixed point. When the squared length is 0 or exactly 1.0, ai is left
     * untouched and that squared value is returned; otherwise ai gets ai1 scaled to unit length
     * and the length is returned. (12288, 16384), or (3.0, 4.0), has squared length 102400 and
     * length 20480; the reciprocal 819 gives about (2456, 3276), near (0.6, 0.8).
     */
    public static final int normalizeVector(int ai[], int ai1[])
    {
        int j;
        int i;
        if((i = (int)((long)ai1[0] * ai1[0] >> 12) + (int)((long)ai1[1] * ai1[1] >> 12)) != 0 && i != 0x1000)
        {
            i = isqrt(i);
            j = (int)(16777216L / i);
            ai[0] = (int)((long)ai1[0] * j >> 12);
            ai[1] = (int)((long)ai1[1] * j >> 12);
        }
        return i;
    }

    /**
     * Rotates ai in place by angle i in cosFixed units; (4096, 0) turned by 6434 comes out near
     * (0, 4093).
     */
    public static final void rotateVector(int ai[], int i)
    {
        long l = cosFixed(i);
        long l1 = sinFixed(i);
        int j = (int)(ai[0] * l - ai[1] * l1 >> 12);
        int k = (int)(ai[1] * l + ai[0] * l1 >> 12);
        ai[0] = j;
        ai[1] = k;
    }

    /**
     * platformRequest returns true when the platform needs the MIDlet to exit before handling the
     * request; only then is destroyApp called. Errors from either call are ignored.
     */
    public final void openUrl(String s)
    {
        boolean flag = false;
        try
        {
            flag = platformRequest(s);
        }
        catch(Throwable _ex) { }
        if(flag)
            try
            {
                destroyApp(true);
                return;
            }
            catch(Exception _ex) { }
    }
}
