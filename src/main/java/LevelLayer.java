import javax.microedition.lcdui.Graphics;

/**
 * Level screen - builds its sprites from level data step by step, keeps
 * the sprites with a nonzero layer in the {@code objects} list sorted by
 * layer, and moves the focus between them.
 * <p>
 * <b>Sprite IDs:</b>
 * <pre>
 * 31111                     Hero (not focusable)
 * 32222                     Exit sprite (not focusable)
 * 26xxx / 27xxx / 28xxx / 29xxx   not focusable
 * </pre>
 * <p>
 * <b>Event codes (handleEvent):</b>
 * <pre>
 * 1    Release the backdrop sprite
 * 302  Sprite removed (reference cleanup)
 * </pre>
 */
public class LevelLayer extends Widget {

    // ---- Level loading state (persisted across loader step calls) ----
    /** Raw level data. */
    protected byte[] data;
    /** Index of the level-data slot in {@link RICApp#levelData}. */
    protected int sourceIndex;
    /** Total number of sprite records to load. */
    protected int entryCount;
    /** Zero-based index of the current sprite record being loaded. */
    protected int entryIndex;
    /** Byte offset into {@link #data} for the current sprite record (20 bytes each). */
    protected int dataOffset;

    // ---- Sprite references ----
    /** The hero sprite (ID 31111), used for focus initialisation. */
    protected Sprite hero;
    /** Exit request of the level: negative pops the screen, positive pauses with this code. */
    protected int exitCode;
    /** Backdrop sprite resource ID. */
    protected int backdropId;

    /** Sprites with a nonzero layer, sorted by layer. */
    protected SpriteList objects;
    /** Currently focused object. */
    protected Sprite current;
    /**
     * Sprite-ID range bases whose sprites are not focusable.
     * A sprite ID {@code kind} matches {@code idBases[i]} when
     * {@code kind - kind % idBases[i] == idBases[i]}.
     */
    protected int[] idBases = new int[4];

    /** Constructs a new level layer for the given level. */
    public LevelLayer(int id) {
        // The loader keeps its state in fields, so runLoader can stop after any step and continue
        // on the next call.
        levelId = id;
        sourceIndex = -1;
        idBases[0] = 26000;
        idBases[1] = 27000;
        idBases[2] = 28000;
        idBases[3] = 29000;
        // Clears 0x20000, so focus navigation stays off until activate runs.
        flags &= -131073;
        // Sets 0x40000, which makes runLoader do one step per call, makes the overlay draw the
        // loading HUD, and makes step 95 unload levels.
        flags |= 262144;
    }

    /**
     * Linear search for a sprite matching kind==id && layer==0.
     * Searches the entire sprites list, not just objects.
     * @param kind  sprite ID kind to match
     * @return      last matching sprite in the list, or null
     */
    public final Sprite findById(int kind) {
        // Walks from the end, so with duplicates the last added sprite wins.
        for (int i = sprites.count; --i >= 0; ) {
            Sprite s = sprites.items[i];
            if (s.kind == kind && s.layer == 0) {
                return s;
            }
        }
        return null;
    }

    /**
     * Inserts a sprite into the objects SpriteList in layer order.
     * Does not check whether the sprite is already present.
     * @param sprite  sprite to insert
     */
    public final void insertSorted(Sprite sprite) {
        if (objects == null) objects = new SpriteList();
        int i = 0;
        int n = objects.count;
        while (i < n) {
            Sprite s = objects.items[i];
            // The strict greater-than places a sprite after all sprites of equal layer, so equal
            // layers keep insertion order.
            if (s.layer > sprite.layer) {
                objects.insertAt(sprite, i);
                return;
            }
            i++;
        }
        objects.add(sprite);
    }

    /**
     * Advances focus to the next sprite in the objects list (circular).
     * Skips sprites that are not focusable (flag 2) or are dimmed (flag 16),
     * stopping when the list has been walked once.
     * @return the newly focused sprite, or null
     */
    public Sprite nextFocus() {
        boolean active = (flags & 131072) != 0;
        if (!active) return current;
        if (objects != null) {
            int size = objects.count;
            if (size > 0) {
                // The start index is the one to stop at, so the walk covers the list once even
                // when nothing is focusable; a current no longer listed stops at the last index.
                int firstIdx = objects.indexOf(current, 0);
                if (firstIdx < 0) firstIdx = size - 1;
                int nextIdx;
                do {
                    // Wraps from the last index back to 0; if current is not in the list, indexOf
                    // gives -1 and the walk starts at index 0.
                    if ((nextIdx = objects.indexOf(current, 0) + 1) == size) {
                        nextIdx = 0;
                    }
                    current = objects.items[nextIdx];
                } while (nextIdx != firstIdx && ((current.flags & 2) == 0 || (current.flags & 16) != 0));
            } else {
                return null;
            }
        }
        return current;
    }

