/*
 * Holds the game's shared lookup tables and per-session state, and drives a timeline of events,
 * menu and minigame input, and several painters. Tables are filled from data streams: loadGraph
 * and loadNames read length-prefixed records into parallel arrays. allEntities keeps TimelineEvent
 * objects ordered by start time: insertEvent places them and resolveConflicts pushes apart
 * overlapping ones. updateSchedule then drops due events and, at most once per slot, runs one of
 * several schedulers chosen from the current time. Key handlers such as updateSelection,
 * handleSelect2 and handleChoice read key state from MainCanvas and change the fields the paint
 * methods draw from.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Most tables are static, so every instance shares them; sharedInstance is the handle
 * handleSelect2 uses to reach showScreen.
 */
public class GameEngine extends MainCanvas{
    public static GameEngine sharedInstance;
    public static int elapsedTicks;
    public static int progressDenom;
    public static Level board;
    public static int phase;
    /**
     * Divisor used by scaleByDay; zero makes scaleByDay return 0 instead of dividing.
     */
    public static long lastResult;
    public static long storedTime;
    public static long currentTime;
    public static boolean initialized;
    public static int[][] tableRows;
    public static int[][] rankTable;
    public static int[][] scoreTable;
    public static int[][] costTable;
    public static String[] labels;
    public static boolean[] flagArray;
    public static byte activeIndex;
    public static int pendingIndex;
    public static Vector events;
    public static byte eventKind;
    public static DataTable hitTarget;
    public static DataTable effectPool;
    public static DataTable fieldLayer;
    public static DataTable script;
    public static DataTable idPool;
    public static int[][][] gateRules;
    public static DataTable textTable;
    public static String header;
    public static int[] stats;
    public static byte flagB;
    public static boolean busyFlag;
    public static byte hardMode;
    public static int panelOffset;
    public static int[] buttonCodes;
    public static int[][] costTable2;
    public static int[][] arrayTable;
    public static String[] labelText;
    public String footer;
    public static int[] choiceIndex;
    public static int choiceGroup;
    public static int[] costsCopy;
    public static int animFrame;
    public static boolean focused;
    public static Image background2;
    public static short[] paletteShorts;
    public static PixelSurface background;
    public static byte[] blob;
    public int pageIndex;
    public int endTime;
    public static int[] rawRoutes;
    public int[][] requirements;
    public String[] names2;
    public String[] descriptions;
    public int[][] gridCosts;
    public int[][] cardTable;
    public Vector effectList;
    public Vector deferredEntities;
    /**
     * Starts at -1 rather than 0 before any mode has been set.
     */
    public int currentMode = -1;
    /**
     * Switches paintItem between drawing names from names2 (false) and drawing the wrapped lines
     * in cards (true); selectItem and showDetail set it.
     */
    public boolean cardsLoaded;
    public int[] altBuffer;
    public Vector cards;
    public int[] costs2;
    public Vector effectCache;
    /**
     * Maps list positions to stored Integer indices: showDetail uses them to index allEntities,
     * paintItem uses them to index names2.
     */
    public Vector activeIndices;
    public int count;
    public int lastIndex = -1;
    public static int[] defaultSlots;
    public static int[] priceTable;
    public static int[] rateTable;
    public int choice;
    public Vector captionLines;
    public Vector deferred;
    public int[][] animFrames;
    public int frameIndex;
    public boolean busy;
    public DataTable activeMap;
    /**
     * Two groups of 8 ints, filled by randomizeOptions; labelArr holds the two labels of each
     * group.
     */
    public int[] optionTypes = new int[16];
    public String[] labelArr = new String[4];
    public int[] itemSlots;
    public String[] animNames;
    public StringBuffer buffer2 = new StringBuffer();
    public int[] scoreBuffer;
    public int animPhase = -3;
    public int animCounter = 7;
    public int[] coords = new int[3];
    /**
     * Eighteen ints; applyMode reads element 13 as the current selection.
     */
    public int[] buffer = new int[18];
    /**
     * TimelineEvent objects in ascending startTime order, kept that way by insertEvent.
     */
    public Vector allEntities;
    /**
     * currentTime of the last run that reached the slot switch in updateSchedule; with
     * cursorIndex, the slot handled then, it stops the same slot from firing twice in a row.
     */
    public long timestamp;
    public int cursorIndex;
    public int entityCounter;
    public int[][] coordA;
    /**
     * While true, updateSchedule returns at once and no event expires or is scheduled.
     */
    public boolean coordFlag;
    public int homeLocation;
    /**
     * Time of the last pickWeeklyEvent attempt; zero means none has happened yet, and the first
     * pick then always chooses card 0.
     */
    public int dayStart;
    public boolean editing;
    public boolean alertSent;
    public boolean alertLate;
    public int bonusCost;
    public int brightness;
    public int[] bonusLevels;
    public static String[][] labelTable;
    public static int[][][] dayTables;
    public static int[][][][] levelSprites;
    /**
     * One row per slot: column 0 holds the table index, the following columns hold entry values
     * written by buildPaths.
     */
    public int[][] pageGrid;
    public int columnIndex = 0;
    public int typeFilter = 0;
    /**
     * Count of columns buildPaths fills after column 0 (one start entry plus up to defaultColor -
     * 1 more); also used by getMaxLevel.
     */
    public byte defaultColor = 4;
    public boolean flagDone;
    public static int[][] dataSlots;
    public static int[][][] dataRecords;
    public static String[][] choicesA;
    public static int[][] candidates;
    public int state;
    public int currentLevel;
    public int[] levelChoices;
    public Vector textLines = new Vector();
    public short[][][] frames = null;
    public short animState2 = 0;
    public short animIndex = 0;
    /**
     * 0 runs the minigame input in handleSelect2; 1 only waits for a confirm key and then pops the
     * call.
     */
    public byte actionType = 0;
    /**
     * Minigame countdown; -1 makes handleSelect2 reload it from branchTable.
     */
    public int cardState = 0;
    public short[][][][] branchData = null;
    public int[][] branchTable = null;
    public Actor menu;
    public int frameCounter;
    public Vector messageList;
    /**
     * computeScore reads elements 5 and 7 as fixed-point weights, so this must be filled before it
     * is called.
     */
    public static int[] scratch;

