/*
 * Holds the game's shared static state and per-screen instance fields, and implements stage
 * visiting, trigger evaluation, a script command interpreter, clock arithmetic, stream load/save
 * helpers and fixed-position drawing for a 240 by 320 screen. Stage play starts with enterStage,
 * which builds stageActors and stageVisited for currentStage; visitActor then records each visit,
 * and drawMarkers reads the same arrays. Trigger data goes from readTriggers into the parallel
 * gate arrays, and checkTrigger later tests those rules against levels and the clock. Script
 * commands are read from scriptTable.data at a given offset and act on worldState, recordTable
 * through indexTable, countA and slots. Stream methods read and write fields in a fixed order, so
 * that order is part of the stored format.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Stack;
import java.util.Vector;

public class GameEngine extends MainCanvas {
    /**
     * Global bit field; closeSelection clears bit 0x200 when a selection screen closes.
     */
    public static int stateFlags;
    public static int loadProgress;
    public static int loadTotal;
    public static WorldState worldState;
    public static int scrollX;
    public static int scrollY;
    public static int pageX;
    public static int pageY;
    public static Actor cursor;
    public static final int[] LOOKUP_TABLE;
    public static String[] strings;
    public static long lastRatio;
    public static int currentClock;
    public static long savedTime;
    /**
     * Indexed [stage][slot]: the actor ids in the order they are expected to be visited;
     * stageScores and stageWeights use the same slots and are read by visitActor.
     */
    public static int[][] stageActorIds;
    public static int[][] stageScores;
    public static int[][] stageWeights;
    /**
     * Indexed over the inclusive range stageFirst to stageLast of a stage; enterStage lowers each
     * positive entry by one, so none drops below zero.
     */
    public static int[] cooldowns;
    public static int currentStage;
    /**
     * Slot in stageActors of the actor expected next; visitActor advances it once per visit,
     * whether or not the visit matched.
     */
    public static int stageStep;
    public static Actor[] stageActors;
    public static boolean[] stageVisited;
    /**
     * Stays true only while every visit so far matched the expected actor kind at its step;
     * enterStage sets it back to true.
     */
    public static boolean stageInOrder;
    public static boolean markersShown;
    public static boolean trackingActive;
    public static final int[] INDEX_TABLE;
    public static Stack deferredEvents;
    /**
     * Holds two-element arrays {Integer type, Object[] args} pushed by pushEvent, newest on top.
     */
    public static Stack pendingEvents;
    public static boolean readyFlag;
    public static int tickCount;
    public static byte[] byteBuffer;
    public static int[] intBuffer;
    public static String[] labels;
    public static boolean[] optionFlags;
    public static byte mode;
    public static int selection;
    public static Vector queue;
    public static byte phase;
    public static byte subPhase;
    public static boolean[] unlocked;
    public static int offsetX;
    public static int offsetY;
    public static boolean dirty;
    public int selectedIndex = -1;
    public int menuState = 0;
    public static boolean sessionActive;
    public static DataTable indexTable;
    public static DataTable recordTable;
    public static DataTable auxTable;
    public static DataTable scriptTable;
    public static DataTable ownershipTable;
    public static boolean isOpen;
    public static boolean[] activeFlags;
    public static int[] slots;
    public static int countA;
    public static Vector lines;
    public static int countB;
    public static int logPriority;
    /**
     * One entry per gate, parallel to gateMasks, gateRules and pendingRequests; readTriggers
     * replaces all of them together.
     */
    public static int[] gateIds;
    /**
     * Per gate: bit 256 when the stream flag was set, OR-ed with the kind of every rule of a known
     * kind (1, 2, 4 or 8), so checkTrigger can skip a gate without scanning its rules.
     */
    public static int[] gateMasks;
    /**
     * Indexed [gate][rule]; each rule is {kind, target, flag, index into gateData, first
     * parameter, second parameter}.
     */
    public static int[][][] gateRules;
    /**
     * One action array per rule, or null when the rule has none, in reading order across all
     * gates; rule field 3 holds the position here.
     */
    public static Vector gateData;
    public static long costTime;
    public static long costStart;
    public static boolean busy2;
    public static int dispatchCount;
    public static int[][] pendingRequests;
    public static int[][][] linkTable;
    public static int[][] paletteTable;
    public static int[][] pointY;
    public static DataTable textTable;
    public static String header;
    public static int[] stats;
    public static byte[][] matrixBytes;
    public static int[] baseValues;
    public static byte difficulty;
    public static long lastWeekTime;
    public static Vector messages;
    public static byte activeGroup;
    public static boolean isRunning;
    public int focusGroup;
    public static boolean inPause;
    public static short[][][] spriteTable;
    public static int animStep2;
    public static int[] activeRoute;
    public boolean previewMode;
    public Vector items;
    public int[][] itemStats;
    public String[] itemNames;
    public int[][] itemFlags;
    public boolean detailView;
    public int[] detailButtons;
    public Vector itemOrder;
    public static final int[] VALUE_TABLE;
    public boolean editing;
    public int[] extraValues;
    public int[] counts = new int[3];
    /**
     * Slot 13 is used by drawItemDetail as the position in itemOrder of the item being shown.
     */
    public int[] softKeys = new int[18];
    public Vector entries;
    public int entryIndex;
    public boolean expanded;
    public boolean primaryOption;
    public boolean secondaryOption;
    public boolean confirmed;
    public int[] choices;
    public int bonusValue = 0;
    public int[][] records;
    public boolean recordsEnabled;
    public int defaultIndex;
    public static int[][][] choiceTable;
    public static int[][][] routeSegments;
    /**
     * Two-int arrays collected until commitPairs copies them into pairs and starts an empty list.
     */
    public static Vector pairList;
    public static int[][] pairs;
    public int menuMode;
    public int menuIndex;
    public int[] menuSelection;
    public int pageIndex = 0;
    public String[][] textPages = null;
    public int storedValue;
    public long clockTime;
    public int[] layout;
    public int[] activeLayout = null;
    public Actor selectedActor;
    public Vector pendingActors;

    /**
     * Writes the pending pair count and every pair value with writeByte, which keeps only the low
     * eight bits of each int, so the values are expected to fit in a byte.
     */
    public final void writePairs(DataOutputStream stream) throws IOException {
        stream.writeByte(pairList.size());
        for (int index = 0; index < pairList.size(); index++) {
            int[] pair = (int[]) pairList.elementAt(index);
            int n = 0;
            // The do-while writes exactly pair[0] and pair[1], the two entries of each pair.
            do {
                stream.writeByte(pair[n]);
            } while (++n < 2);
        }
        // The committed matrix and routeSegments follow the pending list, so a reader has to take
        // them in this same order.
        MainCanvas.writeIntMatrix(stream, pairs);
        MainCanvas.writeIntCube(stream, routeSegments);
    }

    /**
     * Copies every pending pair into a fresh pairs matrix and then replaces pairList with an empty
     * Vector; earlier committed pairs are replaced, not merged, and with no pending entries pairs
     * becomes an empty matrix.
     */
    public final void commitPairs() {
        pairs = new int[pairList.size()][2];
        for (int index = 0; index < pairList.size(); index++) {
            int[] pair = (int[]) pairList.elementAt(index);
            int n = 0;
            do {
                pairs[index][n] = pair[n];
            } while (++n < 2);
        }
        pairList = new Vector<>();
    }

    public final void writeStoredValue(DataOutputStream stream) throws IOException {
        stream.writeInt(storedValue);
    }

    /**
     * Closes the selection screen; unless bit 2 of menuState is set, it first sets actor flag 2 on
     * all actors and posts a notice carrying the current selectedIndex.
     */
    public final void closeSelection() {
        stateFlags &= ~0x200;
        if ((menuState & 2) == 0) {
            Actor.setFlagAll(2, true);
            postNotice(0, -1, 9, selectedIndex, 0);
        }
        // Reset only after the notice, so the notice still receives the index that was selected.
        selectedIndex = -1;
        super.closeScreen();
    }

    public static int dayOf(long time) {
        return dayOf(time, 0);
    }

    // mode 0: day within the year, mode 1: day counted from the epoch, wrapped at 365
    public static int dayOf(long time, int mode) {
        switch (mode) {
            case 0:
                // Time since yearStart, divided by the duration(1, 0, 0, 0) unit with integer
                // division, plus one, so the first day counts as 1; a time one and a half units
                // after yearStart gives 1 + 1 = 2.
                return (int) ((time - yearStart(time)) / duration(1, 0, 0, 0) + 1L);
            case 1:
                // Whole units since zero time plus one, taken modulo 365, so results run from 0 to
                // 364; after 364 whole units the sum is 365, which wraps to 0.
                return (int) ((time / duration(1, 0, 0, 0) + 1L) % 365L);
            default:
                // Any mode other than 0 or 1 yields 0.
                return 0;
        }
    }

    public final void clearRoute() {
        activeRoute = null;
    }

    public final void closeItems() {
        items = null;
        super.closeScreen();
    }

    public final void emptyStep() {}

    /**
     * Needs enterStage to have run for currentStage and stageStep to still be below the number of
     * stage actors. It checks the actor against the one expected at stageStep, marks its slot
     * visited through actor.index, tracks it if tracking is on, and returns the slot's score;
     * lastRatio gets score over weight by integer division, e.g. 7 and 2 give 3, so weights must
     * be nonzero.
     */
    public final int visitActor(Actor actor) {
        // stageStep advances even on a mismatch, so one out-of-order visit clears stageInOrder
        // until the next enterStage.
        if (actor.kind.code != stageActors[stageStep++].kind.code) {
            stageInOrder = false;
        }
        stageVisited[actor.index] = true;
        if (trackingActive) {
            trackActor(actor);
        }
        lastRatio = stageScores[currentStage][actor.index] / stageWeights[currentStage][actor.index];
        return stageScores[currentStage][actor.index];
    }

    // the ready task with the lowest priority value
    public final Task firstReadyTask() {
        Task best = null;
        for (int index = 0; index < entries.size(); index++) {
            Task task = (Task) entries.elementAt(index);
            // Strict greater-than keeps the earliest entry when priorities tie; the result is null
            // when no entry is ready.
            if (task.isReady() && (best == null || best.priority > task.priority)) {
                best = task;
            }
        }
        return best;
    }

    public final void emptyUpdate() {}

    public final void closeDialog() {
        super.closeScreen();
    }

    public final void clearActiveLayout() {
        activeLayout = null;
    }

    public final void markItem(int item) {
        // Sets bit value 4 in column 4 of the item's flags; repeating the call changes nothing.
        itemFlags[item][4] |= 4;
    }

    public final void clearSelectedActor() {
        selectedActor = null;
        super.closeScreen();
    }

    public final void closePanel() {
        super.closeScreen();
    }

    public final void alignPage() {
        // The view is reset before the page origin is read from scrollX and scrollY.
        resetView(true);
        // Snaps the page origin down to a multiple of the screen size; scrollX 500 gives 500 - 20
        // = 480.
        pageX = scrollX - MainCanvas.mod(scrollX, 240);
        pageY = scrollY - MainCanvas.mod(scrollY, 320);
    }

    public final void readSavedTime(DataInputStream stream) throws IOException {
        savedTime = stream.readLong();
        // The clock is applied at once, so derived time state matches the value just loaded.
        applyTime(0);
    }

    /**
     * Reads the header fields in their stored order: title, stats, byte matrix, base values,
     * difficulty, a long time, then a short count of UTF messages.
     */
    public final void readHeader(DataInputStream stream) throws IOException {
        header = stream.readUTF();
        stats = MainCanvas.readIntArray(stream);
        matrixBytes = MainCanvas.readByteMatrix(stream);
        baseValues = MainCanvas.readIntArray(stream);
        difficulty = stream.readByte();
        lastWeekTime = stream.readLong();
        messages = new Vector<>();
        short count = stream.readShort();
        for (short n = 0; n < count; n++) {
            messages.addElement(stream.readUTF());
        }
        // An empty baseValues array is turned into null, so later code tests for null instead of
        // zero length.
        if (baseValues.length == 0) {
            baseValues = null;
        }
    }

    /**
     * Starts currentStage: saves state first, takes the stage cost from stats[9], counts down the
     * stage's cooldowns, and rebuilds stageActors and stageVisited from stageActorIds, with every
     * slot unvisited, stageStep at 0 and stageInOrder true.
     */
    public final void enterStage() {
        // Saving comes before the cost and cooldown changes, so the saved state is the one from
        // before the stage began.
        saveState();
        stats[9] -= stageCost(currentStage);
        for (int index = stageFirst(currentStage); index <= stageLast(currentStage); index++) {
            if (cooldowns[index] > 0) {
                cooldowns[index]--;
            }
        }
        stageActors = new Actor[stageActorIds[currentStage].length];
        stageVisited = new boolean[stageActorIds[currentStage].length];
        for (int index = 0; index < stageActorIds[currentStage].length; index++) {
            stageVisited[index] = false;
            stageActors[index] = actorById(stageActorIds[currentStage][index]);
            // The slot number is written into the Actor itself; visitActor and drawMarkers use
            // actor.index as the slot in stageVisited, stageScores and stageWeights.
            stageActors[index].index = index;
        }
        stageInOrder = true;
        stageStep = 0;
    }

    public final void pushEvent(int type, Object[] args) {
        // The type is boxed into an Integer so it fits in the Object array with its arguments.
        pendingEvents.push(new Object[]{new Integer(type), args});
    }

    public final boolean canContinue() {
        // Returns false only when remaining(0) is zero or less and nothing is pending; either one
        // alone keeps play going.
        if (remaining(0) <= 0 && !hasPending()) {
            return false;
        }
        return true;
    }

    public final void readOptions(DataInputStream stream) throws IOException {
        primaryOption = stream.readBoolean();
        secondaryOption = stream.readBoolean();
    }

    /**
     * Reads recordsEnabled, then one byte per existing record into column 5; records must already
     * be sized to match the stream, since the count is not stored.
     */
    public final void readRecords(DataInputStream stream) throws IOException {
        recordsEnabled = stream.readBoolean();
        for (int index = 0; index < records.length; index++) {
            records[index][5] = stream.readByte();
        }
    }

    // advances the clock in half-hour steps, then the remainder
    public final void advanceTime(long millis) {
        // 1800000 ms is thirty minutes; 4,000,000 ms gives two full steps and a 400,000 ms
        // remainder passed as one last tick, and an exact multiple skips the last tick.
        long steps = millis / 1800000L;
        for (long step = 0L; step < steps; step += 1L) {
            tick((int) scaleTime(1800000L));
        }
        long rest = millis % 1800000L;
        if (rest > 0L) {
            tick((int) scaleTime(rest));
        }
    }

    public final int stripFlags(int value) {
        // Clears bits 16 and 17 and keeps the rest; 0x30005 becomes 5.
        return value & ~0x30000;
    }

    /**
     * While the current choice is not locked, the 236-pixel bar at y 265 is split into equal
     * cells, one per choice, and an icon is centered in each. With 3 choices, cell 1 starts at 2 +
     * 236/3 = 80, is 78 wide, and its icon is centered at 2 + 3 * 236 / 6 = 120.
     */
    public final void drawChoiceBar(Surface surface) {
        surface.setColor(9133737);
        if (!isChoiceLocked(menuIndex)) {
            int length = choiceTable[menuIndex].length;
            surface.fillRect(2, 265, 236, 23);
            for (int index = 0; index < length; index++) {
                // A cell is highlighted only in menuMode 2 and only for the index selected for the
                // current menuIndex.
                int highlighted = 2 == menuMode && index == menuSelection[menuIndex] ? 1 : 0;
                if (highlighted != 0) {
                    surface.setColor(10252218);
                    surface.fillRect(2 + index * 236 / length, 265, 236 / length, 23);
                }
                // The highlighted icon variant is used only when the choice is also enabled.
                MainCanvas.drawIcon(surface, choiceIcon(index, highlighted != 0 && isChoiceEnabled(index)),
                        2 + (2 * index + 1) * 236 / (2 * length), 276);
            }
            return;
        }
        // A locked choice shows wrapped text instead, with the fill grown by 23 pixels per wrapped
        // line.
        Vector wrapped = MainCanvas.wrapText(getString(175), 3, 236);
        surface.fillRect(2, 265, 236, 23 * wrapped.size());
        for (int index = 0; index < wrapped.size(); index++) {
            MainCanvas.drawString(surface, (String) wrapped.elementAt(index), 3, 120,
                    265 + index * MainCanvas.lineHeight(3), 17, 16777215);
        }
    }

    public final void drawPageView(Surface surface) {
        drawPage(surface);
    }

    /**
     * Needs cursor and the stage arrays to be set. When markers are shown or tracking is on, it
     * marks each unvisited stage actor; the cursor's target gets style 3 and string 0, and the
     * others get style 1 and their 1-based slot number.
     */
    public final void drawMarkers(Surface surface) {
        if (!markersShown && !trackingActive) {
            return;
        }
        for (int index = 0; index < stageActors.length; index++) {
            if (!stageVisited[index]) {
                boolean selected = cursor.target == stageActors[index];
                Actor.drawMarker(surface, stageActors[index], selected ? 3 : 1,
                        selected ? getString(0) : Integer.toString(stageActors[index].index + 1), selected, true, 20);
            }
        }
    }

    public final void drawOverlay(Surface surface) {
        // An active scene replaces the rest of the overlay, so the pause and page layers are not
        // drawn over it.
        if (isSceneActive()) {
            drawScene(surface);
            drawEffects(surface);
            return;
        }
        if (inPause) {
            drawPending(surface);
        }
        // The page is drawn only while the canvas is not suspended and a cursor exists.
        if (!MainCanvas.suspended && cursor != null) {
            drawPage(surface);
        }
    }

    public final void finishStage(boolean done) {
        if (!done) {
            return;
        }
        // Result ids cycle through four values from stage 10 up: stage 13 gives 14 + 3 = 17, and
        // stage 14 gives 14 again.
        openResult(14 + (currentStage - 10) % 4, currentLevel(), bonusValue, stageParam(currentStage, 1), 0, 0L, 0);
    }

    /**
     * Runs the one command at offset in scriptTable.data, with operands after it. Commands that
     * take lists store a count first and then that many ids. Any exception, such as an index
     * outside the tables, is caught below, and the command simply stops.
     */
    public final void runScriptCommand(int offset) {
        try {
            int[] script = scriptTable.data;
            int command = script[offset];
            int arg = offset + 1;
            switch (command) {
                case 1:
                    setLocked(script[arg] != 0);
                    return;
                case 3:
                case 4:
                    // Paired codes share one operation: the lower code of each pair writes 0 and
                    // the higher writes 1, as in commands 9/10, 12/13 and 14/15.
                    worldState.setStatus(script[arg], 3 == command ? (byte) 0 : (byte) 1);
                    return;
                case 5:
                    {
                        // Raises event 3 once for each listed id that has no actor but is set in
                        // ownershipTable, so several ids can raise it several times.
                        int count = script[arg];
                        for (int n = 0; n < count; n++) {
                            int id = script[arg + 1 + n];
                            if (findActor(id) == null && ownershipTable.isSet(id)) {
                                raiseEvent((byte) 3);
                            }
                        }
                        return;
                    }
                case 6:
                    {
                        int count = script[arg];
                        for (int n = 0; n < count; n++) {
                            removeActor(script[arg + 1 + n]);
                        }
                        return;
                    }
                case 7:
                case 8:
                    dispatchEvent(1, new Object[]{new Integer(script[arg]), new Integer(0)});
                    return;
                case 9:
                case 10:
                    {
                        int count = script[arg];
                        for (int n = 0; n < count; n++) {
                            int id = script[arg + 1 + n];
                            // Each id's marker is put back to the default along with the
                            // visibility change.
                            worldState.setVisibility(id, 9 == command ? (byte) 0 : (byte) 1);
                            worldState.setMarker(id, WorldState.DEFAULT_MARKER);
                        }
                        return;
                    }
                case 11:
                    // A negative first operand selects a camera move on the next four operands;
                    // otherwise all five operands go to postNotice.
                    if (script[arg] < 0) {
                        moveCamera(script[arg + 1], script[arg + 2], script[arg + 3], script[arg + 4]);
                        return;
                    }
                    postNotice(script[arg], script[arg + 1], script[arg + 2], script[arg + 3], script[arg + 4]);
                    return;
                case 12:
                case 13:
                    {
                        int count = script[arg];
                        for (int n = 0; n < count; n++) {
                            int id = script[arg + 1 + n];
                            // indexTable maps an id to the base of its record in recordTable;
                            // field base + 1 is set to 0 for command 12 and 1 for command 13.
                            recordTable.data[indexTable.data[id] + 1] = 12 == command ? 0 : 1;
                        }
                        return;
                    }
                case 14:
                case 15:
                    worldState.setEnabled(script[arg], 14 == command ? (byte) 0 : (byte) 1);
                    return;
                case 16:
                case 17:
                case 21:
                    if (groupById(script[arg]) != null) {
                        int value = script[arg + 1];
                        switch (command) {
                            default:
                                break;
                        }
                    }
                    break;
                case 18:
                    {
                        int first = script[arg];
                        int second = script[arg + 1];
                        int third = script[arg + 2];
                        int fourth = script[arg + 3];
                        return;
                    }
                case 19:
                    {
                        // Operand layout: four values, then a unit count at arg + 4, then the unit
                        // ids; a count of 2 reads arg + 5 and arg + 6.
                        int[] units = new int[script[arg + 4]];
                        for (int n = 0; n < units.length; n++) {
                            units[n] = script[arg + 5 + n];
                        }
                        spawnUnits(script[arg], script[arg + 1], script[arg + 2], script[arg + 3], units);
                        return;
                    }
                case 20:
                    {
                        // centre of the record's rectangle
                        int base = indexTable.data[script[arg]];
                        // Fields base + 4 to base + 7 are taken as x, y, width and height; x 10
                        // with width 31 gives 10 + 15 = 25 by integer division; slots[2] is set to
                        // 0.
                        slots[0] = recordTable.data[base + 4] + recordTable.data[base + 4 + 2] / 2;
                        slots[1] = recordTable.data[base + 4 + 1] + recordTable.data[base + 4 + 3] / 2;
                        slots[2] = 0;
                        return;
                    }
                case 23:
                    endScript();
                    return;
                case 24:
                    {
                        // The second operand selects clear (0), set (1) or toggle (2) of the given
                        // bits in countA; countA 0b0110 toggled by 0b0011 becomes 0b0101. Event 6
                        // is raised for any selector.
                        int bits = script[arg];
                        switch (script[arg + 1]) {
                            case 0:
                                countA &= ~bits;
                                break;
                            case 1:
                                countA |= bits;
                                break;
                            case 2:
                                countA ^= bits;
                                break;
                            default:
                                break;
                        }
                        raiseEvent((byte) 6);
                        return;
                    }
                default:
                    break;
            }
        } catch (Exception ignored) {}
    }

    /**
     * Tests the rules of one gate for one kind, in stored order; the first rule of that kind whose
     * condition holds fires and the method returns true. Kind 1 fires when the level is below the
     * threshold, kind 2 when it is at or above it, and kind 4 when the time is due and the gate's
     * level is 0.
     */
    private final boolean checkTrigger(int kind, int gate) {
        // No matching bit in the mask means the gate has no rule of this kind, so the scan is
        // skipped.
        if ((gateMasks[gate] & kind) == 0) {
            return false;
        }
        for (int rule = 0; rule < gateRules[gate].length; rule++) {
            if (kind == gateRules[gate][rule][0]) {
                switch (kind) {
                    case 1:
                        {
                            int threshold = gateRules[gate][rule][4];
                            if (levelAt(gate, gateRules[gate][rule][5]) < threshold) {
                                fireTrigger(gate, rule);
                                return true;
                            }
                            break;
                        }
                    case 2:
                        {
                            int threshold = gateRules[gate][rule][4];
                            if (levelAt(gate, gateRules[gate][rule][5]) >= threshold) {
                                fireTrigger(gate, rule);
                                return true;
                            }
                            break;
                        }
                    case 4:
                        if (isDue(gateRules[gate][rule][4]) && levelOf(gate) == 0) {
                            fireTrigger(gate, rule);
                            return true;
                        }
                        break;
                    case 8:
                        {
                            // Kind 8 fires whenever currentClock is outside the window from from
                            // up to, but not including, until; with from 10 and until 20, a clock
                            // of 15 holds and 25 fires, and if until is not above from, it always
                            // fires.
                            int until = minutesOf(gateRules[gate][rule][4]);
                            int from = minutesOf(gateRules[gate][rule][5]);
                            if (currentClock < until && currentClock >= from) {
                                break;
                            }
                            fireTrigger(gate, rule);
                            return true;
                        }
                    default:
                        break;
                }
            }
        }
        return false;
    }

    // draws a stack of sprites, each offset up-left, highlighting the top one
    public final void drawStack(Surface surface, int[] cell, int x, int y) {
        // Only cell states other than 0 and 1 draw. cell[1] and cell[2] pick the frame list, and
        // cell[5] is the top index. Frames up to the top are drawn, each 3 pixels further up and
        // left: a top of 2 draws offsets 0, 3 and 6, with the last one highlighted. If the top
        // index is past the frame list, no frame gets the top style.
        if (cell[3] != 0 && 1 != cell[3]) {
            short[] frames = spriteTable[cell[1]][cell[2]];
            int top = cell[5];
            // Preview mode never blinks, so state 3 then draws its top frame with style 0 as well.
            boolean blink = previewMode ? false : isBlinkOn();
            for (int index = 0; index < Math.min(top + 1, frames.length); index++) {
                int style = 2;
                if (index == top) {
                    if (3 == cell[3] && blink) {
                        style = 1;
                    } else {
                        style = 0;
                    }
                }
                drawSprite(surface, x - index * 3, y - index * 3, frames[index], style);
            }
        }
    }

    /**
     * Draws the dialog box with string 251 as its title and string 0 in its footer; the white
     * border is drawn after the fills so they do not cover it.
     */
    public final void drawDialogFrame(Surface surface) {
        surface.setColor(7578054);
        surface.fillRect(17, 44, 209, 245);
        surface.setColor(6908847);
        surface.fillRect(18, 45, 207, 13);
        MainCanvas.drawString(surface, getString(251), 3, 121, 51, 3, 16765184);
        surface.setColor(6908847);
        surface.fillRect(17, 276, 209, 14);
        MainCanvas.drawString(surface, getString(0), 3, 121, 283, 3, 16765184);
        surface.setColor(16777215);
        surface.drawRect(17, 44, 209, 245);
        drawButtons(softKeys, surface);
    }

    /**
     * Without the detail view only the soft keys are drawn. Otherwise softKeys[13] is a position
     * in itemOrder, and the item id found there indexes itemNames, itemStats and the portrait; the
     * category label is string 148 plus itemStats[item][3].
     */
    public final void drawItemDetail(Surface surface) {
        if (!detailView) {
            drawButtons(softKeys, surface);
            return;
        }
        MainCanvas.drawPanel(surface, 15594232, 7955611, 10, 57, 220, 224);
        int item = (Integer) itemOrder.elementAt(softKeys[13]);
        drawPortrait(surface, item, 8902520, 15594232, 15, 63, 19, 23);
        MainCanvas.drawString(surface, itemNames[item], 3, 226, 68, 10, 16765440);
        MainCanvas.drawString(surface, getString(148 + itemStats[item][3]), 3, 226, 78, 10, 15462893);
        // The two rows differ only in the index (5 or 6), the string id (170 or 171) and their y
        // positions, which are 15 pixels apart.
        drawStatRow(surface, item, 5, 170, 3, 14, 97, 6, 15462903, 172, 3, 226, 97, 10, 15462903, 14, 90, 212, 3);
        drawStatRow(surface, item, 6, 171, 3, 14, 112, 6, 15462903, 172, 3, 226, 112, 10, 15462903, 14, 105, 212, 3);
        drawButtons(detailButtons, surface);
    }

    public final void drawListScreen(Surface surface) {
        drawList(surface, 5, 69, 230, 230, 1, 16777215, -1, 0);
        drawButtons(softKeys, surface);
    }

    /**
     * Clears the full 240 by 320 screen to black, then paints overlapping filled circles in order,
     * each one over the ones before it.
     */
    public final void drawBackdrop(Surface surface) {
        surface.setColor(0);
        surface.fillRect(0, 0, 240, 320);
        surface.setColor(6171175);
        surface.fillArc(-82, -11, 340, 340, 0, 360);
        surface.setColor(8207673);
        surface.fillArc(-94, 9, 300, 300, 0, 360);
        surface.setColor(4543840);
        surface.fillArc(-131, 43, 300, 300, 0, 360);
        surface.setColor(6717843);
        surface.fillArc(68, 51, 220, 220, 0, 360);
        surface.setColor(10113103);
        surface.fillArc(183, 61, 120, 120, 0, 360);
    }

    public final void drawLoadingBar(Surface surface) {
        MainCanvas.drawPanel(surface, 16777215, 5517649, 40, 300, 160, 15);
        MainCanvas.drawString(surface, getString(62), 3, 54, 307, 3, 16777215);
        // Skipped while loadTotal is 0 so the ratio never divides by zero; 3 of 8 fills 3 * 128 /
        // 8 = 48 pixels.
        if (loadTotal > 0) {
            drawProgress(surface, 68, 304, 128, 7, loadProgress * 128 / loadTotal, 4042280, 13940693);
        }
    }

    /**
     * Per gate the stream holds an int id, a boolean for mask bit 256 and a short rule count. Each
     * rule has a byte kind, a byte target, a boolean flag, the kind's parameters, then a short
     * count of int pairs for actions. Every earlier gate array is replaced.
     */
    public final void readTriggers(DataInputStream stream) throws IOException {
        gateIds = new int[stream.readShort()];
        gateMasks = new int[gateIds.length];
        gateRules = new int[gateIds.length][][];
        gateData = new Vector<>();
        for (int gate = 0; gate < gateIds.length; gate++) {
            gateIds[gate] = stream.readInt();
            gateMasks[gate] = stream.readBoolean() ? 256 : 0;
            gateRules[gate] = new int[stream.readShort()][];
            for (int rule = 0; rule < gateRules[gate].length; rule++) {
                byte kind = stream.readByte();
                byte target = stream.readByte();
                int flag = stream.readBoolean() ? 1 : 0;
                int size = -1;
                // Each known kind takes six slots, four header fields plus two parameters; any
                // other kind leaves size at -1 and adds no mask bit.
                switch (kind) {
                    case 1:
                        size = 6;
                        break;
                    case 2:
                        size = 6;
                        break;
                    case 4:
                        size = 6;
                        break;
                    case 8:
                        size = 6;
                        break;
                    default:
                        break;
                }
                if (-1 != size) {
                    gateMasks[gate] |= kind;
                }
                gateRules[gate][rule] = new int[size];
                gateRules[gate][rule][0] = kind;
                gateRules[gate][rule][1] = target;
                gateRules[gate][rule][2] = flag;
                // Set before the action array is appended, so it equals that array's index in
                // gateData.
                gateRules[gate][rule][3] = gateData.size();
                for (int field = 4; field < size; field++) {
                    // The second parameter of kind 4 is stored as a short; every other parameter
                    // is an int.
                    if (4 == kind && 5 == field) {
                        gateRules[gate][rule][field] = stream.readShort();
                    } else {
                        gateRules[gate][rule][field] = stream.readInt();
                    }
                }
                short actionCount = stream.readShort();
                // A rule with no actions stores null in gateData, not an empty array.
                int[][] actions = actionCount == 0 ? null : new int[actionCount][2];
                for (int action = 0; action < actionCount; action++) {
                    int n = 0;
                    do {
                        actions[action][n] = stream.readInt();
                    } while (++n < 2);
                }
                gateData.addElement(actions);
            }
        }
        // Request slots are sized to the new gate count and the dispatch count starts again at 0.
        pendingRequests = new int[gateIds.length][2];
        dispatchCount = 0;
    }

    public final void readSprites(DataInputStream stream) throws IOException {
        spriteTable = MainCanvas.readShortCube(stream);
    }

    /**
     * Draws the clock panel: wrapped string 626, then the time of day from clockTime modulo one
     * day. 45,900,000 ms gives 12 hours and (765 % 60) = 45 minutes.
     */
    public final void drawClockPanel(Surface surface) {
        surface.setColor(7578054);
        surface.fillRect(0, 261, 240, 59);
        surface.setColor(6908847);
        surface.fillRect(0, 306, 240, 13);
        surface.fillRect(59, 290, 121, 11);
        surface.setColor(12575995);
        surface.drawLine(0, 261, 240, 261);
        surface.drawLine(0, 319, 240, 319);
        MainCanvas.drawLines(surface, MainCanvas.wrapText(getString(626), 3, 158), 3, 118, 276, 3, 16444050);
        // hour and minute of the day
        MainCanvas.drawString(surface, formatTime(-1, -1, (int) (clockTime % 86400000L) / 3600000,
                (int) (clockTime % 86400000L / 60000L) % 60), 3, 119, 295, 3, 16777215);
        MainCanvas.drawIcon(surface, 5401, 64, 296);
        MainCanvas.drawIcon(surface, 5411, 174, 296);
    }

    public final int[] getActiveLayout() {
        return activeLayout;
    }

    public final boolean isSpecialKind(int kind) {
        // True only for kinds 3, 5 and 7.
        if (kind != 3 && kind != 5 && kind != 7) {
            return false;
        }
        return true;
    }

    /**
     * Draws the title band from y 240 down with titleText, a default portrait and the soft keys;
     * the one-pixel top and bottom lines come last so they stay on top.
     */
    public final void drawTitlePanel(Surface surface) {
        surface.setColor(7578054);
        surface.fillRect(0, 240, 240, 80);
        surface.setColor(6908847);
        surface.fillRect(0, 241, 240, 12);
        MainCanvas.drawString(surface, titleText(), 1, 120, 247, 3, 16770412);
        drawPortrait(surface, -1, 8968054, 16777215, 4, 260, 19, 23);
        drawButtons(softKeys, surface);
        surface.setColor(6908847);
        surface.fillRect(0, 306, 240, 13);
        surface.setColor(12575995);
        surface.fillRect(0, 240, 240, 1);
        surface.fillRect(0, 319, 240, 1);
    }

    public final void applyParams(Actor actor, int[] values) {
        if (values != null) {
            // Copies values over the start of actor.params and leaves the rest unchanged;
            // actor.params must be at least as long as values, and null values leave the actor as
            // it was.
            System.arraycopy(values, 0, actor.params, 0, values.length);
        }
    }

    /**
     * Loads the string table from the /utf resource: a short count, then that many UTF strings.
     * Any failure is caught below, which leaves strings as far as it got.
     */
    public static void loadStrings() {
        try {
            DataInputStream stream = new DataInputStream(MainCanvas.instance.getClass().getResourceAsStream("/utf"));
            short count = stream.readShort();
            strings = new String[count];
            for (int index = 0; index < count; index++) {
                strings[index] = stream.readUTF();
            }
            // put the installed version in place of the placeholder
            String about = strings[41];
            // String 41 is rewritten only if it contains the placeholder and the MIDlet-Version
            // application property is present.
            int position = about.indexOf("1.0.0");
            if (position > 0) {
                String version = MainCanvas.midlet.getAppProperty("MIDlet-Version");
                if (version != null) {
                    // Puts the installed version in place of the placeholder and keeps the text
                    // before and after it.
                    String replaced = new StringBuffer().append(about.substring(0, position)).append(version)
                            .append(about.substring(position + "1.0.0".length())).toString();
                    strings[41] = replaced;
                }
            }
        } catch (Exception ignored) {
        }
    }
}