    /**
     * Moves focus to the previous sprite in the objects list (circular).
     * Same logic as {@link #nextFocus()} but decrements the index.
     * @return the newly focused sprite, or null
     */
    public Sprite prevFocus() {
        boolean active = (flags & 131072) != 0;
        if (!active) return current;
        if (objects != null) {
            int size = objects.count;
            if (size > 0) {
                int firstIdx = objects.indexOf(current, 0);
                // A current no longer listed starts at the last index, so the walk stops at 0.
                if (firstIdx < 0) firstIdx = 0;
                int prevIdx;
                do {
                    // Wraps from index 0 to the last index; a current missing from the list (index
                    // -1) also starts at the last one.
                    if ((prevIdx = objects.indexOf(current, 0) - 1) <= -1) {
                        prevIdx = objects.count - 1;
                    }
                    current = objects.items[prevIdx];
                } while (prevIdx != firstIdx && ((current.flags & 2) == 0 || (current.flags & 16) != 0));
            } else {
                return null;
            }
        }
        return current;
    }

    /**
     * Called when this widget becomes the active screen.
     * Enables focus navigation (flag 0x20000).
     * @param pad  current pad bitmask
     */
    public void activate(int pad) {
        super.activate(pad);
        flags |= 131072;
    }

    /**
     * Incremental level loader -- one state machine step per call.
     * Called from {@link #runLoader(int)}.
     * <p>
     * <b>Steps:</b>
     * <ol>
     * <li>{@code 0} -- get the level data, set the level size and bounds,
     *     load the backdrop, position the reader after the 20-byte header.</li>
     * <li>{@code 1..84} -- load one sprite record; the state reflects progress.</li>
     * <li>{@code 85} -- finish the level.</li>
     * <li>{@code 90} -- clear sprites.</li>
     * <li>{@code 95} -- unload levels if requested, drop the level data.</li>
     * <li>{@code 99} -- focus the first object.</li>
     * <li>{@code 100} -- done.</li>
     * </ol>
     * @param state  current step (0 at start)
     * @return next state, or -1 on error
     */
    public final int loadStep(int state) {
        RICApp app = RICApp.instance;
        Sprite newSprite = null;

        // Every state from 2 to 84 only reports progress, so all of them run the single-record
        // loading step.
        if (1 < state && state < 85) state = 1;

        switch (state) {
            case 0: {
                sourceIndex = -1;
                int i = 0;
                // Up to 32 loaded-level slots are searched; a hit reuses data already in memory
                // instead of loading it again.
                while (i < 32) {
                    if (app.levelIds[i] == levelId) { sourceIndex = i; break; }
                    i++;
                }
                if (sourceIndex >= 0) {
                    data = app.levelData[sourceIndex];
                } else {
                    data = RICApp.loadResource(levelId);
                    if (data == null) return -1;
                }

                int gridW = data[10] & 255;
                int gridH = data[11] & 255;
                // Sizes are in 12-bit fixed point: a grid width of 10 becomes 10 << 12 = 40960.
                width = gridW << 12;
                height = gridH << 12;
                int cx = data[7] & 255;
                int cy = data[8] & 255;
                // Bounds are set only when the level is smaller than the screen in either
                // direction, centred on the header point; for cx 20 and gridW 10 the x span is 15
                // << 12 to 25 << 12.
                if (gridW << 12 < app.getViewWidthFixed() || gridH << 12 < app.getViewHeightFixed()) {
                    setBounds(cx - (gridW >> 1) << 12, cy - (gridH >> 1) << 12, cx + (gridW >> 1) << 12, cy + (gridH >> 1) << 12);
                }

                // Backdrop ID is a big-endian 32-bit value in header bytes 2 to 5; each byte is
                // masked so its sign is not carried into the higher bits.
                backdropId = data[2] << 24 & -16777216 | data[3] << 16 & 16711680 | data[4] << 8 & 65280 | data[5] << 0 & 255;
                // Flag 0x80000 suppresses the backdrop load even when the level names one.
                if (backdropId > 0 && (flags & 524288) == 0) {
                    backdrop = app.loadImage(backdropId, 0);
                }

                // Records start after the 20-byte header and are 20 bytes each; byte 17 limits
                // their count to 255.
                dataOffset = 20;
                entryCount = data[17] & 255;
                entryIndex = 0;
                state = 1;
                break;
            }
            case 1: {
                if (entryIndex >= entryCount) {
                    state = 85;
                    break;
                }
                int srcSet = 0;
                // Bytes 2 to 5 of a record hold a big-endian value; for types 3 and 4 its high
                // half picks the sheet and its low half the sequence.
                int row = data[dataOffset + 2] << 24 & -16777216 | data[dataOffset + 3] << 16 & 16711680 | data[dataOffset + 4] << 8 & 65280 | data[dataOffset + 5] << 0 & 255;
                if (data[dataOffset + 6] == 2) {
                    newSprite = new Sprite(row, -1);
                    newSprite.setAnim(0);
                    // A sprite with zero width or height loses flag 32.
                    if (newSprite.width == 0 || newSprite.height == 0) newSprite.flags &= -33;
                    newSprite.setPalette(data[dataOffset + 17] & 255);
                    int cx = data[dataOffset + 7] & 255;
                    int cy = data[dataOffset + 8] & 255;
                    byte layer = data[dataOffset + 9];
                    // Record bytes 7 and 8 are the centre point; the sprite's half size, adjusted
                    // by its anchor, is subtracted so the sprite is centred there.
                    newSprite.setPosition(cx - ((newSprite.width >> 1) - newSprite.anchorX >> 12) << 12, cy - ((newSprite.height >> 1) - newSprite.anchorY >> 12) << 12, layer << 12);
                } else if (data[dataOffset + 6] != 3 && data[dataOffset + 6] != 4) {
                    // Record types other than 2 to 5 create no sprite, which makes the step below
                    // fail the load with -1.
                    if (data[dataOffset + 6] == 5) {
                        newSprite = new Sprite();
                        int cx = data[dataOffset + 10] & 255;
                        int cy = data[dataOffset + 11] & 255;
                        newSprite.setSize(cx << 12, cy << 12, 0);
                        newSprite.setPosition((data[dataOffset + 7] & 255) - (cx >> 1) << 12, (data[dataOffset + 8] & 255) - (cy >> 1) << 12, data[dataOffset + 9] << 12);
                        srcSet |= 134217728;
                    }
                } else {
                    Sprite src = app.spriteForKind(row >> 16 & 65535);
                    int cx = data[dataOffset + 10] & 255;
                    int cy = data[dataOffset + 11] & 255;
                    // Two-frame mode is chosen when the record height is greater than twice the
                    // sheet's frame count.
                    boolean twoFrame = cy > src.frames * 2;
                    newSprite = new AnimatedSprite(src, twoFrame);

                    newSprite.setSize(cx << 12, cy << 12, 0);
                    newSprite.setPosition((data[dataOffset + 7] & 255) - (cx >> 1) << 12, (data[dataOffset + 8] & 255) - (cy >> 1) << 12, data[dataOffset + 9] << 12);
                    int speedX = data[dataOffset + 18] & 255;
                    int speedY = data[dataOffset + 19] & 255;
                    // A speed byte of 128 means no speed on that axis; any other value sets the
                    // axis flag and stores it.
                    if (speedX != 128) { newSprite.flags |= 524288; ((AnimatedSprite) newSprite).speedX = speedX; }
                    if (speedY != 128) { newSprite.flags |= 1048576; ((AnimatedSprite) newSprite).speedY = speedY; }
                    // Byte 17 packs two 4-bit frame numbers: 0x52 gives frameStart 2 and frameEnd
                    // 5.
                    int lo = data[dataOffset + 17] & 15;
                    int hi = data[dataOffset + 17] >> 4 & 15;
                    AnimatedSprite animSprite = (AnimatedSprite) newSprite;
                    animSprite.frameStart = (short) lo;
                    animSprite.frameEnd = (short) hi;
                    if (data[dataOffset + 6] == 4) newSprite.flags |= 16384;

                    int timing;
                    // The duration is a 24-bit big-endian value in bytes 14 to 16; zero keeps the
                    // sprite's default duration.
                    if ((timing = data[dataOffset + 14] << 16 & 16711680 | data[dataOffset + 15] << 8 & 65280 | data[dataOffset + 16] & 255) != 0) {
                        ((AnimatedSprite) newSprite).duration = timing;
                    }
                    int seq;
                    // A low half of 0xFFFF means no sequence, and sequence 0 is not set either.
                    if ((seq = row & 65535) == 65535) seq = -1;
                    if (seq > 0) ((AnimatedSprite) newSprite).setSequence(seq);
                    srcSet |= 134217728;
                }

                if (newSprite != null) {
                    // The kind is a big-endian 16-bit value in record bytes 0 and 1, so it ranges
                    // from 0 to 65535.
                    int kind = data[dataOffset + 0] << 8 & 65280 | data[dataOffset + 1] & 255;
                    newSprite.kind = kind;

                    if (kind == 31111) {
                        hero = newSprite;
                        newSprite.flags &= -3;
                    } else if (kind == 32222) {
                        exitSprite = newSprite;
                        newSprite.flags &= -3;
                    } else {
                        int i = 4;
                        // Walks the bases from 29000 down; kind 27123 gives 27123 - 123 = 27000
                        // and is made not focusable.
                        while (--i >= 0 && !(kind - kind % idBases[i] == idBases[i])) {}
                        if (i >= 0) newSprite.flags &= -3;
                    }

                    if (data[dataOffset + 6] == 5) {
                        // Type 5 records take their layer from bytes 12 and 13 and are made
                        // focusable, overriding the ID rules above.
                        newSprite.layer = data[dataOffset + 12] << 8 & 65280 | data[dataOffset + 13] & 255;
                        newSprite.flags |= 2;
                    }
                    newSprite.flags |= srcSet;
                    addSprite(newSprite);
                    // Only sprites with a nonzero layer join the focus list.
                    if (newSprite.layer != 0) insertSorted(newSprite);
                    dataOffset += 20;
                    entryIndex++;
                    // Progress is mapped onto states 1 to 80: with 40 records, 20 loaded gives 1 +
                    // 79 * 20 / 40 = 40.
                    state = 1 + 79 * entryIndex / entryCount;
                    // Keeps the state below 85 so the finishing step runs only through the
                    // entryCount check.
                    if (state >= 85) state = 84;
                } else {
                    return -1;
                }
                break;
            }
            case 85:
                flags |= 8192;
                finishLevel();
                state = 90;
                break;
            case 90:
                clearSprites();
                state = 95;
                break;
            case 95:
                if ((flags & 262144) != 0) {
                    app.unloadLevels();
                }
                data = null;
                state = 99;
                break;
            case 99:
                if (objects != null && objects.count > 0) {
                    // The lowest-layer object gets the first focus, since the list is sorted by
                    // layer.
                    current = objects.items[0];
                } else {
                    current = null;
                }
                state = 100;
                break;
        }
        return state;
    }