    /**
     * Passes the shared 18-int buffer to moveSelection with 0.
     */
    public final void reloadStats() {
        moveSelection(buffer, 0);
    }

    public final void onIdle() {
    }

    public final void setEnabled(boolean editing) {
        this.editing = editing;
        // Only while flagB is 4 is the change also queued, as action 25 with 1 for true and 0 for
        // false.
        if (4 == flagB) {
            queueAction(0, -1, 25, editing ? 1 : 0, 0);
        }
    }

    public final void updateSchedule(int delta) {
        if (coordFlag)
            return;
        // i is not advanced after a due event, so the same position is checked again after
        // removeEffect has run for it.
        int i = 0;
        while (i < allEntities.size()) {
            TimelineEvent event = (TimelineEvent) allEntities.elementAt(i);
            if (event.isDue(currentTime)) {
                removeEffect(event.targetId);
                continue;
            }
            i++;
        }

        // now is passed to setStage and checkAlerts on every call, even when one of the guards
        // below returns early.
        int now = nextItemId(currentTime);
        setStage(now);
        checkAlerts(now);
        if (currentTime < 86400000L)
            return;
        if (currentTime - timestamp < 3600L)
            return;
        if (isOpenNow())
            return;
        // The hour count modulo 7 picks a handler; for example now = 9000 gives 9000 / 3600 = 2,
        // so pickWeeklyEvent runs. Slots 0 and 5 have no handler but still update timestamp and
        // cursorIndex.
        int slot = now / 3600 % 7;
        if (cursorIndex == slot)
            return;
        switch (slot) {
            case 1:
                scheduleEvents(now);
                break;

            case 2:
                pickWeeklyEvent(now);
                break;

            case 3:
                scheduleThirdEvent(now);
                break;

            case 4:
                scheduleFourthEvent(now);
                break;

            case 6:
                applyUpgrade(now);
                break;

            default:
                break;
        }
        // Recorded only when a slot was reached, so the 3600 guard and the cursorIndex check
        // measure from the last slot run.
        timestamp = currentTime;
        cursorIndex = slot;
    }

    public final void writeProgress(DataOutputStream stream) throws IOException {
        // Only homeLocation is written, as one int.
        stream.writeInt(homeLocation);
    }

