/*
 * Holds the game's shared state in static and instance fields and acts on it. It loads data tables
 * from streams, saves progress to a record store, dispatches numeric action codes, runs turn-end
 * and weekly updates, and draws rows, toggles and frames on a Surface. Most methods read and write
 * the same static arrays (stats, items, the action stacks, textTable), so an action taken in
 * handleAction changes what later draw and update calls see. Loaders must read fields in exactly
 * the order they were written. Saving builds the whole payload in memory before it replaces the
 * stored record.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Stack;
import java.util.Vector;
import javax.microedition.rms.RecordStore;

public class GameEngine extends MainCanvas {
    public static int selectedEntryPos;
    public static int selectedEntryId;
    public static DataTable auxTable;
    public static int auxIndex;
    public static int[] auxValues;
    public static int auxMode;
    public static int auxLimit;
    public static Vector items;
    public static Actor lastActor;
    public static String[] menuLabels;
    /**
     * Used as the game clock in milliseconds: updateWeeklyTime counts weeks from it,
     * isIntervalElapsed compares against it, and handleAction case 39 advances it.
     */
    public static long seed;
    public static boolean turnEnded;
    public static int[][] turnTable;
    public static int selectedIndex;
    public static int activeMember;
    public static Actor[] partyActors;
    public static boolean[] partyDisabled;
    public static Actor selectedActor;
    public static boolean selectionLocked;
    /**
     * Each frame is an Object[] whose element 2 holds the value that peekActionValue returns.
     */
    public static Stack actionStack;
    public static Stack pendingStack;
    public static int pendingIndex;
    public static byte[] typeCodes;
    public static int[] typeValues;
    public static String[] typeNames;
    public static boolean[] typeFlags;
    public static int typeCount;
    public static Vector typeList;
    public static byte typeMode;
    public static int typeIndex;
    public static DataTable typeTable;
    public static int[] levelSlots;
    public static long xelapsedMs;
    public static long xelapsed;
    public static DataTable textTable;
    /**
     * handleAction writes the action kind, value and flags into slots 2, 3 and 4 before it
     * activates group 2.
     */
    public static int[] pendingAction;
    public static int[] stats;
    public static byte[][] blobs;
    /**
     * Clock value of the last weekly payment, snapped to a whole-day boundary when it is set.
     */
    public static long lastWeekTime;
    public static final int[] xcodeTable;
    public static int[][] itemRows;
    public static int[][] itemExtras;
    public static String[] itemTitles;
    public static String[] itemDescriptions;
    public static byte activeLayer;
    public static int hudState;
    public static int activeGroup;
    public static int forcedIndex;
    public static int hudFrame;
    public static int[] sceneOps;
    public static int cacheState;
    public static int[][] gridCosts;
    public static int[][] gridFlags;
    public Vector sites;
    public int firstMessage;
    public int pageSize;
    public String title;
    public StringBuffer inputBuffer;
    public String footer;
    public int charCount;
    public char currentChar;
    public boolean inputActive;
    public boolean autoRepeat = true;
    public static int[] costs;
    public static int animFrame;
    public static boolean focused;
    public String[] optionLabels;
    public int[][] optionValues;
    /**
     * Holds int[] rows, and slot 5 of each row is the id of the target that owns the effect.
     */
    public Vector effectList;
    public Vector pendingEffects;
    public int count;
    public Vector eventQueue;
    public int[][] spellTable;
    public int spellColumn;
    public boolean spellReady;
    public Vector allEntities;
    public int[][] entryRows;
    public int[][] entryCols;
    public boolean listDirty;
    public int[][] actorSlots;
    public int zoomWidthMax;
    public int[][] eventRows;
    public boolean eventsPaused;
    public boolean eventsLocked;
    public int eventTimer;
    public boolean eventFlag;
    public int eventCursor;
    public int eventLimit;
    public boolean eventDone;
    public int eventCount;
    public int[][] stageRows;
    public int stageIndex;
    public boolean stageStarted;
    public boolean stageFinished;
    public int stageWidth;
    public int stageHeight;
    public int[][] bonusRows;
    public int[] bonusValues;
    public int[] bonusLimits;
    public String[] bonusNames;
    public int[] bonusIds;
    public Vector choiceList;
    public Vector choiceHistory;
    public static int[] columnWidths;
    public static int[][] columnData;
    public static String[][] columnLabels;
    public static int[][][] layoutData;
    public static int[][][][] layoutFrames;
    public static int[][][] layoutOffsets;
    public int[][] rowData;
    public int depth2 = 0;
    public int columnIndex = 0;
    public int stepIndex = 0;
    public int repeatCount = 0;
    public byte stepLimit = 4;
    public boolean endHandled = false;
    public int depth = 0;
    public boolean pendingExit;
    public static int[][] dataSlots;
    public static String[] dataNames;
    public static int[][][] dataRecords;
    public static String[][] dataTitles;
    public static String[][] choicesA;
    public static String[][] choiceNames;
    public int panelFrame;
    public int[][] cellGrid = null;
    public int[] cellBuffer = null;
    public static int[] statusBits;

    /** Removes the timeline entity whose targetId matches and its effects. */
    public final void removeEffect(int _targetsc) {
        int i = 0;
        // Only the first entity with a matching targetId is removed; the effects tied to that id
        // go with it, and any later duplicates stay in the list.
        while (i < allEntities.size()) {
            TimelineEvent te = (TimelineEvent) allEntities.elementAt(i);
            if (_targetsc == te.targetId) {
                allEntities.removeElementAt(i);
                removeEffectsFor(_targetsc);
                return;
            }
            i++;
        }
    }

    public final Object peekActionValue() {
        // Reads the top frame without popping it, so repeated calls return the same value until
        // the stack changes; an empty stack gives null.
        if (!actionStack.empty()) {
            Object[] frame = (Object[]) actionStack.peek();
            return frame[2];
        }
        return null;
    }

    public final void drawFrame(Surface surface, int i, int i2, int i3, int i4, int i5, int i6, int i7, int i8) {
        int i9 = i;
        int i10 = i2;
        int i11 = i3;
        int i12 = i4;
        // A fill colour of -1 skips the background fill, so only the border is drawn.
        if (-1 != i7) {
            surface.setColor(i7);
            surface.fillRect(i, i2, i3, i4);
        }
        // The inset adds i8 to x and y but subtracts it only once from width and height, so the
        // right and bottom edges stay where they were; for example, x=0, w=100, i8=4 gives x=4,
        // w=96, right edge still at 100.
        if (i8 > 0) {
            i9 += i8;
            i10 += i8;
            i11 -= i8;
            i12 -= i8;
        }
        // Draws four bars of thickness i5 in colour i6: left, right, top and bottom, each inside
        // the inset box.
        surface.setColor(i6);
        surface.fillRect(i9, i10, i5, i12);
        surface.fillRect(i9 + i11 - i5, i10, i5, i12);
        surface.fillRect(i9, i10, i11, i5);
        surface.fillRect(i9, (i10 + i12) - i5, i11, i5);
    }

    public final Actor createUnit(int kind, boolean variant, int level, int[] xp, int bpIndex) {
        Actor actor = createItem(kind, variant, level, xp);
        // A bpIndex of -1 means no explicit index was given, so the actor's own startEffect result
        // for its variant is used instead.
        int i2 = -1 != bpIndex ? bpIndex : actor.startEffect(actor.getVariant());
        if (actor != null) {
            // Queues a five-value record: the effect index, -1, 0, the new actor's uid and 0.
            notifyAll(i2, -1, 0, actor.uid, 0);
        }
        return actor;
    }

    public final void removeItem(Actor actor) {
        if (actor == null) {
            return;
        }
        // Clears lastActor first so it never keeps pointing at an actor that has been taken out of
        // items.
        if (actor == lastActor) {
            lastActor = null;
        }
        items.removeElement(actor);
        checkItemFlags(actor);
    }

    public final boolean isItemEnabled(Actor actor) {
        // Only the first party actor on the same sprite layer decides the result. It is enabled
        // when not disabled and it is either the active member or selectedIndex is not 4. If no
        // party actor shares the layer, the result is false.
        for (int i = 0; i < partyActors.length; i++) {
            if (partyActors[i].sprite.layer == actor.sprite.layer) {
                if (!partyDisabled[i] && (activeMember == i || 4 != selectedIndex)) {
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    public final byte getTypeByte(int idx) {
        // Reads only the first blob; sumTypeBytes combines the same column across several blobs.
        return blobs[0][idx];
    }

    public final byte sumTypeBytes(int i, int count) {
        // The running total is a byte, so sums past 127 wrap into the signed byte range.
        byte result = 0;
        for (int i3 = 0; i3 < count; i3++) {
            result += blobs[i3][i];
        }
        return result;
    }

    public final void drawHeaders(Surface surface) {
        drawPanelFrame(surface, panelFrame, 5, 170, 3, 27, 231, 6, 15463415, 172, 3, 238, 231, 10, 15463415, 145, 229, 51, 5);
        drawPanelFrame(surface, panelFrame, 6, 171, 3, 27, 241, 6, 15463415, 172, 3, 238, 241, 10, 15463415, 145, 239, 51, 5);
    }

    public final int currentSpellValue() {
        // Columns are grouped in threes per spell, and spellColumn*3 picks the first of its
        // triple; spellColumn 2 reads column 6 of the current row.
        return spellTable[currentSpellRow()][spellColumn * 3];
    }

    public final int rangeStart(int zoneType) {
        // Maps a zone type to the first value of its band: 0-4 gives 0, 5-9 gives 5, 10-21 gives
        // 10, 22-26 gives 22, and anything else gives -1. For example, 12 gives 10 and 27 gives
        // -1.
        if (zoneType >= 0 && zoneType <= 4) {
            return 0;
        }
        if (zoneType >= 5 && zoneType <= 9) {
            return 5;
        }
        if (zoneType >= 22 && zoneType <= 26) {
            return 22;
        }
        if (zoneType < 10 || zoneType > 21) {
            return -1;
        }
        return 10;
    }

    public final void drawRow(Surface surface, int x, int y, int size, int h, int i, boolean selected) {
        // A selected row gets a band 240 wide and 11 high drawn just below y, and its text is
        // drawn in the first colour instead of the second.
        if (selected) {
            surface.setColor(12986646);
            surface.fillRect(0, y + 1, 240, 11);
        }
        // The string id comes from the copied stats when an override is active, otherwise from
        // column i of gridCosts row 13.
        String text = stringAt(hasStatOverride() ? copyStats()[i] : gridCosts[13][i]);
        MainCanvas.drawText(surface, text, 2, x + 1, y, 20, selected ? 16777215 : 4141378);
    }

    public final void drawToggle(Surface surface, int i, int i2, int i3, int i4, int i5, boolean z) {
        // Slot 8 draws nothing.
        if (8 == i5) {
            return;
        }
        // Row 0: shift up 1 px
        if (i5 == 0) {
            i2--;
        }
        boolean isbp = isHeroSlot(i5);
        if (z) {
            // Hero slots place the arrows 20 px either side of 186; other slots place them around
            // 156, at a distance taken from the width of frame 768.
            int arrowOffset = isbp ? 20 : 58 - MainCanvas.frameWidth(768) - 1;
            int arrowCenter = isbp ? 186 : 156;
            boolean blinking = animFrame > 0;
            surface.setColor(7175315);
            surface.fillRect(i, i2 - i4 / 2, i3, i4);
            // While animFrame is positive, one arrow switches to its alternate sprite: the left
            // one when not focused, the right one when focused.
            MainCanvas.drawSprite(surface, blinking && !focused ? 771 : 768, arrowCenter - arrowOffset, i2);
            MainCanvas.drawSprite(surface, blinking && focused ? 770 : 769, arrowCenter + arrowOffset, i2);
        }
        if (isbp) {
            surface.setColor(iconFor(i5));
            surface.fillRect(171, i2 - 5, 31, 11);
            surface.setColor(6780293);
            surface.drawRect(171, i2 - 5, 31, 11);
        }
        // Bit 0 of the slot's cost picks the text colour for an unselected row; a selected row
        // always uses the first colour.
        boolean z2 = (costs[i5] & 1) != 0;
        MainCanvas.drawText(surface, stringAt(getEffectId(i5)), 2, isbp ? 131 : 156, i2 + 1, 3, z ? 16765440 : z2 ? 4076607 : 8421504);
    }

    public final void setBonusValue(int i, int i2) {
        // Only the high 16 bits of i choose the bonus index; for example, packPair(3, 7) = 196615
        // writes bonusValues[3].
        bonusValues[unpackHigh(i)] = i2;
    }

    public final boolean advanceStep(boolean z) {
        // The step advances only once columnIndex, which incrementSteps raises, equals the count
        // used at the current depth, unless z forces it. columnIndex then starts again at 0.
        if (countUsed(depth2) != columnIndex && !z) {
            return false;
        }
        depth2++;
        columnIndex = 0;
        return true;
    }

    public final void resetInput3() {
        pendingIndex = 0;
    }

    public final void saveToRecordStore() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            // Writes the marker byte 66 first, then the state and the items; the reader has to
            // expect this order.
            dos.writeByte(66);
            writeState(dos);
            writeItems(dos);
            // The whole payload is serialised before the old store is deleted, so an exception
            // while writing leaves the previous save in place.
            byte[] data = bos.toByteArray();
            try {
                // Deleting first means the store holds a single record after addRecord.
                RecordStore.deleteRecordStore("hollywood");
            } catch (Exception e) {
                // Ignore if record doesn't exist
            }
            RecordStore rs = RecordStore.openRecordStore("hollywood", true);
            rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
        } catch (Exception e) {
            // ignore save failure
        }
    }

    public final boolean isSelectedTarget(int i) {
        // Needs a positive zoomWidthMax and an entity for it whose index equals i.
        if (0 >= zoomWidthMax || i != findEntity(zoomWidthMax).index) {
            return false;
        }
        return true;
    }

    public final void drawPanel2(Surface surface) {
        drawStatus(surface, 24);
    }

    public final boolean hasPendingActions() {
        // True while either the action stack or the pending stack holds anything.
        if (actionStack.empty() && pendingStack.empty()) {
            return false;
        }
        return true;
    }

    public final String describeStats(int kind) {
        // A kind of -1 means there is nothing to describe, so the result is null rather than an
        // empty string.
        if (-1 == kind) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        int[] messageIds = {104, 105, 106, 107, 108, 109, 110, 111};
        int[] requirements = findRow(kind);
        int offset = 7;
        // Walks requirement columns 7 to 14. Column c is checked against stats[c-6] and labelled
        // with messageIds[c-7], and zero requirements are skipped.
        while (true) {
            if (requirements[offset] != 0) {
                int statIdx = offset - 7 + 1;
                // Message 242 is used when the stat meets the requirement, 243 when it falls
                // short; for example, requirements[9]=5 with stats[3]=4 gives idx 1 and message
                // 243.
                int idx = stats[statIdx] >= requirements[offset] ? 0 : 1;
                sb.append("\n ");
                String messageId = stringAt(idx != 0 ? 243 : 242);
                sb.append(MainCanvas.formatString(messageId, new Object[]{Integer.toString(requirements[offset]), stringAt(messageIds[offset - 7])}));
            }
            offset++;
            if (offset > 14) {
                break;
            }
        }
        return sb.toString();
    }

    public final void applyTurnEnd() {
        // The value gathered in stats[12] this turn moves into stats[13], and stats[12] starts
        // again from 0.
        stats[13] = stats[12];
        stats[12] = 0;
        // Above 66 stats[5] gets clampStat(-1), from 34 to 66 it gets clampStat(2), and at 33 or
        // below stats[5] is left as it is.
        if (stats[13] > 66) {
            stats[5] = clampStat(-1);
        } else if (stats[13] > 33) {
            stats[5] = clampStat(2);
        }
        refreshCaches();
        updateWeeklyTime();
        refreshLayout();
        clearCardFlags();
        nextAnimStep();
        // The flag is set only after every update step has run.
        turnEnded = true;
    }

    public final void updateWeeklyTime() {
        for (int i = 0; i < levelSlots.length; i++) {
            updateLevel(i);
        }
        // Whole weeks elapsed since the last weekly update
        int week = (int) ((seed - lastWeekTime) / 604800000L);
        int code = 0;
        // Week 0 returns at once, and week 2 dispatches action 20 and returns. Week 1 (code 41)
        // and any other count (code 0) go on to the payment check.
        switch (week) {
            case 0:
                return;
            case 1:
                code = 41;
                break;
            case 2:
                dispatchAction(20, null);
                return;
        }
        // Payment is week times computeTier taken from stats[9]; for example, week 1, tier 3 and
        // stats[9]=5 pays 3 and dispatches 40, while stats[9]=2 dispatches 41.
        if (stats[9] >= week * computeTier()) {
            // Integer division by the milliseconds in a day snaps the stored time down to the
            // start of the current day.
            lastWeekTime = (seed / 86400000L) * 86400000L;
            addStatChange(9, -week * computeTier(), 0, Integer.MAX_VALUE);
            clearPending2();
            dispatchAction(1, new Object[]{new Integer(40), new Integer(0)});
        } else {
            dispatchAction(1, new Object[]{new Integer(code), new Integer(0)});
        }
    }

    public final boolean hasEnoughStats() {
        for (int i = 18; i <= 21; i++) {
            if (stats[1 + i - 18] < levelThreshold(i, 1)) {
                return false;
            }
        }
        return true;
    }

    public final boolean isIntervalElapsed() {
        // Becomes true once the clock reaches xelapsedMs + xelapsed; with 1000 and 500 that is any
        // seed of 1500 or more.
        if (seed < xelapsedMs + xelapsed) {
            return false;
        }
        return true;
    }

    public final void notifyAll(int i, int i2, int i3, int i4, int i5) {
        // Pushes the five values as one record in the order given; callers rely on this order,
        // such as createUnit's (effect, -1, 0, uid, 0).
        textTable.push(i);
        textTable.push(i2);
        textTable.push(i3);
        textTable.push(i4);
        textTable.push(i5);
    }

    public final boolean handleAction(int kind, int value, int flags) {
        // Cases that return skip the common tail. Cases that break, and unknown kinds, fall
        // through to store kind, value and flags in pendingAction and activate group 2. Every path
        // returns true.
        switch (kind) {
            case 0:
                removeItem(findItem(value));
                return true;
            case 1:
                if (flags == 0) {
                    requestState(value);
                } else {
                    nextSpell();
                }
                return true;
            case 5:
                handleTouchMenu();
                dispatchCallById(11);
                return true;
            case 6: {
                Object[] state = {new Integer(value), new Integer(0)};
                // When flags names an item that has flag 5, the state gets a third element with
                // that item's typeId.
                if (flags != 0) {
                    Actor item = findItem(flags);
                    if (item != null && item.hasFlag(5)) {
                        state = new Object[]{new Integer(value), new Integer(0), new Integer(item.typeId)};
                    }
                }
                dispatchAction(1, state);
                return true;
            }
            case 7:
                getEntry(value);
                return true;
            case 8:
                selectedEntryId = value;
                selectedEntryPos = 0;
                dispatchAction(11, null);
                return true;
            case 10:
                appendText(stringAt(value));
                return true;
            case 11:
                dispatchAction(15, new Object[]{new Integer(hasSession() ? 1 : 0), new Integer(value)});
                return true;
            case 14:
                dispatchAction(5, new Object[]{new Integer(value), new Integer(flags)});
                return true;
            case 16:
                applyBonus(value);
                return true;
            case 17:
                enterStage(value);
                return true;
            case 18:
                // The roll gives 1 to 100, so flags acts as a percent chance; flags 30 calls
                // getEntry about 30 times in 100.
                if (MainCanvas.nextRandomBounded(100) + 1 <= flags) {
                    getEntry(value);
                }
                return true;
            case 19:
                // If any item already has typeId equal to flags, nothing else happens; otherwise
                // flags becomes forcedIndex before getEntry.
                for (int i = 0; i < items.size(); i++) {
                    if (flags == ((Actor) items.elementAt(i)).typeId) {
                        return true;
                    }
                }
                forcedIndex = flags;
                getEntry(value);
                return true;
            case 20:
                setStatusPair(1, 0);
                setFlag(value);
                return true;
            case 23:
                dispatchAction(value, new Object[0]);
                return true;
            case 24: {
                TimelineEvent entry = findEntity(zoomWidthMax);
                if (entry != null) {
                    forcedIndex = entry.index;
                    // Only the first item with the entity's index is removed before the new entry
                    // is fetched.
                    for (int i = 0; i < items.size(); i++) {
                        Actor item = (Actor) items.elementAt(i);
                        if (item.typeId == forcedIndex) {
                            removeItem(item);
                            break;
                        }
                    }
                    getEntry(value);
                }
                return true;
            }
            case 29:
                applyEffect();
                return true;
            case 32:
                finishRound();
                return true;
            case 33:
                if (flags != 0) {
                    SoundPlayer.releasePlayer();
                }
                SoundPlayer.pendingTrack = value;
                return true;
            case 37:
            case 47:
                advanceRound();
                return true;
            case 38:
                resetTimers();
                break;
            case 39:
                // Value 0 marks the entity as repeating, moves the clock forward by its slot 14
                // ticks and advances the round. Any other value skips the phase and falls through
                // to the common tail.
                if (value == 0) {
                    TimelineEvent entry = findEntity(zoomWidthMax);
                    if (entry != null) {
                        entry.repeating = true;
                        seed += ticksFor(actorSlots[entry.flag][14]);
                    }
                    advanceRound();
                    return true;
                }
                skipPhase();
                break;
            case 40:
                finishLevel(true);
                return true;
            case 41:
                setLevel(value);
                return true;
            case 44:
                finishLevel(false);
                break;
            case 45:
                // Only the first request is recorded; later ones return before reaching the tail.
                if (pendingExit) {
                    return true;
                }
                pendingExit = true;
                break;
            case 46:
                repeatCount++;
                // On the third repeat a notification with code 44 is queued and the tail is
                // skipped.
                if (repeatCount >= 3) {
                    notifyAll(0, -1, 44, 0, 0);
                    return true;
                }
                break;
            case 48:
                closeRound();
                // The slot table and paths are rebuilt only when repeatCount is 0.
                if (repeatCount == 0) {
                    initSlotTable((byte) value);
                    buildPaths();
                }
                if (1 != activeGroup) {
                    dispatchAction(8, null);
                }
                return true;
            case 81:
            case 83:
            case 85:
                endHandled = true;
                break;
            case 90:
                repeatCount++;
                // When the count reaches the total, a code 91 notification carrying depth + 1 is
                // queued instead of storing the action.
                if (getCount() == getTotal()) {
                    notifyAll(0, -1, 91, 0, depth + 1);
                    return true;
                }
                break;
            case 91: {
                int remaining = 0;
                // The remainder drops in even steps across getCount repeats; with threshold 10,
                // getCount 5 and repeatCount 2, remaining = 10 - 20/5 = 6 and value becomes 1. A
                // remainder of 0 turns the active state off and gives value 2, and an untouched
                // remainder gives value 0.
                if (1 == repeatCount) {
                    remaining = levelThreshold(selectedIndex, 2) - 1;
                } else {
                    remaining = levelThreshold(selectedIndex, 2) - (repeatCount * levelThreshold(selectedIndex, 2)) / getCount();
                }
                if (remaining == 0) {
                    setActiveState(false);
                    value = 2;
                } else if (levelThreshold(selectedIndex, 2) == remaining) {
                    value = 0;
                } else {
                    value = 1;
                }
                // repeatCount now holds the remainder instead of the repeat counter, and the value
                // set above is what gets stored in the tail.
                repeatCount = remaining;
                break;
            }
            case 92:
                setActiveState(true);
                return true;
            case 100:
                resetPage();
                MainCanvas.pendingEvent = value;
                return true;
            case 101:
                advanceRound();
                return true;
            case 112:
                dispatchCallById(value);
                break;
            default:
                break;
        }
        pendingAction[2] = kind;
        pendingAction[3] = value;
        pendingAction[4] = flags;
        activateGroup((byte) 2);
        return true;
    }

    public final void removeEffectsFor(int i) {
        // Remove every effect whose slot 5 holds the target id
        for (int i2 = 0; i2 < effectList.size(); i2++) {
            int[] a = (int[]) effectList.elementAt(i2);
            if (a[5] == i) {
                effectList.removeElementAt(i2);
                // Stepping back keeps the loop on the element that shifted down into the removed
                // slot.
                i2--;
            }
        }
    }

    public final void incrementSteps() {
        columnIndex++;
    }

    public final boolean canAfford(int i) {
        // For i up to 3 it is true while stats[1+i] is still below levelThreshold(10+i, 1); for
        // example, i=2 compares stats[3] with threshold 12.
        if (i <= 3) {
            if (stats[1 + i] >= levelThreshold(10 + i, 1)) {
                return false;
            }
            return true;
        }
        // For larger i it also sets selectedIndex to 10+i as a side effect, and the result depends
        // only on countItems reaching 10.
        selectedIndex = 10 + i;
        if (countItems() < 10) {
            return false;
        }
        return true;
    }

    public final boolean isFreeSlot(int i) {
        for (int i2 = 0; i2 < choiceList.size(); i2++) {
            // choiceList holds Integer codes, and a slot is free when no decoded code equals it.
            if (decodeSlot(((Integer) choiceList.elementAt(i2)).intValue()) == i) {
                return false;
            }
        }
        return true;
    }

    public final void readTypes(DataInputStream dataInputStream) throws IOException {
        // The count is read as a short and narrowed to a byte, so it has to fit within 127.
        byte b = (byte) dataInputStream.readShort();
        typeCodes = new byte[b];
        typeValues = new int[b];
        typeNames = new String[b];
        typeFlags = new boolean[b];
        // Each entry reads a byte code, an int value, an int string id resolved through stringAt,
        // and a boolean flag.
        for (int i = 0; i < b; i++) {
            typeCodes[i] = dataInputStream.readByte();
            typeValues[i] = dataInputStream.readInt();
            typeNames[i] = stringAt(dataInputStream.readInt());
            typeFlags[i] = dataInputStream.readBoolean();
        }
    }

    public final void readItems(DataInputStream dataInputStream) throws IOException {
        short readShort = dataInputStream.readShort();
        itemRows = new int[readShort][];
        itemExtras = new int[readShort][];
        itemTitles = new String[readShort];
        itemDescriptions = new String[readShort];
        for (int i = 0; i < readShort; i++) {
            itemRows[i] = new int[5];
            // Row layout: [0] is the xcodeTable entry for the stored int, [1] is the item's own
            // index, and [2] and [3] are raw ints. The title and description ids come next in the
            // stream, before [4].
            itemRows[i][0] = xcodeTable[dataInputStream.readInt()];
            itemRows[i][1] = i;
            itemRows[i][2] = dataInputStream.readInt();
            itemRows[i][3] = dataInputStream.readInt();
            itemTitles[i] = stringAt(dataInputStream.readInt());
            itemDescriptions[i] = stringAt(dataInputStream.readInt());
            itemRows[i][4] = dataInputStream.readInt();
            // A short count gives the length of each item's extras, followed by that many ints.
            itemExtras[i] = new int[dataInputStream.readShort()];
            for (int i2 = 0; i2 < itemExtras[i].length; i2++) {
                itemExtras[i][i2] = dataInputStream.readInt();
            }
        }
    }

    public final void clearCache() {
        sceneOps = null;
        cacheState = 5;
    }

    public final void setTextFromArray(Object text) {
        setText(((String[]) text)[0]);
        title = ((String[]) text)[1];
        // Soft key 4 is offered only when the wrapped lines exceed one page. Element 0 must be
        // non-null, because setText leaves sites null for null text.
        super.pushSoftKeys(11, sites.size() > pageSize ? 4 : -1);
    }

    public final void setText(String str) {
        if (str == null) {
            sites = null;
            return;
        }
        firstMessage = 0;
        // A page is as many font 3 lines as fit in 256 px; a font height of 16 gives 16 lines.
        pageSize = 256 / MainCanvas.fontHeight(3);
        // Wraps to 215 px in font 3, and the scroll position above starts again at the first line.
        sites = MainCanvas.wrapText(str, 3, 215);
    }

    public final void resetTextState(boolean z) {
        currentChar = (char) 0;
        // The buffer starts from the current label text, and footer keeps a copy of that starting
        // text.
        inputBuffer = new StringBuffer(buildLabelText());
        footer = inputBuffer.toString();
        this.charCount = 16;
        this.inputActive = false;
        autoRepeat = z;
    }

    public final void readState(DataInputStream dataInputStream) throws IOException {
        // The four sections are read in this fixed order and must match how they were written.
        loadProgressRows(dataInputStream);
        readReserved(dataInputStream);
        readLines(dataInputStream);
        loadExtra(dataInputStream);
        count = 0;
    }

    public final int stepsRemaining() {
        // Index 18 and above counts from 18, and anything lower counts from 14; both 20 and 16
        // give 2.
        if (selectedIndex >= 18) {
            return selectedIndex - 18;
        }
        return selectedIndex - 14;
    }

    public final int countFlaggedRows(int[] values, int index) {
        // A row index of -1 means no flag row applies, so index is returned unchanged.
        if (-1 == values[2]) {
            return index;
        }
        // Starting at -1 makes the result the zero-based position among flagged cells; flags
        // [1,0,1,1] with index 2 count two flagged cells and give 1.
        int flaggedCount = -1;
        for (int i = 0; i <= index; i++) {
            if ((1 & gridFlags[values[2]][i]) != 0) {
                flaggedCount++;
            }
        }
        return flaggedCount;
    }

    public final void readPrimary(DataInputStream dIn) throws IOException {
        // Header, bonuses, actor rows and grid are read in this fixed order.
        readHeader(dIn);
        readBonuses(dIn);
        readActorRows(dIn);
        readGrid(dIn);
    }

    /** Packs two values into one int, the first in the high 16 bits. */
    public final int packPair(int hi, int lo) {
        // lo must lie between 0 and 65535, because any higher or sign bits would be ORed into the
        // high half; packPair(3, 7) gives 196615.
        return (hi << 16) | lo;
    }

    public final int unpackHigh(int packed) {
        // The arithmetic shift keeps the sign of a negative high value and drops the low 16 bits.
        return packed >> 16;
    }

    public final void readCharacters(DataInputStream dataInputStream) throws IOException {
        short readShort = dataInputStream.readShort();
        dataSlots = new int[readShort][1];
        dataNames = new String[readShort];
        dataRecords = new int[readShort][][];
        dataTitles = new String[readShort][];
        choicesA = new String[readShort][];
        choiceNames = new String[readShort][];
        for (int i = 0; i < readShort; i++) {
            dataSlots[i][0] = dataInputStream.readByte();
            dataNames[i] = stringAt(dataInputStream.readInt());
            short readShort2 = dataInputStream.readShort();
            // Each record has ten slots: [0] int, [1] to [6] bytes, [7] int, [8] and [9] shorts,
            // followed by a title string id.
            dataRecords[i] = new int[readShort2][10];
            dataTitles[i] = new String[readShort2];
            for (int i2 = 0; i2 < readShort2; i2++) {
                dataRecords[i][i2][0] = dataInputStream.readInt();
                for (int i4 = 1; i4 < 7; i4++) {
                    dataRecords[i][i2][i4] = dataInputStream.readByte();
                }
                dataRecords[i][i2][7] = dataInputStream.readInt();
                dataRecords[i][i2][8] = dataInputStream.readShort();
                dataRecords[i][i2][9] = dataInputStream.readShort();
                dataTitles[i][i2] = stringAt(dataInputStream.readInt());
            }
            // Two string lists follow each character's records, each with a short count and then
            // string ids.
            choicesA[i] = new String[dataInputStream.readShort()];
            for (int i6 = 0; i6 < choicesA[i].length; i6++) {
                choicesA[i][i6] = stringAt(dataInputStream.readInt());
            }
            choiceNames[i] = new String[dataInputStream.readShort()];
            for (int i8 = 0; i8 < choiceNames[i].length; i8++) {
                choiceNames[i][i8] = stringAt(dataInputStream.readInt());
            }
        }
        // Caches are built only after every character has been read.
        buildCaches();
    }
}