    /**
     * Pumps {@link #loadStep(int)} from the given state.
     * <p>
     * With flag 0x40000 set it runs one step per call; otherwise it loops
     * until the loader is done (100) or fails (-1). A nonzero exit code
     * aborts loading.
     * @param state  loader state from {@link #loadStep(int)}
     * @return new state (100 when fully loaded, -1 on error or exit)
     */
    public int runLoader(int state) {
        RICApp app = RICApp.instance;
        // A game object was loaded whole by createGameObject and is not loaded again.
        if (app.isGameObject(this)) return 100;
        while (true) {
            state = this.loadStep(state);
            // Exit codes are checked after every step, so a level can abort loading midway.
            if (this.exitCode < 0) { app.popObject(); return -1; }
            if (this.exitCode > 0) { app.pauseGame(); app.pendingLevelCmd = exitCode; return -1; }
            // With flag 0x40000 only one step runs per call, leaving the caller to call again with
            // the returned state.
            if ((flags & 262144) != 0) break;
            if (state == 100 || state == -1) break;
        }
        // The hero takes focus once loading completes; it stays null if the level has no hero.
        if (state == 100) focus = hero;
        return state;
    }

    /**
     * Draws the loading HUD while flag 0x40000 is set.
     * @param g      graphics context
     * @param flags  render flags passed on to the HUD
     */
    public final void drawOverlay(Graphics g, int flags) {
        RICApp app = RICApp.instance;
        if (hasFlag(262144)) app.drawProgressBar(g, flags, 4210943, 0x41);
    }

    /**
     * Handles sprite events.
     * <pre>
     * 1    Releases the backdrop sprite.
     * 302  Removes the sprite from the objects list.
     * </pre>
     * @param src    source sprite
     * @param type   event type
     * @param data   attached data
     * @param param  event-specific parameter
     * @return true if the event was consumed
     */
    public boolean handleEvent(Sprite src, int type, Object data, int param) {
        RICApp app = RICApp.instance;
        if (type == 302) {
            // Taking the sprite out of the focus list keeps nextFocus and prevFocus from landing
            // on a removed sprite.
            if (objects != null) objects.remove((Sprite) data);
        } else if (type == 1) {
            if (backdrop != null) {
                app.releaseImage(backdrop);
                backdrop = null;
                // Asks for garbage collection right away so the backdrop memory is freed before it
                // is needed again.
                System.gc();
            }
        }
        return super.handleEvent(src, type, data, param);
    }
}