    public final void pickWeeklyEvent(int time) {
        // Needs 432000 after the last attempt: with dayStart = 100000 nothing happens until time
        // reaches 532000.
        if (time < dayStart + 432000)
            return;
        int chosen = -1;
        if (dayStart != 0) {
            Vector candidatesList = new Vector();
            // Candidates are active cards where either row[5] or row[6] has reached the threshold
            // in requirements[i][10]; one of them is picked with nextRandomBounded.
            for (int i = 0; i < cardTable.length; i++)
                if (isActive(i)) {
                    int[] row = cardTable[i];
                    int[] rowB = requirements[i];
                    if (row[5] >= rowB[10] || row[6] >= rowB[10])
                        candidatesList.addElement(new Integer(i));
                }

            if (!candidatesList.isEmpty())
                chosen = ((Integer) candidatesList.elementAt(MainCanvas.nextRandomBounded(candidatesList.size()))).intValue();
        } else {
            chosen = 0;
        }
        // Updated even when no card qualified, so a failed attempt still waits a full interval
        // before the next one.
        dayStart = time;
        if (chosen == -1)
            return;
        else {
            // Starts one offsetSeconds(86400) after time and lasts ticksFor(14400); the event
            // records the chosen card in index and subtype 4, and refreshGrid is told about it
            // with its targetId.
            TimelineEvent event = createEvent(2, ticksFor(time + offsetSeconds(86400)), ticksFor(14400));
            event.textIndex = 219;
            event.index = (byte) chosen;
            event.subtype = 4;
            refreshGrid(event.index, 215, 194, event.targetId);
            return;
        }
    }

    public final void saveFlags(DataOutputStream stream) throws IOException {
        // Two booleans then two ints; whatever reads these back must use the same order and types.
        stream.writeBoolean(alertSent);
        stream.writeBoolean(alertLate);
        stream.writeInt(bonusCost);
        stream.writeInt(brightness);
    }

    public final void updateSelection(int index) {
        switch (state) {
            case 1:
                // State 1 moves currentLevel with keys 2 and 5, clamped to 0..dataSlots.length;
                // the top value is one past the last slot, which isOverflow reports as true.
                if (MainCanvas.wasKeyPressed(2)) {
                    currentLevel = Math.max(0, currentLevel - 1);
                    return;
                }
                if (MainCanvas.wasKeyPressed(5)) {
                    currentLevel = Math.min(currentLevel + 1, dataSlots.length);
                    return;
                }
                break;

            case 2:
                // State 2 edits the choice for the current level only while it is a real slot,
                // clamping it to the indices of dataRecords[currentLevel].
                if (!isOverflow(currentLevel)) {
                    if (MainCanvas.wasKeyPressed(2)) {
                        levelChoices[currentLevel] = Math.max(0, levelChoices[currentLevel] - 1);
                        return;
                    }
                    if (MainCanvas.wasKeyPressed(5)) {
                        levelChoices[currentLevel] = Math.min(levelChoices[currentLevel] + 1, dataRecords[currentLevel].length - 1);
                        return;
                    }
                }
                break;

            case 0:
            default:
                break;
        }
    }

