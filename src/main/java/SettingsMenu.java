/**
 * Options screen.
 * <p>Shows two checkbox options and opens dialogs listing the saved slots.</p>
 */
public final class SettingsMenu extends Screen {

    /**
     * Set once from the constructor's argument. When false, event 301 moves items 4 and 5 to layer
     * 0 and sets their flag 1, so slot4, slot5, linked4 and linked5 stay unset.
     */
    private boolean interactive;
    /**
     * Item 4's sprites, captured in event 301: slot4 is its layer-0 part and linked4 its layered
     * part. The 181 handler reads both again to dim item 4 once the last saved slot is deleted.
     */
    private AnimatedSprite slot4;
    private Sprite linked4;
    /**
     * Item 5's pair, kept the same way as item 4's.
     */
    private AnimatedSprite slot5;
    private Sprite linked5;

    public SettingsMenu(boolean hasSlot) {
        super(8208);
        this.interactive = hasSlot;
    }

    /**
     * Every branch only prepares sprites, toggles flags or pushes and pops screens. The event
     * always goes on to the superclass afterwards.
     */
    public final boolean handleEvent(Sprite receiver, int type, Object data, int param) {
        RICApp app = RICApp.instance;
        switch (type) {
            case 0:
            case 7: {
                AnimatedSprite spr;

                // Show the state of option 1
                if ((spr = (AnimatedSprite) findById(1001)) != null) {
                    // Both option checkboxes use the same two sequences: 11 when the app flag is
                    // set, 10 when it is clear. A checkbox that findById cannot find is skipped.
                    if (app.hasFlag(1))
                        spr.setSequence(11);        // checked
                    else
                        spr.setSequence(10);        // unchecked
                }

                // Item 1003 is never focusable
                spr = (AnimatedSprite) findById(1003);
                spr.flags &= ~2;

                // Show the state of option 8
                if ((spr = (AnimatedSprite) findById(1002)) != null) {
                    if (app.hasFlag(8))
                        spr.setSequence(11);        // checked
                    else
                        spr.setSequence(10);        // unchecked
                }

                app.refreshScreen();
                break;
            }

            case 4: {
                // Ignore input if this is not the active screen
                if (app.activeObjects.count <= 0 || app.getCurrentObjectAt() != this) {
                    break;
                }

                Sprite sel = this.current;
                // The checkbox ID is the selected item's kind plus 1000. Kind 1 gives 1001 and
                // kind 2 gives 1002, the sprites refreshed under events 0 and 7. Kinds 4 and 5
                // look up 1004 and 1005, but their branches never use the result.
                AnimatedSprite check = (AnimatedSprite) this.findById(sel.kind + 1000);

                switch (sel.kind) {
                    case 1: {
                        // Toggle option 1
                        if ((param & 0x47070) != 0
                                && check != null) {
                            if (app.hasFlag(1)) {
                                check.setSequence(10);    // uncheck
                                app.clearFlag(1);
                                // The game is saved and the music loop stopped only when option 1 is
                                // unchecked, not when it is checked.
                                app.saveGame();
                                app.stopMusic();
                            } else {
                                check.setSequence(11);    // check
                                app.setFlag(1);
                                app.playTrack(0);
                            }
                        }
                        break;
                    }

                    case 2: {
                        // Toggle option 8
                        if ((param & 0x47070) != 0
                                && check != null) {
                            if (app.hasFlag(8)) {
                                check.setSequence(10);    // uncheck
                                app.clearFlag(8);
                            } else {
                                check.setSequence(11);    // check
                                app.setFlag(8);
                            }
                        }
                        break;
                    }

                    case 4: {
                        // List the saved slots to pick one
                        if ((param & KEY_SELECT) != 0
                                && app.getSlotValue(0) >= 0) {
                            // The 1401 handler treats action 177 as a plain slot pick.
                            Dialog list = new Dialog(20496, 177, this);
                            // Lists the leading run of nonnegative slot values, at most five, and
                            // stops at the first negative one. Each entry's label is built from
                            // getSlotBytes with the platform's default charset, and its value is
                            // the slot value.
                            for (int i = 0; i < 5 && app.getSlotValue(i) >= 0; i++) {
                                String name = new String(app.getSlotBytes(app.getSlotValue(i)));
                                list.addEntry(name, app.getSlotValue(i));
                            }
                            app.pushObject(list);
                        }
                        break;
                    }

                    case 5: {
                        // List the saved slots to pick one for deletion
                        if ((param & KEY_SELECT) != 0
                                && app.getSlotValue(0) >= 0) {
                            // Action 180 leads to a delete confirmation instead of selecting the
                            // slot.
                            Dialog prof = new Dialog(20496, 180, this);
                            for (int i = 0; i < 5 && app.getSlotValue(i) >= 0; i++) {
                                String name = new String(app.getSlotBytes(app.getSlotValue(i)));
                                prof.addEntry(name, app.getSlotValue(i));
                            }
                            app.pushObject(prof);
                        }
                        break;
                    }
                }
                break;
            }

            case 301: {
                // Prepare the option sprites according to the saved slots
                Sprite dsp = (Sprite) data;
                // The menu's sprites arrive one at a time with event 301. Items 4 and 5 each have
                // a layer-0 part and a layered part.
                switch (dsp.kind) {
                    case 3:
                        // Item 3 is never focusable; its layered part is dimmed
                        if (dsp.layer != 0) {
                            dsp.flags |= 0x10;
                            dsp.flags &= ~2;
                        } else {
                            dsp.flags &= ~2;
                        }
                        break;

                    case 4:
                        // Keep slot4/linked4 for dimming when no slot is saved
                        if (!this.interactive) {
                            dsp.layer = 0;
                            dsp.flags |= 1;
                        } else if (dsp.layer != 0) {
                            linked4 = dsp;
                            // With no saved slot, the layered part gets flag 0x10, and the layer-0
                            // part gets its image loaded again from its own imageId.
                            if (app.getSlotValue(0) < 0) {
                                linked4.flags |= 0x10;
                            }
                        } else {
                            slot4 = (AnimatedSprite) dsp;
                            if (app.getSlotValue(0) < 0) {
                                slot4.setImage(app.loadImage(slot4.imageId, 0));
                            }
                        }
                        break;

                    case 5:
                        // Keep slot5/linked5 for dimming when no slot is saved
                        if (!this.interactive) {
                            dsp.layer = 0;
                            dsp.flags |= 1;
                        } else if (dsp.layer != 0) {
                            linked5 = dsp;
                            if (app.getSlotValue(0) < 0) {
                                linked5.flags |= 0x10;
                            }
                        } else {
                            slot5 = (AnimatedSprite) dsp;
                            if (app.getSlotValue(0) < 0) {
                                slot5.setImage(app.loadImage(slot5.imageId, 0));
                            }
                        }
                        break;
                }
                break;
            }

            case 1401: {
                // Dialog result handler
                Dialog resultDialog = (Dialog) receiver;
                switch (resultDialog.action) {
                    case 177: {
                        // Slot picked: select it and continue
                        if (0 <= param && param < 5) {
                            app.popObject();
                            app.selectSlot(param);
                            app.pushObject(new Command(32784));
                        }
                        break;
                    }

                    case 180: {
                        // Slot picked for deletion: ask for confirmation
                        if (0 <= param && param < 5) {
                            app.popObject();
                            Dialog confirmDialog = new Dialog(20496, 181, this);
                            // The confirmation carries the picked slot as option 15, so the 181
                            // case receives it back as param.
                            confirmDialog.setOption(16, -1);
                            confirmDialog.setOption(15, param);
                            app.pushObject(confirmDialog);
                        }
                        break;
                    }

                    case 181: {
                        // Delete the slot
                        if (0 <= param && param < 5) {
                            app.deleteSlot(param);
                            // Once deleting leaves slot 0 negative, nothing is saved any more.
                            // Both items are dimmed as in event 301, focus moves on, updateSlots
                            // runs and bits 0x300000 are cleared.
                            if (app.getSlotValue(0) < 0) {
                                // all slots deleted - dim everything
                                linked4.flags |= 0x10;
                                slot4.setImage(app.loadImage(slot4.imageId, 0));
                                linked5.flags |= 0x10;
                                slot5.setImage(app.loadImage(slot5.imageId, 0));
                                nextFocus();
                                updateSlots();
                                flags &= ~0x300000;
                            }
                            // The confirmation dialog is popped whether or not any slots remain.
                            app.popObject();
                        }
                        break;
                    }
                }
                break;
            }
        }
        // Cases only break and never return early, so the superclass sees every event, including
        // those handled above.
        return super.handleEvent(receiver, type, data, param);
    }
}
