/*
 * Starts levels, draws frames and keeps the game's stats, slots, menus, choices and timeline
 * entities, mostly through static fields shared by every caller. The two start methods choose a
 * row of constTable as scratch, report progress and read level tables and page data from one
 * stream of "/Levels.bin", in that order. dispatchFrame sets dirty3 and isSecondPass and clears
 * sceneBuffer; the actors it draws then call queueDrawRequest, which draws at once or fills
 * sceneBuffer for the final flush. Stat changes are queued in pendingRequests rather than written
 * to stats, and timeline events are found in allEntities by their targetId.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Image;

// One part of the game engine class. This part covers level loading and start-up,
// the per-frame dispatch, and helpers for stats, slots, menus and choices.
// Members used here but declared in other parts:
//   public final void showPage(int page)
//   public final int findStringIndex(int tableId, int key)
//   public final void setProgressRange(int start, int end)
//   public final void refreshView()
//   public final void drawSprite(Surface surface, DataTable table, int index)
//   public final void buildCaches()
//   public final boolean hasOpenDialog()
//   public final void updateCenter(boolean reset)
//   public final void loadCardSet(int slot)
//   public final void refreshModes()
//   public final void recordScore(TimelineEvent event)
//   public final boolean applyCostRules(int a, int b, long c, int d, int[][] rules)
//   public final void adjustSlot(int slot)
//   public final int currentPhaseIndex()
//   public final boolean checkSlot(int a, int b, int c, int d)
//   public final void initTables()
//   public final void onSlotChanged(int slot)
//   public final void addTwoHours()
//   public final int indexToId(int value)
//   public final void setSlot(int[] values, int slot)
//   public final void dispatchAction(int action, Object[] args)
//   public final void applySnapshot(int[] values)
//   public final void refreshGrid(int a, int b, int c, int d)
//   public final int getSlotValue(int index)
//   public final void loadTables(DataInputStream stream) throws IOException
//   public final void setDirty(boolean dirty)
//   public final void clearUndo()
//   public final TimelineEvent currentEvent()
//   public final void onFinish()
//   public final int idOf(int value)
//   public final void setRunning(boolean running)
//   private final boolean markPending(int kind, int index)
//   public final void applyValues(Actor actor, int[] values)
//   public final void readPageData(DataInputStream stream) throws IOException
//   public static String stringAt(int index)
//   public final int decodeSlot(int index)
//   public final void setEnabled(boolean enabled)
//   public final void tick(int value)
//   public final void insertEvent(TimelineEvent event)
//   public final void ensureCache()
//   public final void selectItem(int slot)
//   public final void showDetail(int slot)
//   public final boolean isOverflow(int index)
//   public final void removeEffect(int id)
//   public final byte getTypeByte(int index)
//   public final void saveToRecordStore()
//   public final boolean isIntervalElapsed()
//   public final void notifyAll(int a, int b, int c, int d, int e)
//   public final void clearCache()
//   public final int stepsRemaining()
//   public final void checkExit()
//   public final void popCall()
//   public final void handleKey(int key)
//   public static long toMillis(int a, int b, int c, int d)
//   public final int clampedValue(int a, int b, int c)
//   public final void nextLevel()
//   also: readStatRow, finishSequence, clearSlots, resetMarks, buildChoiceTable, tagOf, syncSelection
@SuppressWarnings({ "rawtypes", "unchecked" })
public class GameEngine extends MainCanvas {
    public static final int[][] linkTable;
    public static GameEngine instance2;
    // Used only by computeStat and computeOffset (entries 1, 3, 4 and 6), and replaced by
    // startLevelOne and startLevelCurrent with row 1 or row 0 of constTable.
    public static int[] centroidSums;
    public static int[] scoreTable;
    public static int flags;
    public static int scrollX;
    public static int dayOffset;
    public static int selectedIndex2;
    public static Level bonusTarget;
    public static int centerX;
    public static int centerY;
    public static int clipWidth;
    public static int clipHeight;
    public static int cameraX;
    public static int phase;
    // Set by dispatchFrame on every call and read by queueDrawRequest to choose between drawing a
    // sprite at once and queuing it.
    public static boolean dirty3;
    public static boolean isSecondPass;
    // Holds queued sprites as records of five ints: x, y, frame, depth and palette index, so
    // offsets into its values always step by 5.
    public static DataTable sceneBuffer;
    public static int pendingCount;
    public static int stage2;
    public static int mode2;
    public static int currentIndex;
    public static int[] textIds;
    public static int[] lastArgs;
    public static Vector actors;
    public static Actor focusItem;
    public static short[] slotShorts;
    public static int loadedCount;
    public static int[][] dataRows;
    public static int[] rowCounts;
    public static boolean isDirty;
    public static int[] currentChoice;
    public static int[] choiceCosts;
    public static Stack commandStack;
    public static int checksum;
    public static byte[] buffer3;
    public static int[] counts;
    public static String[] labels;
    public static byte mode;
    public static int counter3;
    public static Vector events;
    public static byte level2;
    public static boolean active2;
    public static DataTable conditionTable;
    public static DataTable cellTable;
    public static boolean changed;
    public static int countA;
    public static int countB;
    public static int[] levelCounters;
    public static int[][][] gateRules;
    // Next free row of pendingRequests; addStatChange writes at this row and then increments it.
    public static int dispatchCount;
    // Rows of two ints, a stat index and the signed change queued for it by addStatChange.
    public static int[][] pendingRequests;
    public static int[][][] phaseValues;
    public static int[][] valueRows;
    public static short[][][] pageData;
    public static DataTable textTable;
    public static String header;
    public static int[] stats;
    public static int[] baseValues;
    public static int[][] groups;
    public static byte flagB;
    public static byte flagA;
    public static boolean isRunning;
    public int focusGroup;
    public static Actor canvas;
    public static int direction;
    public static boolean needsRefresh;
    public static boolean isReady;
    public static Vector candidates2;
    public static int[][] costTable2;
    public int drawState;
    public int counter2;
    public boolean blinkState;
    public int lastBlinkTime;
    public boolean quietMode;
    public static int[] actionIds;
    public boolean enabledState = true;
    // Each entry packs a type in its low 16 bits and a variant in the bits above; choiceIndex
    // holds one cursor per group into these rows.
    public static int[][] choiceTable;
    public static int[] choiceIndex;
    public static int choiceGroup;
    public static boolean focused;
    public static Image background2;
    public int[][] requirements;
    public String[] names2;
    public String[] descriptions;
    public int[][] gridCosts;
    public int[][] slotLimits;
    public Vector effectList;
    public Vector deferredEntities;
    public int currentMode = -1;
    public boolean cardsLoaded;
    public int[] altBuffer;
    public Vector cards;
    public Vector activeIndices;
    public int lastIndex = -1;
    public static int[] costTable;
    public static int[] bonusTable;
    public int[] itemSlots;
    public String[] animNames;
    public int[] slotOrder;
    public int animPhase = -3;
    public int animCounter = 7;
    public int[] buffer = new int[18];
    public Vector allEntities;
    // Last id handed out by registerEntity; the id is incremented before use, so with the default
    // of 0 the first id is 1.
    public int entityCounter;
    public int[][] coordA;
    public int homeLocation;
    public boolean blinkFlag;
    public boolean editing;
    public int counterA;
    public int currentLevel2;
    public boolean bonusFlag;
    public int counter;
    public int[][] layoutGrid;
    public int baseCost;
    public boolean alertSent;
    public boolean alertLate;
    public int bonusCost;
    public int brightness;
    public String[] names;
    public int[] bonusLevels;
    public Vector choiceList;
    public Vector choiceSecond;
    public static int[][][] dayTables;
    public static int[][][] altTables;
    public int[][] pageGrid;
    public int depth2 = 0;
    public int columnIndex = 0;
    public int dayIndexCopy = 0;
    public int repeatCount = 0;
    public boolean exitNotified;
    public int[][] menuItems;
    public boolean pendingExit;
    public static String[] itemLabels;
    public Vector pendingCalls = null;
    public int[][] callArgs = null;
    public static int[] modes;
    public Actor currentPlayer;
    public static final int[][] constTable;
    public static int[] scratch;

    // True when column 3 of row equals column 1 of any layoutGrid row; an empty layoutGrid always
    // gives false.
    public final boolean isMatchingRow(int[] row) {
        for (int index = 0; index < layoutGrid.length; index++) {
            if (row[3] == layoutGrid[index][1]) {
                return true;
            }
        }
        return false;
    }

    public final void registerEntity(TimelineEvent event) {
        // Pre-increment gives each registered event a fresh id that findEntity can later match.
        event.targetId = ++entityCounter;
        insertEvent(event);
    }

    // Linear scan of allEntities by targetId; returns the first match, or null when no event has
    // that id.
    public final TimelineEvent findEntity(int id) {
        for (int index = 0; index < allEntities.size(); index++) {
            TimelineEvent event = (TimelineEvent) allEntities.elementAt(index);
            if (id == event.targetId) {
                return event;
            }
        }
        return null;
    }

    public final void idle() {}

    public final int[] copyStats() {
        // Returns the modes array itself, so changes made by the caller are seen by
        // handleMenuAction.
        return modes;
    }

    public final boolean isLevelCapped(int index) {
        // False only when the type byte has reached a non-negative counter; a negative counter
        // always counts as capped. With counter 3, a type byte of 5 gives false and a type byte of
        // 2 gives true.
        if (getTypeByte(index) >= levelCounters[index] && levelCounters[index] >= 0) {
            return false;
        }
        return true;
    }

    public static int computeStat(int x, int y, int z) {
        // Sums two MainCanvas.fixedMul products with scratch entries 1 and 3, shifts the sum right
        // by 16, then subtracts z shifted right by 12; for example z = 8192 takes 2 off the
        // result.
        return (MainCanvas.fixedMul(x, scratch[1]) + MainCanvas.fixedMul(y, scratch[3]) >> 16) - (z >> 12);
    }

    public static int computeStat(int[] point) {
        return computeStat(point[0], point[1], point[2]);
    }

    public static long secondsToMillis(int seconds) {
        // The long literal forces a long multiplication, so 3,000,000 seconds gives 3,000,000,000
        // ms without int overflow.
        return seconds * 1000L;
    }

    public final void sortSlots() {
        int size = choiceSecond.size();
        // The first size entries stand for the items of choiceSecond, as (index + 1) << 16; the
        // last three hold consecutive rotation positions starting at animPhase, reduced by the
        // remainder with animNames.length.
        slotOrder = new int[3 + size];
        for (int index = 0; index < slotOrder.length; index++) {
            if (index < size) {
                slotOrder[index] = index + 1 << 16;
            } else {
                slotOrder[index] = (animPhase + index - size) % animNames.length;
            }
        }
        // Exchange sort that swaps whenever a later entry has the larger getSlotValue, leaving
        // slotOrder in descending value order; entries with equal values may change their relative
        // order.
        for (int first = 0; first < slotOrder.length; first++) {
            for (int second = first + 1; second < slotOrder.length; second++) {
                if (getSlotValue(slotOrder[first]) < getSlotValue(slotOrder[second])) {
                    swapElements(slotOrder, first, second);
                }
            }
        }
    }

    public final int getCurrentEntry() {
        // Column 0 of a pageGrid row is skipped here just as countUsed skips it, so columnIndex 0
        // names column 1.
        return pageGrid[depth2][1 + columnIndex];
    }

    public final void handleKeyAction(int key) {
        // Key 6 does not return early: after the notification it reaches the key 1 check and
        // returns there.
        if (key == 6 && pendingExit) {
            notifyAll(0, -1, 38, 100, 0);
        }
        if (key != 1) {
            return;
        }
        // Only menu rows whose column 5 is 0 have their column 2 value checked.
        for (int index = 0; index < menuItems.length; index++) {
            if (menuItems[index][5] == 0) {
                checkSlot(-1, 200, menuItems[index][2], 0);
            }
        }
    }

    // Moves the cursor of the current group to the next entry of another type,
    // then as far as the last entry of that type with the same variant.
    public final void cycleSelection(boolean forward) {
        int current = choiceTable[choiceGroup][choiceIndex[choiceGroup]];
        // The arithmetic shift keeps the sign of the high half, so the variant can be negative.
        int currentType = current & 0xffff;
        int currentVariant = current >> 16;
        int targetType = -1;
        int result = choiceIndex[choiceGroup];
        // At most length - 1 steps, so the walk never comes back to the starting entry; with one
        // entry nothing moves.
        for (int step = 1; step < choiceTable[choiceGroup].length; step++) {
            if (forward) {
                choiceIndex[choiceGroup] = choiceTable[choiceGroup].length - 1 == choiceIndex[choiceGroup] ? 0 : choiceIndex[choiceGroup] + 1;
            } else {
                choiceIndex[choiceGroup] = choiceIndex[choiceGroup] == 0 ? choiceTable[choiceGroup].length - 1 : choiceIndex[choiceGroup] - 1;
            }
            int entry = choiceTable[choiceGroup][choiceIndex[choiceGroup]];
            int type = entry & 0xffff;
            int variant = entry >> 16;
            if (-1 == targetType) {
                // Type 15 and the current type are passed over when choosing the target type.
                if (15 != type && currentType != type) {
                    targetType = type;
                    result = choiceIndex[choiceGroup];
                }
            } else if (targetType == type && variant == currentVariant) {
                result = choiceIndex[choiceGroup];
                break;
            }
        }
        // When no other type turns up, result still holds the starting index and the cursor does
        // not move.
        choiceIndex[choiceGroup] = result;
    }

    public final boolean addStatChange(int stat, int delta, int floor, int limit) {
        int value = stats[stat];
        int upper;
        // Once the stat has reached a limit other than -1, upper equals the current value and
        // increases are cut off.
        if (-1 != limit && value >= limit) {
            upper = value;
        } else {
            upper = value + delta;
        }
        // floor bounds the result from below, unless the stat already lies under floor, in which
        // case the current value is the bound, so a decrease can never pass it.
        int min = Math.min(value, floor);
        int max = Math.max(Math.min(value + delta, upper), min);
        // Stats 1 to 8 are capped at 100. Example: value 90 with delta 20 and limit -1 gives 110,
        // capped to 100, and queues +10; value 10 with delta -30 and floor 0 gives 0 and queues
        // -10.
        if (stat >= 1 && stat <= 8) {
            max = Math.min(max, 100);
        }
        // Returns false and queues nothing when the clamped value equals the current one; stats
        // itself is never changed here.
        if (stats[stat] == max) {
            return false;
        }
        pendingRequests[dispatchCount][0] = stat;
        pendingRequests[dispatchCount][1] = max - stats[stat];
        dispatchCount++;
        return true;
    }

    public final int averageStat() {
        // Integer division truncates: 10, 10 and 11 average to 10.
        return (stats[6] + stats[7] + stats[8]) / 3;
    }

    public final void saveExtra(DataOutputStream stream) throws IOException {}

    public final void saveSettings(DataOutputStream stream) throws IOException {
        // Written as int, int, boolean; any reader must read them back in this order.
        stream.writeInt(counterA);
        stream.writeInt(currentLevel2);
        stream.writeBoolean(bonusFlag);
    }

    public final void saveCounter(DataOutputStream stream) throws IOException {
        stream.writeInt(counter);
    }

    // Drops baseValues and pageData, clears slots and marks, then saves before moving to the next
    // level.
    public final void clearCaches() {
        baseValues = null;
        pageData = null;
        clearSlots();
        resetMarks();
        saveToRecordStore();
        nextLevel();
    }

    // Draws the level and all actors; when both flags are set, the queued sprites are drawn afterwards.
    public final DataTable dispatchFrame(Surface surface, int layer, boolean dirty3, boolean isSecondPass) {
        DataTable result = null;
        GameEngine.dirty3 = dirty3;
        GameEngine.isSecondPass = isSecondPass;
        // Clearing first drops anything queued during the previous frame before actors queue
        // again.
        sceneBuffer.clear();
        if (bonusTarget != null) {
            bonusTarget.drawLayer(surface, (byte) layer);
        }
        for (int index = 0; index < actors.size(); index++) {
            ((Actor) actors.elementAt(index)).draw(surface, (byte) layer);
        }
        if (dirty3 && isSecondPass) {
            // Each queued record is five ints, so the offset advances by 5 per sprite.
            for (int offset = 0; offset < sceneBuffer.size; offset += 5) {
                drawSprite(surface, sceneBuffer, offset);
            }
        }
        return result;
    }

    public final void swapElements(int[] values, int first, int second) {
        int temp = values[first];
        values[first] = values[second];
        values[second] = temp;
    }

    public final int clampStat(int delta) {
        // Computes stats[5] + delta clamped to 0 to 100 without storing it; 95 with delta 10 gives
        // 100.
        return Math.max(0, Math.min(stats[5] + delta, 100));
    }

    private final void loadRowValues(int row, int column) {
        // Takes the value for this row and column from the current phase, then pushes the whole
        // baseValues array to canvas, so baseValues must already exist.
        baseValues[row] = phaseValues[currentPhaseIndex()][row][column];
        applyValues(canvas, baseValues);
    }

    public final void showStartDialog() {
        refreshGrid(0, 227, 191, -1);
    }

    public final void saveExtraTwo(DataOutputStream stream) throws IOException {}

    public final String getRankTitle() {
        int rank;
        // Thresholds in column 3 of menu rows 9 down to 6 are tested from the highest row, so the
        // first one met wins; a value below row 6's threshold gives the empty string.
        if (stats[5] >= menuItems[9][3]) {
            rank = 9;
        } else if (stats[5] >= menuItems[8][3]) {
            rank = 8;
        } else if (stats[5] >= menuItems[7][3]) {
            rank = 7;
        } else if (stats[5] >= menuItems[6][3]) {
            rank = 6;
        } else {
            rank = -1;
        }
        if (-1 == rank) {
            return "";
        }
        return stringAt(menuItems[rank][0]);
    }

    public final void addBonus(int delta) {
        // Unlike clampStat, this stores the result, keeping stats[12] within 0 to 100.
        stats[12] = Math.max(0, Math.min(stats[12] + delta, 100));
    }

    public final int findIndexOfCurrent() {
        TimelineEvent event = currentEvent();
        if (event == null) {
            return -1;
        }
        // activeIndices holds Integer positions into allEntities; the result is the position
        // within activeIndices, found by reference equality with the current event.
        for (int index = 0; index < activeIndices.size(); index++) {
            if (event == (TimelineEvent) allEntities.elementAt(((Integer) activeIndices.elementAt(index)).intValue())) {
                return index;
            }
        }
        return -1;
    }

    public final void onProgress(int progress) {
        // Acts only while drawState is positive and progress has not gone backwards; the blink
        // state flips at most once per 500 ms, while a repaint is requested on every accepted
        // call.
        if (drawState > 0 && progress >= this.counter2) {
            this.counter2 = progress;
            if (super.currentTimeMillis() - lastBlinkTime > 500L) {
                lastBlinkTime = (int) super.currentTimeMillis();
                blinkState = !blinkState;
            }
            super.requestRepaint();
            return;
        }
    }

    public final int lookupValue(int row, int id) {
        // Each dayTables row is read as triples: the first value, mapped through idOf, is the key
        // and the third is the result; -1 when no triple matches.
        for (int index = 0; index < dayTables[dayIndexCopy][row].length; index += 3) {
            if (id == idOf(dayTables[dayIndexCopy][row][index])) {
                return dayTables[dayIndexCopy][row][index + 2];
            }
        }
        return -1;
    }

    public final void checkItemFlags(Actor actor) {
        if (!active2) {
            return;
        }
        if ((actor.template.flagBits & 0x10) != 0 && actor.spawnIndex != -1) {
            // The OR keeps changed true once any flagged actor hits a cell table entry.
            changed |= cellTable.hasEntry(actor.spawnIndex);
        }
    }

    public final void readHomeLocation(DataInputStream stream) throws IOException {
        homeLocation = stream.readInt();
    }

    public final void readAlertState(DataInputStream stream) throws IOException {
        alertSent = stream.readBoolean();
        alertLate = stream.readBoolean();
        bonusCost = stream.readInt();
        brightness = stream.readInt();
    }

    public final String getHeader() {
        return header;
    }

    public final String findString(int tableId, int key) {
        int index = findStringIndex(tableId, key);
        if (index >= 0) {
            return stringAt(index);
        }
        return null;
    }

    public final String getItemLabel(int index) {
        // Indexes that isOverflow accepts get the string at index 22 instead of their own label.
        if (isOverflow(index)) {
            return stringAt(22);
        }
        return itemLabels[index];
    }

    public static int computeOffset(int x, int y) {
        // Converts both coordinates with MainCanvas.toFixed, multiplies them by scratch entries 4
        // and 6 and sums, so the result depends on which start method last set scratch.
        return MainCanvas.fixedMul(MainCanvas.toFixed(x), scratch[4]) + MainCanvas.fixedMul(MainCanvas.toFixed(y), scratch[6]);
    }

    public static int hourOf(long time) {
        // Divides time by the span toMillis(0, 1, 0, 0) and keeps the remainder by 24; if that
        // span is 3,600,000 ms, a time of 90,000,000 ms gives 25 and then 1.
        return (int) (time / toMillis(0, 1, 0, 0) % 24L);
    }

    public final void setSlotLimits(int slot, int low, int high) {
        // Columns 5 and 6 take the low and high values as passed through clampedValue for this
        // slot.
        slotLimits[slot][5] = clampedValue(slot, 5, low);
        slotLimits[slot][6] = clampedValue(slot, 6, high);
    }

    public final void performOption(int index) {
        // The action code comes from row 12 of costTable2; codes other than 22, 23, 25, 26 and 30
        // do nothing.
        switch (costTable2[12][index]) {
            case 22:
                {
                    // Codes 22 and 26 both dispatch action 4 with 9, a selector of 1 or 2, and the
                    // pair {9, 0}.
                    Object[] args = new Object[3];
                    args[0] = new Integer(9);
                    args[1] = new Integer(1);
                    int[] values = new int[2];
                    values[0] = 9;
                    args[2] = values;
                    dispatchAction(4, args);
                    return;
                }
            case 23:
                popCall();
                return;
            case 25:
                applySnapshot(actionIds);
                return;
            case 26:
                {
                    Object[] args = new Object[3];
                    args[0] = new Integer(9);
                    args[1] = new Integer(2);
                    int[] values = new int[2];
                    values[0] = 9;
                    args[2] = values;
                    dispatchAction(4, args);
                    return;
                }
            case 30:
                dispatchAction(17, new String[]{stringAt(40), stringAt(30)});
                return;
            default:
                return;
        }
    }

    public final void selectSlot(int slot) {
        // The buffer is written before routing, so it is updated even when currentMode matches no
        // case, as with its initial -1.
        setSlot(buffer, slot);
        switch (currentMode) {
            case 0:
                onSlotChanged(slot);
                return;
            case 1:
                selectItem(slot);
                return;
            case 2:
                showDetail(slot);
                return;
            case 3:
                loadCardSet(slot);
                return;
            default:
                return;
        }
    }

    public final void handleMenuAction(int index) {
        switch (modes[index]) {
            case 27:
                onFinish();
                return;
            case 28:
            case 29:
                MainCanvas.clearInput();
                // Track 15 is queued only when sound is on and quietMode is off; the modes are
                // refreshed either way.
                if (MainCanvas.soundEnabled && !quietMode) {
                    SoundPlayer.pendingTrack = 15;
                }
                refreshModes();
                return;
            default:
                return;
        }
    }

    public final void syncIndex(int value) {
        // The value argument is not used; textIds and lastArgs are compared as references, not by
        // contents, and nothing syncs while a dialog is open.
        if (!hasOpenDialog() && (currentIndex != mode2 || textIds != lastArgs)) {
            syncSelection(currentIndex, lastArgs);
        }
    }

    public final void onInteract() {
        // With direction 1 the focused item's target action type picks the call; other directions
        // send one notification through instance2, guarded by exitNotified so it is sent only
        // once.
        if (1 == direction) {
            if (focusItem.target != null) {
                switch (focusItem.target.template.actionType) {
                    case 36:
                    case 37:
                        focusItem.activateTarget();
                        return;
                    case 38:
                        focusItem.inspectTarget();
                        return;
                    case 39:
                        focusItem.operateTarget();
                        return;
                    default:
                        break;
                }
            }
        } else if (!exitNotified) {
            exitNotified = true;
            instance2.notifyAll(0, -1, 46, 0, 0);
        }
    }

    private final int[] buildSubArray(int start, int end) {
        // The range is inclusive: start 2 and end 4 give three values.
        int[] values = new int[end - start + 1];
        for (int index = 0; index < values.length; index++) {
            values[index] = getFirstValue(start + index);
        }
        return values;
    }

    private final int getFirstValue(int row) {
        // A row with a positive count gives 0; otherwise the first entry of its data row is used.
        if (rowCounts[row] > 0) {
            return 0;
        }
        return dataRows[row][0];
    }

    public final void loadSprites(DataInputStream stream, short[][] rows) throws IOException {
        int index = 0;
        // Reads exactly five rows of two shorts each, 20 bytes, copying the first short into
        // column 1, so rows needs at least five entries.
        do {
            rows[index] = new short[3];
            rows[index][0] = stream.readShort();
            rows[index][1] = rows[index][0];
            rows[index][2] = stream.readShort();
        } while (++index < 5);
    }

    public final void activateItem(int item, boolean apply) {
        // The level counter of the decoded slot rises, and the item leaves choiceList even when
        // apply is false.
        bonusLevels[decodeSlot(item)]++;
        choiceList.removeElement(new Integer(item));
        if (apply) {
            adjustSlot(item);
            choiceSecond.addElement(new Integer(item));
            TimelineEvent event = findEntity(counter);
            int[] row = readStatRow(item);
            if (row[1] == 0 && 3 == row[3] && 10 == tagOf(item)) {
                recordScore(event);
            }
            // Passes three rule triples: stat 5 with row[17], stat 9 with row[19], and the stat in
            // row[2] with row[15] and row[16] as bounds.
            applyCostRules(19, 0, 0L, 0, new int[][]{{5, row[17], -1}, {9, row[19], -1}, {row[2], row[15], row[16]}});
            addBonus(row[18]);
        }
    }

    public final void finishLevel(boolean repeating) {
        selectedIndex2 = 0;
        TimelineEvent event = findEntity(counter);
        // A missing event is skipped, but time still advances by two hours below.
        if (event != null) {
            event.altTextIndex = 1;
            event.repeating = repeating;
            event.fire();
            removeEffect(event.targetId);
        }
        addTwoHours();
        // The view is refreshed only when the level does not repeat.
        if (!repeating) {
            refreshView();
        }
    }

    public final void setActiveState(boolean active) {
        setRunning(active);
        if (!active) {
            finishSequence();
        }
    }

    public final boolean containsEquivalent(int tableId, int key, int[] keys, int count) {
        for (int index = 0; index < count; index++) {
            // Only the first count keys are checked; a key matches when equal or when both resolve
            // to the same string index in the table.
            if (key == keys[index] || findStringIndex(tableId, key) == findStringIndex(tableId, keys[index])) {
                return true;
            }
        }
        return false;
    }

    public final void clearRunning() {
        isRunning = false;
    }

    public final void initEntityLists() {
        effectList = new Vector();
        deferredEntities = new Vector();
    }

    public final void onInit() {}

    public final void resetRotation() {
        animPhase = -3;
        animCounter = 7;
    }

    public final void resetCounter() {
        baseCost = 0;
    }

    public final void initItemLists() {
        choiceList = new Vector();
        choiceSecond = new Vector();
        bonusLevels = new int[names.length];
    }

    public final void resetSubTick() {
        repeatCount = 0;
    }

    public final boolean hasEnough(int item, int cost) {
        if (stats[9] < cost) {
            return false;
        }
        return true;
    }

    public final int computeBonusOffset(int value) {
        // Adds a random draw bounded by value, then subtracts half of value; for value 10 and a
        // draw of 3 the result is 8.
        return value + MainCanvas.nextRandomBounded(value) - value / 2;
    }

    public final int countUsed(int row) {
        int used = 0;
        // A row past the end of pageGrid counts as 0 used; column 0 is never counted.
        if (row < pageGrid.length) {
            for (int column = 1; column < pageGrid[row].length; column++) {
                if (pageGrid[row][column] != 0) {
                    used++;
                }
            }
            return used;
        }
        return used;
    }

    public final int countAllUsed() {
        int total = 0;
        for (int row = 0; row < pageGrid.length; row++) {
            total += countUsed(row);
        }
        return total;
    }

    public final int nextFreeSlot(int excluded) {
        int slot;
        // Starts at a random slot and walks forward, wrapping modulo 19, past rows whose column 3
        // is 0 or 1 and past the excluded slot; at least one of the first 19 rows must qualify or
        // the walk does not end.
        for (slot = MainCanvas.nextRandomBounded(19); requirements[slot][3] == 0 || 1 == requirements[slot][3] || excluded == slot; slot = (slot + 1) % 19) {}
        return slot;
    }

    public final void releaseImages() {
        super.popSoftKeys();
        // Flag 2 is set on focusItem only when a choice was active, before the choice arrays are
        // dropped.
        if (currentChoice != null) {
            focusItem.setActiveFlag(2, true);
        }
        currentChoice = null;
        choiceCosts = null;
    }

    public final void copyCurrentValues(int[] values) {
        if (baseValues == null) {
            baseValues = new int[4];
        }
        // Allocates four entries on first use, so values may hold at most baseValues.length
        // entries.
        System.arraycopy(values, 0, baseValues, 0, values.length);
    }

    public final int indexOfEntry(int id) {
        // Scans from the end, so the last entry with this id is found; entries are int arrays
        // holding the id at position 0.
        for (int index = effectList.size() - 1; index >= 0; index--) {
            if (id == ((int[]) effectList.elementAt(index))[0]) {
                return index;
            }
        }
        return -1;
    }

    public final int nextLevel2() {
        return 1 + stepsRemaining();
    }

    public final void onEntityChanged(TimelineEvent event) {
        if (event == null) {
            return;
        }
        // Before the interval has elapsed, the change only sets needsRefresh and no notification
        // is sent.
        if (!isIntervalElapsed()) {
            needsRefresh = true;
            return;
        }
        if (event.subtype == flagB) {
            notifyAll(0, -1, 38, event.flag, 0);
        }
    }

    public final void loadChoices(boolean restore) {
        // The choice table is rebuilt first; in restore mode baseValues must already hold a value
        // for each of the four groups.
        choiceTable = buildChoiceTable();
        int group = 0;
        do {
            if (restore) {
                // There is no break, so a later duplicate wins; when no entry matches, the group
                // keeps its previous cursor.
                for (int index = 0; index < choiceTable[group].length; index++) {
                    if (baseValues[group] == choiceTable[group][index]) {
                        choiceIndex[group] = index;
                    }
                }
            } else {
                choiceIndex[group] = 0;
            }
            // Each of the four groups pushes its chosen value to canvas through loadRowValues.
            loadRowValues(group, choiceIndex[group]);
        } while (++group < 4);
    }

    public final void updateView(int value, boolean keep) {
        // The value argument is not used; the clip becomes the center offset by 120 and 160, so
        // centerX 200 gives clipWidth 80.
        int width = centerX - 120;
        int height = centerY - 160;
        if (width != clipWidth || height != clipHeight || !keep) {
            clipWidth = width;
            clipHeight = height;
        }
    }

    // Draws the sprite at once, or queues it in the scene buffer, sorted by depth on the second pass.
    public final void queueDrawRequest(Surface surface, int x, int y, int frame, int depth) {
        // On the first pass of a dirty frame sprites draw immediately and nothing is queued.
        if (dirty3 && !isSecondPass) {
            MainCanvas.drawSprite(surface, x, y, frame);
            return;
        }
        int offset = sceneBuffer.size;
        if (isSecondPass) {
            // On the second pass the insertion point is the first record deeper than depth, so
            // equal depths keep arrival order; for queued depths 2 and 5 and a new depth of 5 the
            // scan ends at offset 10 and appends.
            for (offset = 0; offset < sceneBuffer.size && sceneBuffer.values[offset + 3] <= depth; offset += 5) {}
        }
        // Room for one five-int record is requested at offset, after which the record fields are
        // written in order.
        sceneBuffer.ensureCapacity(5, offset);
        sceneBuffer.values[offset++] = x;
        sceneBuffer.values[offset++] = y;
        sceneBuffer.values[offset++] = frame;
        sceneBuffer.values[offset++] = depth;
        sceneBuffer.values[offset++] = MainCanvas.paletteIndex;
    }

    public final void refreshCaches() {
        for (int index = 0; index < gateRules.length; index++) {
            // Every gate rule index is marked pending with kind 1.
            markPending(1, index);
        }
    }

    public final void refreshLayout() {
        clearUndo();
        buildCaches();
    }

    public final int[] getItemRow(int[] item) {
        // A -1 in item[2] means no row; otherwise the shared costTable2 row itself is returned,
        // not a copy.
        if (-1 == item[2]) {
            return null;
        }
        return costTable2[item[2]];
    }

    public final void clearPending3() {
        cardsLoaded = false;
        altBuffer = null;
        cards = null;
        // Only mode 1 also runs the exit check after the cards are dropped.
        switch (currentMode) {
            case 1:
                checkExit();
                return;
            default:
                return;
        }
    }

    public final void startLevelOne() {
        SoundPlayer.releasePlayer();
        // Row 1 of constTable feeds the stat and offset helpers for this start path.
        scratch = constTable[1];
        cameraX = 0;
        phase = 0;
        flags |= 0x1000;
        centerX = 0;
        centerY = 0;
        updateCenter(true);
        // Adds a reference for every entry of the group chosen by flagA before the tables are
        // built.
        for (int index = 0; index < groups[flagA].length; index++) {
            MainCanvas.addRef(groups[flagA][index]);
        }
        initTables();
        onProgress(100);
        ensureCache();
        bonusTarget.load(textIds[2]);
        onProgress(200);
        // Failures here are swallowed, so start-up goes on with whatever was loaded.
        try {
            MainCanvas.loadAll(true, 300, 500);
        } catch (Exception e) {}
        try {
            // textIds[3] selects the level data; tables must be read before page data because both
            // come from this one stream.
            DataInputStream stream = MainCanvas.openNamedStream("/Levels.bin", textIds[3]);
            loadTables(stream);
            onProgress(600);
            readPageData(stream);
            stream.close();
        } catch (Exception e) {}
        super.pushSoftKeys(-1, -1);
        showPage(-1);
        MainCanvas.pendingEvent = 1;
        handleKey(55);
        loadedCount = 0;
        // Progress marks 100, 200 and 600 were used above; the remaining range 600 to 1000 is left
        // for later loading.
        setProgressRange(600, 1000);
    }

    public final void startLevelCurrent() {
        scratch = constTable[0];
        cameraX = 0;
        phase = 0;
        direction = 0;
        // Also sets bit 0 of flags, which startLevelOne leaves unset.
        flags |= 0x1001;
        focusGroup = flagA;
        // When isReady is set, reference adds, cache set-up, bonus loading, page display and the
        // dirty mark are all skipped.
        if (!isReady) {
            for (int index = 0; index < groups[focusGroup].length; index++) {
                MainCanvas.addRef(groups[focusGroup][index]);
            }
        }
        onProgress(100);
        initTables();
        onProgress(200);
        if (!isReady) {
            ensureCache();
            bonusTarget.load(textIds[2]);
        }
        // Unlike startLevelOne, this call is not wrapped, so its failure ends the start.
        MainCanvas.loadAll(true, 300, 500);
        try {
            DataInputStream stream = MainCanvas.openNamedStream("/Levels.bin", textIds[3]);
            loadTables(stream);
            onProgress(600);
            readPageData(stream);
            stream.close();
        } catch (Exception e) {}
        setProgressRange(600, 1000);
        if (!isReady) {
            showPage(-1);
        }
        clearCache();
        needsRefresh = false;
        if (!isReady) {
            setDirty(true);
        }
        // A pending exit is consumed only on a ready start, dispatching action 14 once.
        if (isReady && pendingExit) {
            pendingExit = false;
            dispatchAction(14, null);
        }
        handleKeyAction(textIds[2]);
        if (editing) {
            setEnabled(editing);
        }
        tick(1);
        // A homeLocation of 0 means no stored entity to report; registerEntity never hands out id
        // 0 while the counter starts at 0.
        if (homeLocation != 0) {
            onEntityChanged(findEntity(homeLocation));
        }
        candidates2 = new Vector();
    }

    public final void loadProgressRows(DataInputStream stream) throws IOException {
        // A negative count makes the array allocations throw before any row is read.
        short count = stream.readShort();
        requirements = new int[count][15];
        names2 = new String[count];
        descriptions = new String[count];
        gridCosts = new int[count][4];
        for (int row = 0; row < count; row++) {
            requirements[row][0] = stream.readInt();
            // Names and descriptions are stored as string indexes and resolved through stringAt
            // while reading.
            names2[row] = stringAt(stream.readInt());
            requirements[row][1] = stream.readInt();
            requirements[row][2] = stream.readShort();
            // The four grid costs are read as ints and mapped through indexToId.
            for (int column = 0; column < gridCosts[row].length; column++) {
                gridCosts[row][column] = indexToId(stream.readInt());
            }
            requirements[row][3] = stream.readInt();
            int column = 4;
            // Columns 4 to 6 take three signed bytes.
            do {
                requirements[row][column] = stream.readByte();
            } while (++column <= 6);
            descriptions[row] = stringAt(stream.readInt());
            requirements[row][7] = stream.readInt();
            requirements[row][8] = stream.readInt();
            requirements[row][9] = stream.readShort();
            requirements[row][10] = stream.readByte();
            requirements[row][11] = stream.readByte();
            requirements[row][12] = stream.readInt();
            // The boolean is stored as 1 or 0 so the whole row stays an int array of 15 columns.
            requirements[row][13] = stream.readBoolean() ? 1 : 0;
            requirements[row][14] = stream.readByte();
        }
    }
}