    public final void handleSelect2(int index) {
        // Holding -6 outside the confirm phase leaves the minigame at once through showScreen(1,
        // {10, 0}).
        if (MainCanvas.isPrevHeld(-6) && actionType == 0) {
            sharedInstance.showScreen(1, new Object[] {
                new Integer(10), new Integer(0)
            });
            return;
        }
        // Confirm phase: the cursor is parked at -1 and key 8 or a held -6 resets input and pops
        // the call.
        if (1 == actionType) {
            animState2 = -1;
            if (MainCanvas.wasKeyPressed(8) || MainCanvas.isPrevHeld(-6)) {
                super.resetInput();
                popCall();
            }
            return;
        }
        if (actionType != 0)
            return;
        if (-1 == cardState)
            cardState = branchTable[currentPhaseIndex()][animIndex] * 1000;
        else
            cardState -= index;
        if (cardState <= 0) {
            endMinigame();
            return;
        }
        // Cursor over six positions: keys 2 and 5 swap within the pairs -1/0, 1/2 and 3/4; key 1
        // moves forward (-1 to 2, 0 to 1, 1 to 3, 2 to 4, 3 and 4 to each other); key 6 moves back
        // (-1 to 0, 0 to -1, 1 to 0, 2 to -1, 3 to 1, 4 to 2).
        switch (animState2) {
            case -1:
                if (MainCanvas.wasKeyPressed(2) || MainCanvas.wasKeyPressed(5))
                    animState2 = 0;
                else
                if (MainCanvas.wasKeyPressed(1))
                    animState2 = 2;
                else
                if (MainCanvas.wasKeyPressed(6))
                    animState2 = 0;
                break;

            case 0:
                if (MainCanvas.wasKeyPressed(2) || MainCanvas.wasKeyPressed(5))
                    animState2 = -1;
                else
                if (MainCanvas.wasKeyPressed(1))
                    animState2 = 1;
                else
                if (MainCanvas.wasKeyPressed(6))
                    animState2 = -1;
                break;

            case 1:
                if (MainCanvas.wasKeyPressed(2) || MainCanvas.wasKeyPressed(5))
                    animState2 = 2;
                else
                if (MainCanvas.wasKeyPressed(1))
                    animState2 = 3;
                else
                if (MainCanvas.wasKeyPressed(6))
                    animState2 = 0;
                break;

            case 2:
                if (MainCanvas.wasKeyPressed(2) || MainCanvas.wasKeyPressed(5))
                    animState2 = 1;
                else
                if (MainCanvas.wasKeyPressed(1))
                    animState2 = 4;
                else
                if (MainCanvas.wasKeyPressed(6))
                    animState2 = -1;
                break;

            case 3:
                if (MainCanvas.wasKeyPressed(2) || MainCanvas.wasKeyPressed(5) || MainCanvas.wasKeyPressed(1))
                    animState2 = 4;
                else
                if (MainCanvas.wasKeyPressed(6))
                    animState2 = 1;
                break;

            case 4:
                if (MainCanvas.wasKeyPressed(2) || MainCanvas.wasKeyPressed(5) || MainCanvas.wasKeyPressed(1))
                    animState2 = 3;
                else
                if (MainCanvas.wasKeyPressed(6))
                    animState2 = 2;
                break;
        }
        // The else belongs to the inner if: key 8 on position -1 ends the minigame, and on any
        // other position it advances that position's frame counter.
        if (MainCanvas.wasKeyPressed(8))
            if (-1 != animState2) {
                short counts[] = frames[currentPhaseIndex()][animState2];
                int i = 0;
                counts[i]++;
                // The counter wraps to 0 once it reaches the number of branchData entries for this
                // phase and position.
                if (counts[0] >= branchData[currentPhaseIndex()][animState2].length)
                    counts[0] = 0;
            } else {
                endMinigame();
            }
    }

    public final void handleChoice(int index) {
        // Without -7 or -8 held, the call is popped only once pickChoice returns something other
        // than -1; holding either key cancels with choiceResult 0.
        if (!MainCanvas.isPrevHeld(-7) && !MainCanvas.isPrevHeld(-8)) {
            frameCounter = pickChoice(index, menu.pendingChoices);
            if (-1 != frameCounter) {
                menu.pendingChoices = null;
                popCall();
            }
            return;
        }
        menu.choiceResult = 0;
        menu.pendingChoices = null;
        popCall();
    }

    public final boolean hasEnoughResources(int[] values) {
        // values[4] selects the stat and values[3] is the amount needed; with stats[2] = 5 and
        // values = {.., .., .., 7, 2} the result is false.
        if (stats[values[4]] < values[3]) {
            return false;
        } else {
            return true;
        }
    }

    public final boolean isActive(int index) {
        // Active means the bit with value 4 is set in column 4 of the card row.
        if ((cardTable[index][4] & 4) == 0) {
            return false;
        } else {
            return true;
        }
    }

    public final void buildPaths() {
        // Each fieldLayer entry is an offset into script; a record matches when its word 0 is 19
        // and word 4 is 6, word 6 minus 1 gives the slot and word 2 the item to look up.
        for (int i = 0; i < fieldLayer.count; i++)
            if (19 == script.data[fieldLayer.data[i]] && 6 == script.data[fieldLayer.data[i] + 4]) {
                columnIndex = 0;
                int slot = script.data[fieldLayer.data[i] + 6] - 1;
                Actor actor = findItem(script.data[fieldLayer.data[i] + 2]);
                // Slots already in use and records whose item is not found are skipped, so an
                // existing path is never overwritten.
                if (countUsed(slot) > 0 || actor == null)
                    continue;
                byte typeId = actor.template.typeId;
                int tableIndex = tableIndexFor(typeId);
                // The start is a random multiple of 3 inside the table: with 12 ints there are 4
                // groups, so pos is 0, 3, 6 or 9.
                int pos = 3 * MainCanvas.nextRandomBounded(dayTables[typeFilter][tableIndex].length / 3);
                pageGrid[slot][0] = tableIndex;
                // scan forward, wrapping around, to the next entry flagged as a start
                do {
                    if (pos >= dayTables[typeFilter][tableIndex].length)
                        pos = 0;
                    if ((dayTables[typeFilter][tableIndex][pos] & 0x10000) != 0)
                        break;
                    pos += 3;
                } while (true);
                pageGrid[slot][1 + columnIndex] = entryValue(dayTables[typeFilter][tableIndex][pos]);
                columnIndex++;
                // Further entries follow from the current group: a random successor from
                // levelSprites is mapped back to a position by findSlotIndex, and an empty
                // successor list or a negative position stops the path early.
                for (int k = 1; k < defaultColor; k++) {
                    int group = pos / 3;
                    if (levelSprites[typeFilter][tableIndex][group].length == 0)
                        break;
                    int random = MainCanvas.nextRandomBounded(levelSprites[typeFilter][tableIndex][group].length);
                    pos = findSlotIndex(typeId, levelSprites[typeFilter][tableIndex][group][random]);
                    if (pos < 0)
                        break;
                    pageGrid[slot][1 + columnIndex] = entryValue(dayTables[typeFilter][tableIndex][pos]);
                    columnIndex++;
                }
            }

        closeRound();
    }

