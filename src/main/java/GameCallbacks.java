/**
 * The game's tables, read by RICApp through this interface. Resource ids keep the file name in
 * their low 12 bits and a size or pack entry in the upper bits (see {@link RICApp#loadResource}).
 */
public interface GameCallbacks {

    /** Rows of image and background colour; a negative image ends the list. The second sets the border. */
    int[][] splashScreens = {
        {1974273, 0x000000},
        {1777666, 0x000000},
        {-1, 0},
    };

    /** Rows of resource and priority: entries of the sound pack 186 (entry 5 is the music loop). */
    int[][] soundSlots = {
        {186, 1}, {0x1000 | 186, 1}, {0x2000 | 186, 2}, {0x3000 | 186, 2}, {0x4000 | 186, 3},
        {0x6000 | 186, 3}, {0x7000 | 186, 4}, {0x8000 | 186, 4}, {0x9000 | 186, 5},
        {0xa000 | 186, 5}, {0xb000 | 186, 6},
    };

    /** Packs with their whole sizes: the levels (16), the loading animation (83), the sounds (186). */
    int[] resourceTable = {3907600, 364627, 182460602};

    /** Rows of message screen, text record and art for each unlockable entry 0..29. */
    int[][] unlockEvents = {
        {0x4010, 242, 0}, {0x4010, 242, 0}, {0x4010, 242, 0}, {0x4010, 242, 0}, {0x4010, 242, 0},
        {0x4010, 242, 0}, {0x4010, 242, 0}, {0x4010, 242, 0}, {0x4010, 242, 0}, {0x4010, 242, 0},
        {0x4010, 242, 0}, {0x4010, 242, 0}, {0x4010, 242, 0}, {0x4010, 242, 0}, {0x4010, 242, 0},
        {0x4010, 242, 0}, {0x4010, 242, 0}, {0x4010, 242, 0}, {0x4010, 242, 0}, {0x4010, 242, 0},
        {0x4010, 242, 0}, {0x4010, 242, 0}, {0x4010, 242, 0}, {0x4010, 242, 0}, {0x4010, 242, 0},
        {0x4010, 242, 0}, {0x4010, 242, 0}, {0x4010, 242, 0}, {0x4010, 242, 0}, {0x4010, 242, 0},
    };

    /**
     * RICApp reads these tables at an index modulo their length: 5 gives entry 1 here.
     */
    int[] paletteA = {0xff0000, 0x00ff00, 0x0000ff, 0xffff00};
    /**
     * 8 entries, so index 8 gives entry 0.
     */
    int[] paletteB = {0x000000, 0x202020, 0x404040, 0x606060, 0x808080, 0xa0a0a0, 0xc0c0c0, 0xe0e0e0};
    /**
     * 80 entries, so index 81 gives entry 1.
     */
    int[] paletteC = {
        0x100000, 0x200000, 0x300000, 0x400000, 0x500000, 0x600000, 0x700000, 0x800000,
        0x001000, 0x002000, 0x003000, 0x004000, 0x005000, 0x006000, 0x007000, 0x008000,
        0x000010, 0x000020, 0x000030, 0x000040, 0x000050, 0x000060, 0x000070, 0x000080,
        0x101000, 0x202000, 0x303000, 0x404000, 0x505000, 0x606000, 0x707000, 0x808000,
        0x100010, 0x200020, 0x300030, 0x400040, 0x500050, 0x600060, 0x700070, 0x800080,
        0x001010, 0x002020, 0x003030, 0x004040, 0x005050, 0x006060, 0x007070, 0x008080,
        0x901010, 0xa02020, 0xb03030, 0xc04040, 0xd05050, 0xe06060, 0xf07070, 0xff8080,
        0x109010, 0x20a020, 0x30b030, 0x40c040, 0x50d050, 0x60e060, 0x70f070, 0x80ff80,
        0x101090, 0x2020a0, 0x3030b0, 0x4040c0, 0x5050d0, 0x6060e0, 0x7070f0, 0x8080ff,
        0x909090, 0xa0a0a0, 0xb0b0b0, 0xc0c0c0, 0xd0d0d0, 0xe0e0e0, 0xf0f0f0, 0xffffff,
    };
    /**
     * Index 7 gives entry 3.
     */
    int[] paletteD = {0xffffff, 0xc0c0c0, 0x808080, 0x404040};
    int[] paletteE = {0x4040ff, 0x40ff40, 0xff4040, 0xffff40};

    /** Notes played in place of trackNotes while RICApp.noteOverrideIndex is 0 or more; a negative entry ends them. */
    int[] noteOverrides = {72, 74, 76, 77, -1};
    /**
     * 80 notes, read at an index modulo the length: 81 gives entry 1.
     */
    int[] trackNotes = {
        60, 62, 64, 65, 67, 69, 71, 72, 60, 62, 64, 65, 67, 69, 71, 72,
        48, 50, 52, 53, 55, 57, 59, 60, 48, 50, 52, 53, 55, 57, 59, 60,
        64, 65, 67, 69, 71, 72, 74, 76, 64, 65, 67, 69, 71, 72, 74, 76,
        55, 57, 59, 60, 62, 64, 65, 67, 55, 57, 59, 60, 62, 64, 65, 67,
        72, 71, 69, 67, 65, 64, 62, 60, 72, 71, 69, 67, 65, 64, 62, 60,
    };

    /** Rows of a key and four values; a negative key ends the table. */
    int[][] lookupRows = {
        {1, 10, 11, 12, 13},
        {2, 20, 21, 22, 23},
        {5, 50, 51, 52, 53},
        {-1},
    };
}