    public final void loadExtra(DataInputStream stream) throws IOException {
    }

    public final void runQueue() {
        // Keeps advancing frames while the current row evaluates to nonzero, stopping as soon as
        // busy is set.
        while (evaluateRow(gridCosts[currentRow()]) != 0 && !busy)
            advanceFrame();
    }

    public final void insertEvent(TimelineEvent event) {
        int i;
        // Stops at the first event that does not start earlier, so a new event goes before
        // existing ones with the same start: inserting start 5 into 3, 5, 8 gives 3, new 5, old 5,
        // 8.
        for (i = 0; i < allEntities.size() && ((TimelineEvent) allEntities.elementAt(i)).startTime < event.startTime; i++)
            ;
        allEntities.insertElementAt(event, i);
    }

    public final void loadGraph(DataInputStream stream) throws IOException {
        // Format: a short row count, then per row three ints for tableRows and a short count of
        // (rank, score, cost) int triples, so the three inner arrays always share a length.
        tableRows = new int[stream.readShort()][3];
        rankTable = new int[tableRows.length][];
        scoreTable = new int[tableRows.length][];
        costTable = new int[tableRows.length][];
        int i = 0;
        do {
            if (i >= tableRows.length)
                break;
            for (int k = 0;; k++) {
                if (k >= 3)
                    break;
                tableRows[i][k] = stream.readInt();
            }

            rankTable[i] = new int[stream.readShort()];
            scoreTable[i] = new int[rankTable[i].length];
            costTable[i] = new int[rankTable[i].length];
            for (int m = 0; m < rankTable[i].length; m++) {
                rankTable[i][m] = stream.readInt();
                scoreTable[i][m] = stream.readInt();
                costTable[i][m] = stream.readInt();
            }

            i++;
        } while (true);
        // Runs only after every row has been read.
        initGrid();
    }

    public final void loadNames(DataInputStream stream) throws IOException {
        // Format: a short entry count, then per entry an int string id resolved by stringAt, a
        // short pair count and that many (cost, value) int pairs.
        costTable2 = new int[stream.readShort()][];
        arrayTable = new int[costTable2.length][];
        labelText = new String[costTable2.length];
        for (int i = 0; i < costTable2.length; i++) {
            labelText[i] = stringAt(stream.readInt());
            costTable2[i] = new int[stream.readShort()];
            arrayTable[i] = new int[costTable2[i].length];
            for (int k = 0; k < costTable2[i].length; k++) {
                costTable2[i][k] = stream.readInt();
                arrayTable[i][k] = stream.readInt();
            }
        }
    }

    public static void computeTile(int a, int b, int[] values) {
        // values needs at least three elements; element 2 is always cleared.
        values[0] = combineStats(a, b);
        values[1] = computeScore(a, b);
        values[2] = 0;
    }

    public final int[] getFirstRange() {
        return buildSubArray(0, 4);
    }

    public final int[] getSecondRange() {
        return buildSubArray(5, 9);
    }

    public final void setHeader(String value) {
        header = value;
    }

    private final int getEffectId(int index) {
        // Index 0 gives 37 in phase 1 and 38 otherwise; other playable indices map to their group
        // plus 80, everything else to 85.
        if (index == 0)
            if (1 == currentPhaseIndex())
                return 37;
            else
                return 38;
        if (isPlayable(index))
            return groupIndex(index) + 80;
        else
            return 85;
    }

    public final String getLabel(int index) {
        return labelTable[typeFilter][index];
    }

    public final int wrapIndex(int a, int b, int c, int[] values, boolean wrap) {
        int current = a;
        int step = c;
        // The first move uses the full step c and later moves only its sign, until a position with
        // bit 0 set in values is reached or the walk returns to a. For example a = 2, b = 5, c =
        // 2, wrap false, only index 1 flagged: 4, then 0, then 1 is returned. With values null the
        // first move is the answer.
        do {
            current = wrapValue(current + step, b, wrap);
            step = MainCanvas.signum(step);
            if (a == current)
                return current;
        } while (values != null && (values[current] & 1) == 0);
        return current;
    }

    public final void ensureCache() {
        if (board == null)
            board = new Level();
    }

    public final int countMatching(int index) {
        int count = 0;
        for (int i = 0; i < effectList.size(); i++)
            if (index == ((int[]) effectList.elementAt(i))[0])
                count++;

        return count;
    }

    public final void selectItem(int index) {
        cardsLoaded = true;
        int[] item = (int[]) effectList.elementAt(index);
        // Text 229 on a row not yet selected also sets flagDone and switches to mode 6, only the
        // first time.
        if (229 == item[3] && item[0] == 0) {
            flagDone = true;
            showMode((byte) 6);
        }
        item[0] = 1;
        TimelineEvent event = findEntity(item[5]);
        if (event == null)
            event = new TimelineEvent();
        else
        if (!event.active && (event.type != 6 ? 0 : 1) == 0)
            super.pushSoftKeys(9, 17);
        // The row's text (id in item[3]) is formatted with the event's values and wrapped for font
        // 3 at width 202.
        cards = MainCanvas.wrapText(MainCanvas.formatString(stringAt(item[3]), event.getValues()), 3, 202);
        altBuffer = buildLayout(cards);
    }

    public final void showDetail(int index) {
        // The list position goes through activeIndices to find the event in allEntities.
        TimelineEvent event = (TimelineEvent) allEntities.elementAt(((Integer) activeIndices.elementAt(index)).intValue());
        String text = event.getText();
        // Without text nothing changes, including cardsLoaded.
        if (text == null)
            return;
        if (event.started)
            event.paused = true;
        cardsLoaded = true;
        cards = MainCanvas.wrapText(text, 3, 202);
        // Element 0 holds the line count and element 9 the font 3 line height; elements 10 and 11
        // are the same two colours paintBars fills with.
        altBuffer = new int[18];
        altBuffer[0] = cards.size();
        altBuffer[1] = 15;
        altBuffer[2] = 75;
        altBuffer[3] = 202;
        altBuffer[4] = 205;
        altBuffer[5] = 220;
        altBuffer[6] = 75;
        altBuffer[7] = 6;
        altBuffer[8] = 200;
        altBuffer[9] = MainCanvas.fontHeight(3);
        altBuffer[10] = 0x6c7c93;
        altBuffer[11] = 0xc6d7e9;
        altBuffer[12] = 1;
        initUnitStats(altBuffer);
    }

    public final void randomizeOptions() {
        int slotA = 2;
        int level = stats[5];
        // The ternary binds last, so the test is whether a nextRandomBounded(100) draw is not
        // above stats[5]; level * 100 / 100 equals level. On success one of the two groups gets
        // the best candidate, otherwise slotA stays 2 and neither does.
        if ((candidates != null && MainCanvas.nextRandomBounded(100) <= level * 100 / 100 ? 1 : 0) != 0 && candidates.length > 0)
            slotA = MainCanvas.nextRandomBounded(2);
        int variant = MainCanvas.nextRandomBounded(2);
        int i = 0;
        do {
            optionTypes[i * 8] = MainCanvas.nextRandomBounded(2) == 0 ? 3842 : 3843;
            optionTypes[i * 8 + 1] = MainCanvas.nextRandomBounded(2);
            if (i == slotA) {
                int best = 0;
                // Best is the candidate with the largest requirements[..][4]; on ties the earlier
                // one is kept.
                for (int k = 0; k < candidates.length; k++)
                    if (requirements[candidates[k][0]][4] > requirements[candidates[best][0]][4])
                        best = k;

                int pick = candidates[best][0];
                // variant decides which of columns 2 and 3 holds -1 with the text from
                // buildLabelText and which holds the picked index with its name.
                optionTypes[i * 8 + 2 + variant] = -1;
                labelArr[i * 2 + variant] = buildLabelText();
                optionTypes[i * 8 + (variant <= 0 ? 3 : 2)] = pick;
                labelArr[i * 2 + (variant <= 0 ? 1 : 0)] = names2[pick];
                optionTypes[i * 8 + 6] = requirements[pick][4];
                optionTypes[i * 8 + 7] = 5387;
            } else {
                optionTypes[i * 8 + 2] = nextFreeSlot(-1);
                optionTypes[i * 8 + 3] = nextFreeSlot(optionTypes[i * 8 + 2]);
                labelArr[i * 2] = names2[optionTypes[i * 8 + 2]];
                labelArr[i * 2 + 1] = names2[optionTypes[i * 8 + 3]];
                optionTypes[i * 8 + 6] = 1 + MainCanvas.nextRandomBounded(9);
                optionTypes[i * 8 + 7] = MainCanvas.nextRandomBounded(2) == 0 ? 3848 : 5387;
            }
        } while (++i < 2);
        // Forces group 1's first value to the opposite of group 0's, so the two groups never share
        // it.
        optionTypes[8] = optionTypes[0] == 3842 ? 3843 : 3842;
    }

    public final void dispatchAction(int index) {
        // An open session takes every action; otherwise the top state id picks the handler, and
        // other ids do nothing.
        if (hasSession()) {
            handleStateTransition(index);
            return;
        }
        switch (topStateId()) {
            case -1:
                applyCost(index);
                return;

            case 2:
                handleSlot(index);
                return;

            case 9:
                handleCommandCase(index);
                return;

            case 19:
                onSelectEmpty(index);
                return;
        }
    }

    public final int getCount() {
        return pageGrid.length;
    }

    public final void paintHeader(Surface surface) {
        surface.setColor(0x8b5ea9);
        surface.fillRect(2, 252, 236, 36);
        for (int i = 0; i < textLines.size(); i++)
            MainCanvas.drawText(surface, (String) textLines.elementAt(i), 3, 6, 256 + i * MainCanvas.fontHeight(3), 20, 0xffffff);

    }

    public final void nextSpell() {
    }

    public final Actor getEntry(int index) {
        return loadTile(index, index);
    }

    public final void applyMode(boolean focusedValue) {
        animFrame = 300;
        focused = focusedValue;
        int i = buffer[13];
        // Selection 0 sets the mode from the phase (phase 0 gives mode 1) and reloads choices;
        // choiceGroup then keeps its previous value for the preview below.
        if (i == 0) {
            setCurrentMode(currentPhaseIndex() == 0 ? (byte) 1 : (byte) 0);
            loadChoices(false);
            refreshView();
        } else {
            choiceGroup = groupIndex(buffer[13]);
            if (isPlayable(i)) {
                // Playable selection 1 and every non-playable one only set the enabled flag; other
                // playable ones cycle the selection.
                if (1 == i)
                    setEnabledFlag(focusedValue);
                else {
                    cycleSelection(focusedValue);
                    refreshView();
                }
            } else {
                setEnabledFlag(focusedValue);
            }
        }
        refreshPreview(choiceGroup, choiceIndex[choiceGroup]);
        loadImage();
    }

    public final void paintItem(Surface surface, int x, int y, int w, int h, int index, boolean highlight) {
        if (!cardsLoaded) {
            if (highlight) {
                surface.setColor(0x6c7c93);
                surface.fillRect(x, y, w, h);
            }
            // List mode highlights the row and draws the name vertically centred; card mode draws
            // the wrapped line at the row's top.
            MainCanvas.drawText(surface, names2[((Integer) activeIndices.elementAt(index)).intValue()], 3, x, y + h / 2, 6, 0xfad6ab);
            return;
        } else {
            MainCanvas.drawText(surface, cards.elementAt(index).toString(), 3, x, y, 20, 0x3f3540);
            return;
        }
    }

    public final int wrapValue(int value, int limit, boolean wrap) {
        // With wrap true the value is clamped to 0..limit - 1; with wrap false it wraps by adding
        // or subtracting limit once, so 7 with limit 5 gives 2 and -1 gives 4. A single step only
        // lands in range when value is within one limit of it.
        if (value >= limit) {
            if (wrap)
                return limit - 1;
            else
                return value - limit;
        }
        if (value < 0) {
            if (wrap)
                return 0;
            else
                return value + limit;
        } else {
            return value;
        }
    }

    public final boolean isOverflow(int index) {
        if (index < dataSlots.length) {
            return false;
        } else {
            return true;
        }
    }

    public final void paintMessage(Surface surface, int x, int y, int w, int h, int index, boolean highlight) {
        // Drawn at x = 25 on row y, in white.
        MainCanvas.drawText(surface, (String) messageList.elementAt(index), 3, 25, y, 0, 0xffffff);
    }

    public final void paintBars(Surface surface, int x, int y1, int y2, int y3, int y4, boolean a, boolean b, boolean c) {
        // Both bars are 9 pixels wide, starting 4 left of x; each height is the difference of its
        // two y values.
        x -= 4;
        surface.setColor(0x6c7c93);
        surface.fillRect(x, y1, 9, y2 - y1);
        surface.setColor(0xc6d7e9);
        surface.fillRect(x, y3, 9, y4 - y3);
    }

    public static int computeScore(int a, int b) {
        // Both inputs go to fixed point and are weighted by scratch[5] and scratch[7]; the sum
        // stays in fixed point.
        return MainCanvas.fixedMul(MainCanvas.toFixed(a), scratch[5]) + MainCanvas.fixedMul(MainCanvas.toFixed(b), scratch[7]);
    }

    public final int[] getSkillRange() {
        return buildSubArray(22, 26);
    }

    public final int[] getStatValues() {
        int[] result = new int[8];
        for (int i = 0; i < result.length; i++) {
            int index = 10 + i;
            result[i] = getFirstValue(index);
            // From index 14 onward a met requirement swaps in the value 4 positions further on: i
            // = 5 reads index 15, or 19 when hasRequirement(15) holds.
            if (index >= 14 && hasRequirement(index))
                result[i] = getFirstValue(14 + i);
        }

        return result;
    }

    public static long scaleByDay(long time) {
        // Returns 0 rather than dividing by zero, which would throw for long division.
        if (0L == lastResult)
            return 0L;
        else
            return time / lastResult;
    }

    public final int getMaxLevel() {
        // With the default defaultColor of 4 this is 3003.
        return 3000 + defaultColor - 1;
    }

    public final void resolveConflicts(TimelineEvent event) {
        // Type 6 events are never moved.
        if ((event.type != 6 ? 0 : 1) != 0)
            return;
        int changed;
        do {
            changed = 0;
            for (int i = 0; i < allEntities.size(); i++) {
                TimelineEvent other = (TimelineEvent) allEntities.elementAt(i);
                if (other.type != event.type || other == event)
                    continue;
                // Each event blocks at least ticksFor(14400) from its start, even when its
                // duration is shorter.
                long max = Math.max(ticksFor(14400), event.duration);
                long max1 = Math.max(ticksFor(14400), other.duration);
                if (event.startTime + max < other.startTime || event.startTime > other.startTime + max1)
                    continue;
                // An overlapping event is moved to after the other one's block plus getPlayTime,
                // with ten more minutes when isOpenAt holds for that time.
                long start = other.startTime + max1 + getPlayTime();
                if (isOpenAt(start))
                    start += toMillis(0, 10, 0, 0);
                event.startTime = start;
                changed = 1;
            }

        } while (changed != 0);
    }

    public final long timeUntilNext(byte kind) {
        // The answer is capped at 14400000 ahead and is negative when an eligible event's start
        // has already passed; only active, unstarted events of the given subtype count.
        long best = currentTime + 14400000L;
        for (int i = 0; i < allEntities.size(); i++) {
            TimelineEvent event = (TimelineEvent) allEntities.elementAt(i);
            if (kind == event.subtype && !event.started && event.active)
                best = Math.min(best, event.startTime);
        }

        return best - currentTime;
    }

    public final void paintStatus(Surface surface) {
        MainCanvas.drawSprite(surface, 5404, 12 + panelOffset, 308);
        // The overlay sprite is drawn only while the timer blinks; sampleTimer runs while it is
        // active, clearSample otherwise.
        if (isTimerActive()) {
            if (isTimerBlinking())
                MainCanvas.drawSprite(surface, 5436, 12 + panelOffset, 308);
            sampleTimer();
        } else {
            clearSample();
        }
    }

    public final long nextDayBoundary() {
        // now is the time of day; the loop body runs once and returns.
        for (int now = (int) (currentTime % 86400000L);;) {
            int best = 86400000;
            for (int i = 0; i < gateRules.length; i++) {
                // Finds the earliest gate time (column 4) strictly after now, defaulting to
                // 86400000, the next midnight.
                for (int k = 0; k < gateRules[i].length; k++)
                    if (gateRules[i][k][4] > now && gateRules[i][k][4] < best)
                        best = gateRules[i][k][4];

            }

            // Converts back to absolute time: with now = 3600000 and a gate at 7200000 the result
            // is currentTime + 3600000.
            return best + currentTime - now;
        }
    }
}
