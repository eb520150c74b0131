/*
 * Runs game state on top of MainCanvas: it advances a simulated clock, turns active cards and stat
 * tables into scheduled timeline events, drives the per-frame key handling of several screens, and
 * writes game state to a data stream. Almost all state lives in static fields shared between
 * screen setup methods (loadScreen, initDialog, showDetail, showDailyHeader) and the per-frame
 * handlers that follow them, several of which leave a screen through popCall. The tables
 * requirements and cardTable are indexed by the same card number, and bits in cardRow[9],
 * cardRow[8] and visitCounts record what each card has already done. Saving is a fixed chain of
 * write calls whose order sets the stream layout.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Stack;
import java.util.Vector;

public class GameEngine extends MainCanvas {
    /**
     * Per-stage rows; drawSplash reads column 2 as the fill colour and column 1 as the sprite id.
     */
    public static final int[][] LEVEL_DATA;
    public static GameEngine instance;
    public static int[] pendingMessages;
    public static int flags;
    public static int cycleCount;
    public static int tickCount;
    public static int keyState;
    public static boolean soundEnabled;
    public static int stage;
    public static int stageTimer;
    public ObjectDef[] panels;
    public static int scoreTable;
    public static Vector actors;
    public static Actor controller;
    public static short[] offsets;
    public static byte[] byteData;
    public static int dataVersion;
    public static final int[] STEP_TABLE;
    public static String[] textPool;
    public static long timeScale;
    public static int currentHour;
    public static int currentMinute;
    public static int dayIndex;
    public static int hourIndex;
    public static long previousTime;
    public static long currentTime;
    public static boolean initialized;
    public static int[][] pathTable;
    public static int[][] pathCosts;
    public static int[][] pathLinks;
    public static int[][] pathMarks;
    public static int[] pathOrder;
    public static int[] pathQueue;
    public static int turnStat;
    public static int pathLength;
    public static Actor[] actorSlots;
    public static boolean[] slotUsed;
    public static boolean slotsDirty;
    public static Actor focusActor;
    public static boolean focusLocked;
    public static boolean menuOpen;
    public static boolean menuDirty;
    public static int[] menuOrder;
    public static int[] menuCounts;
    public static int[][] menuGrid;
    public static Vector messageQueue;
    public static final int[] BONUS_TABLE;
    public static Stack callStack;
    public static int checksum;
    public static boolean[] unlockedFlags;
    public static byte soundMode;
    public static int soundTrack;
    public static Vector pendingTexts;
    public static byte textMode;
    public static boolean[] enabled2;
    public static IntTable mapA;
    public static IntTable conditionTable;
    public static boolean[] activeFlags;
    public static Vector lines;
    public static int countB;
    public static int[][] spawnTable;
    public static short[][][] cacheData;
    public static IntTable auxTable;
    public static int[] stats;
    public static int[] baseValues;
    public static byte flagB;
    public static byte flagC;
    public static boolean demoMode;
    public static boolean flagReady;
    public static Actor canvas;
    public static boolean isReady;
    public static int slotCount;
    public static Vector eventLog;
    public static short[][][] frameCache;
    public static int barMode;
    public String footer;
    public boolean inputActive;
    public static byte colorIndex;
    public static int[][] choiceTable;
    public static int[] choiceIndex;
    public static int[] currentValues;
    public static int choiceGroup;
    public static boolean changed;
    public static int bonusFrames;
    public static int routeTimer;
    public static boolean confirmed;
    public static int[] costs;
    public static int[] costsCopy;
    public static int animFrame;
    public static short[] frameOffsets;
    public static PixelSurface scratchSurface;
    public static byte[] savedRefCounts;
    public int pageIndex;
    public int endTime;
    public int[][] requirements;
    public String[] names2;
    public int[][] cardTable;
    public boolean infoShown;
    public Vector introLines;
    public IntTable entryTable;
    /**
     * Two groups of eight entries; fillLabels reads entries 2 and 3 of each group as name indices,
     * with -1 meaning a built label.
     */
    public int[] optionTypes = new int[16];
    public String[] labelArr = new String[4];
    public int[] levelScores;
    /**
     * Scratch output of updateSlotIndices, overwritten on every getSlotValue call.
     */
    public int[] buffer = new int[3];
    /**
     * Layout parameters handed to initUnitStats/initUnitStatsFrom; entry 13 is compared against 8
     * in handleUpdate as the selection state.
     */
    public int[] menuState = new int[18];
    public Vector allEntities;
    public int entityCounter;
    public int[][] coordA;
    public int[][] coordB;
    public int[][] actorRows;
    public int dayStart;
    public boolean editing;
    public int counterA;
    public boolean bonusFlag;
    public int counter;
    public int saveSlot;
    public int pendingCount;
    public int[][] turnTable;
    public int[] statLimits;
    public String[] dayNames;
    public static int[][][] stepTables;
    public static int[][][] dayTables;
    public int textState = 0;
    public int activeIndex = 0;
    public int repeatCount = 0;
    public byte depth2 = 4;
    public boolean isStopped = false;
    public int depth = 0;
    public int[][] menuItems;
    public boolean firstHighlighted;
    public int countdown;
    public Vector dialogLines;
    public Vector dialogExtra;
    public Vector dailyLines;
    public Vector dailyExtra;
    public static int[][] levelLimits;
    public static int[][][] dataRecords;
    public static String[][] choicesA;
    public static String[][] choiceNames;
    public static int[][][] visitCounts;
    public int state;
    public int baseY;
    public int currentLevel;
    public int[] levelChoices;
    public Vector textLines = new Vector();
    public int lastPage = -1;
    public boolean[] rowFlags;
    public int[][] choiceCache = null;
    public int cursorPos;
    public int scrollPos;
    public int[] scoreRows;
    public int[] settingValues;
    public static final int[] COST_TABLE;
    public static int[] bonusValues;

    /**
     * Fills labelArr[0..3] from the two name slots of each eight-entry group in optionTypes; for
     * example the group at slot 8 with w = 1 reads optionTypes[11] into labelArr[3]. An entry of
     * -1 uses buildLabelText() instead of names2, so every other value must be a valid names2
     * index.
     */
    public final void fillLabels() {
        int b = 0;
        for (int slot = 0; slot < this.optionTypes.length; slot += 8) {
            for (int w = 0; w < 2; w++) {
                this.labelArr[b + w] = -1 == this.optionTypes[slot + w + 2] ? buildLabelText() : this.names2[this.optionTypes[slot + w + 2]];
            }
            b += 2;
        }
    }

    public final void markReady() {
        isReady = true;
    }

    public final int currentStat() {
        return stats[1 + currentSlot()];
    }

    /**
     * Draws a bar whose filled length is proportional to stats[statIndex] out of 100, e.g. width
     * 60 and value 50 give 30 filled pixels, with the label above and the raw value near the right
     * edge. Label ids 110 and 111 get a "+n" suffix from stats[10] and stats[11] when those are
     * non-zero.
     */
    public final void drawStatLine(Surface surface, int x, int y, int width, int height, int labelId, int statIndex) {
        int value = stats[statIndex];
        String label = getString(labelId);
        switch (labelId) {
            case 110:
                if (stats[10] != 0) {
                    label = label + "+" + stats[10];
                }
                break;
            case 111:
                if (stats[11] != 0) {
                    label = label + "+" + stats[11];
                }
                break;
            default:
                break;
        }
        int filled = width * value / 100;
        int barOffset = 9;
        int barHeight = 3;
        drawBar(surface, x, y + 9, width, 3, filled, 9756975, 5662574);
        MainCanvas.drawText(surface, label, 3, x, y + height / 4, 6, 0);
        int rightPad = 2;
        MainCanvas.drawText(surface, "" + value, 3, x + width - 2, y + 3 * height / 4 + 1, 10, 2248367);
    }

    /**
     * Integer division truncates, so 1999 ms gives 1.
     */
    public static int toSeconds(long millis) {
        return (int) (millis / 1000L);
    }

    public final void clearInput() {
        inputActive = false;
    }

    public final void drawSplash(Surface surface) {
        // The whole clip area is cleared with the stage colour first, so stage 0 shows only the
        // loading text and later stages only the centred sprite.
        surface.setColor(LEVEL_DATA[stage][2]);
        surface.fillRect(surface.getClipX(), surface.getClipY(), surface.getClipWidth(), surface.getClipHeight());
        if (stage == 0) {
            MainCanvas.drawText(surface, "Loading...", 3, surface.getClipWidth() / 2, surface.getClipHeight() / 2, 3, 16777215);
            return;
        }
        MainCanvas.drawSprite(surface, LEVEL_DATA[stage][1], surface.getClipX() + surface.getClipWidth() / 2, surface.getClipY() + surface.getClipHeight() / 2);
    }

    /**
     * Reads the third value that updateSlotIndices writes into the shared buffer; the buffer is
     * reused, so the result must be read before the next call.
     */
    public final int getSlotValue(int slot) {
        updateSlotIndices(slot, buffer);
        return buffer[2];
    }

    /**
     * Maps a score to a tier: 90 and above gives 2, 70 to 89 gives 1, anything lower 0; for
     * example 75 gives 1.
     */
    public final byte tierOf(int value) {
        return (byte) (value >= 90 ? 2 : (value >= 70 ? 1 : 0));
    }

    /**
     * Reads a count and that many length-prefixed chunks, then packs them end to end into byteData
     * with offsets[i] marking where chunk i starts. With lengths 3 and 5 the offsets are 0 and 3
     * and byteData is 8 bytes long. Both tables are replaced, not appended to.
     */
    public final void loadOffsets(DataInputStream stream) throws IOException {
        int count = stream.readUnsignedByte();
        offsets = new short[count];
        byte[][] chunks = new byte[count][];
        short total = 0;
        for (int i = 0; i < count; i++) {
            int length = stream.readUnsignedByte();
            offsets[i] = total;
            chunks[i] = new byte[length];
            stream.readFully(chunks[i]);
            total += length;
        }
        // The final size is only known after all chunks are read, hence the two passes.
        byteData = new byte[total];
        for (int i = 0; i < count; i++) {
            System.arraycopy(chunks[i], 0, byteData, offsets[i], chunks[i].length);
        }
        // A trailing short follows the chunks; it is read and discarded so the stream is left
        // positioned after it.
        stream.readShort();
    }

    public final void advanceTime(int ticks) {
        // While flag bit 0x200 is set the clock is frozen and nothing below runs, including the
        // turn-end check.
        if ((flags & 0x200) != 0) {
            return;
        }
        previousTime = currentTime;
        // One tick advances the clock by timeScale units.
        currentTime += ticks * timeScale;
        currentHour = minuteOf(currentTime);
        currentMinute = hourOfDay(currentTime);
        // Times before the 28800000 start mark are clamped to zero so day and hour indices never
        // go negative.
        long elapsed = Math.max(0L, currentTime - 28800000L);
        dayIndex = dayNumber(elapsed, 0);
        hourIndex = computeHourIndex(elapsed);
        if (isWithinDayStart(28800000L)) {
            applyTurnEnd();
        }
        // One-shot: once the interval has passed with no actions queued, action 4 is dispatched
        // and initialized is cleared so it does not fire again until set elsewhere.
        if (initialized && isIntervalElapsed() && !hasPendingActions()) {
            dispatchAction(4, new Object[]{new Integer(8), new Integer(0), new int[]{9, 0}});
            initialized = false;
        }
    }

    public final void resetTimers() {
        // Rebuilds one flag per mapA entry: an entry is active when the conditionTable value right
        // after the one mapA points to is zero. mapA and conditionTable must be loaded first.
        activeFlags = new boolean[mapA.count];
        for (int i = 0; i < mapA.count; i++) {
            activeFlags[i] = conditionTable.values[mapA.values[i] + 1] == 0;
        }
    }

    /**
     * Shows queued lines one at a time: when countB runs out the head line is dropped and, if more
     * remain, the timer restarts at 1000. For example countB 300 with 500 ticks reaches -200 and
     * removes the head; with an empty queue countB stays non-positive and later calls return at
     * once.
     */
    public final void updateCountdown(int ticks) {
        if (countB <= 0) {
            return;
        }
        countB -= ticks;
        if (countB > 0) {
            return;
        }
        if (!lines.isEmpty()) {
            lines.removeElementAt(0);
        }
        if (!lines.isEmpty()) {
            countB = 1000;
        }
    }

    public final void loadScreen(Object[] args) {
        // A finished progress range (start equals end) is reset to 0..1000 before progress points
        // are derived from it.
        if (pageIndex == endTime) {
            pageIndex = 0;
            endTime = 1000;
        }
        int range = endTime - pageIndex;
        // colorIndex stays 1 during loading and becomes 2 at the end, which is what lets
        // handleUpdate start processing this screen.
        colorIndex = 1;
        startScreen(getString(84), getString(63));
        // Progress advances in fixed fractions of the range; with 0..1000 it reports 50, then
        // loadAll covers 100 to 666, then 750.
        onProgress(pageIndex + range / 20);
        // Remembers each reference count in savedRefCounts before releasing the resource down to
        // zero, so savedRefCounts must be at least as long as refCounts.
        for (int i = 0; i < MainCanvas.refCounts.length; i++) {
            savedRefCounts[i] = MainCanvas.refCounts[i];
            while (MainCanvas.refCounts[i] > 0) {
                MainCanvas.releaseResource(i);
            }
        }
        for (int i = 0; i < actors.size(); i++) {
            Actor pawn = (Actor) actors.elementAt(i);
            // Only actors carrying flag 8 lose their frame tables; others keep theirs across the
            // reload.
            if (pawn.hasFlag(8)) {
                pawn.frameTable = null;
            }
        }
        cacheData = null;
        // With group fixed at 56 the condition always holds and slot 0 of imageGroups and
        // groupDefs is cleared.
        int group = 56;
        if (group > 55) {
            MainCanvas.imageGroups[group - 55 - 1] = null;
            MainCanvas.groupDefs[group - 55 - 1] = null;
        }
        scratchSurface = new PixelSurface(50, 100);
        MainCanvas.addRef(0);
        MainCanvas.addRef(29);
        MainCanvas.addRef(5);
        MainCanvas.addRef(14);
        MainCanvas.addRef(1);
        MainCanvas.addRef(27);
        MainCanvas.addRef(8);
        MainCanvas.addRef(16);
        MainCanvas.addRef(3);
        MainCanvas.loadAll(true, pageIndex + range / 10, pageIndex + 2 * range / 3);
        MainCanvas.loadHumanClips();
        MainCanvas.loadPalettes();
        onProgress(pageIndex + 3 * range / 4);
        // Argument arrays shorter than four are discarded and replaced by nine values of 1, so
        // costs then always has at least four entries.
        if (args.length < 4) {
            args = null;
        }
        int pauseFlag = 1;
        costs = null;
        costsCopy = null;
        if (args == null) {
            args = new Object[]{new Integer(1), new Integer(1), new Integer(1), new Integer(1), new Integer(1),
                    new Integer(1), new Integer(1), new Integer(1), new Integer(1)};
        }
        costs = new int[args.length];
        costsCopy = new int[args.length];
        for (int i = 0; i < args.length; i++) {
            costs[i] = ((Integer) args[i]).intValue();
        }
        // costsCopy keeps the starting values while costs is changed by moveSelectionWith.
        System.arraycopy(costs, 0, costsCopy, 0, costs.length);
        menuState[0] = 9;
        menuState[1] = 98;
        menuState[2] = 117;
        menuState[3] = 118;
        menuState[4] = 126;
        menuState[5] = 0;
        menuState[6] = 0;
        menuState[7] = 0;
        menuState[8] = 0;
        menuState[9] = 13;
        menuState[10] = 0;
        menuState[11] = 0;
        menuState[12] = 0;
        initUnitStatsFrom(menuState, costs);
        choiceGroup = 0;
        super.pushSoftKeys(-1, -1);
        // Base values come from the controller when there is one; otherwise panel 2 supplies them
        // only if none are loaded yet.
        if (controller != null) {
            copyCurrentValues(controller.extraData);
        } else if (baseValues == null) {
            copyCurrentValues(getPanel(2).items);
        }
        setupCanvas(canvas, baseValues);
        choiceTable = buildChoices();
        setupLayout();
        prepareScene();
        canvas.setPanel(154416);
        canvas.setAnimState(1);
        loadChoices(true);
        loadImage();
        changed = false;
        resetTextState(false);
        if (pauseFlag == 0) {
            pause();
        }
        bonusFrames = currentPhaseIndex();
        // currentValues must be at least as long as choiceIndex to take this copy.
        System.arraycopy(choiceIndex, 0, currentValues, 0, choiceIndex.length);
        colorIndex = 2;
        endNesting();
    }

    public final void handleUpdate(int ticks) {
        if (colorIndex == 2) {
            // animFrame only counts down while positive, so it can end slightly below zero but
            // never keeps falling.
            animFrame -= animFrame > 0 ? ticks : 0;
            canvas.update(ticks);
            // Confirm path: taken when the second soft key is free and either soft key -6 was held
            // or key 8 was pressed, except when key 53 was held while paused.
            if (MainCanvas.softKeyIds[1] == 0 && (MainCanvas.isPrevHeld(-6) || (MainCanvas.wasKeyPressed(8) && (!MainCanvas.isPrevHeld(53) || !isPaused2())))) {
                processCombat();
                // A non-empty footer after processCombat means the screen is done, so the
                // transition ends and the rest of the frame is skipped.
                if (footer.length() > 0) {
                    finishTransition(false);
                    return;
                }
            } else if (isPaused2()) {
                // In the paused state only keys 1 and 6 move the selection, and only if 50 or 56
                // respectively was not held; once menuState[13] leaves 8 the move is applied
                // through processCombat.
                if ((MainCanvas.wasKeyPressed(1) && !MainCanvas.isPrevHeld(50)) || (MainCanvas.wasKeyPressed(6) && !MainCanvas.isPrevHeld(56))) {
                    moveSelectionWith(menuState, costs, ticks);
                    if (8 != menuState[13]) {
                        processCombat();
                        clearInput();
                    }
                }
                updateInput();
            } else if (8 == menuState[13]) {
                confirmed = true;
                pause();
            } else {
                int prev = choiceGroup;
                if (MainCanvas.wasKeyPressed(2)) {
                    applyMode(false);
                } else if (MainCanvas.wasKeyPressed(5)) {
                    applyMode(true);
                } else {
                    choiceGroup = updateChoiceGroup(menuState[13]);
                    moveSelectionWith(menuState, costs, ticks);
                    // Switching to another choice group restarts routeTimer.
                    if (prev != choiceGroup) {
                        routeTimer = 0;
                    }
                }
            }
            // Soft keys are refreshed every frame from the paused and confirmed flags.
            super.setSoftKey(0, isPaused2() ? 6 : -1);
            super.setSoftKey(1, confirmed ? 0 : -1);
        }
    }

    public final void handleKeyPress(int ticks) {
        if (MainCanvas.wasKeyPressed(8)) {
            super.resetInput();
            popCall();
        }
    }

    public final void initDialog() {
        introLines = MainCanvas.wrapText(getString(147), 3, 209);
        // Replaces menuState with a fresh array, so values left by loadScreen are gone; entry 0 is
        // the number of wrapped intro lines and entry 9 the line height of font 3.
        menuState = new int[18];
        menuState[0] = introLines.size();
        menuState[1] = 8;
        menuState[2] = 72;
        menuState[3] = 209;
        menuState[4] = 223;
        menuState[5] = 219;
        menuState[6] = 72;
        menuState[7] = 9;
        menuState[8] = 222;
        menuState[9] = MainCanvas.fontHeight(3);
        menuState[10] = 7109779;
        menuState[11] = 13031401;
        menuState[12] = 1;
        initUnitStats(menuState);
    }

    /**
     * Schedules at most one event per call. For each active card the pending rows are the bits in
     * requirements[card][12] not yet set in cardRow[9]; row r uses bit 1 << (r - 1), so row 0 is
     * never considered. For example 0b101 minus 0b001 leaves only row 3.
     */
    public final void applyPendingFlags(int time) {
        for (int card = 0; card < cardTable.length; card++) {
            if (isActive(card)) {
                int[] cardRow = cardTable[card];
                int pending = requirements[card][12] & ~cardRow[9];
                for (int row = 1; row < actorRows.length; row++) {
                    int bit = 1 << row - 1;
                    if ((pending & bit) != 0) {
                        int[] actorRow = actorRows[row];
                        // Both card values must reach the row minimums, and a positive row[7]
                        // additionally requires hasEnoughStats() to be false; the bit is only
                        // marked once scheduleEvent succeeds, so a refused row is tried again next
                        // time.
                        if (cardRow[5] >= actorRow[1] && cardRow[6] >= actorRow[2] && (actorRow[7] <= 0 || !hasEnoughStats()) && scheduleEvent(time, row, card)) {
                            cardRow[9] |= bit;
                            return;
                        }
                    }
                }
            }
        }
    }

    public final void updateEvents(int now) {
        // at most one new event per 43200 time units
        if (now < this.counterA + 43200) {
            return;
        }
        int activeMask = 0;
        for (int card = 0; card < cardTable.length; card++) {
            if (isActive(card)) {
                activeMask |= 1 << card;
            }
        }
        int[] limits = new int[4];
        // Each limit is five above the current stat but capped by the level threshold, and never
        // lowered below the current value; current 10 with threshold 12 gives 12, current 15 with
        // threshold 12 stays 15.
        for (int k = 0; k < limits.length; k++) {
            int current = stats[1 + k];
            limits[k] = Math.min(current + 5, levelThreshold(18 + k, 1));
            limits[k] = Math.max(limits[k], current);
        }
        int entry = selectEntry(activeMask, limits[0], limits[1], limits[2], limits[3], stats[6] + 5, stats[7] + 5, stats[8] + 5, stats[5]);
        // The timestamp is updated even when no entry matches, so the wait restarts either way.
        this.counterA = now;
        if (-1 == entry) {
            return;
        }
        // index of the highest matching card bit
        int slot = -1;
        for (int bits = activeMask & readStatRow(entry)[5]; bits != 0; bits >>= 1) {
            slot++;
        }
        // The event starts dayOffset(86400) after now and lasts ticksFor(14400); the grid entry
        // uses string 213 for slot 0 and 214 for any other slot.
        TimelineEvent event = createEvent(3, ticksFor(now + dayOffset(86400)), ticksFor(14400));
        event.textIndex = 220;
        event.index = (byte) slot;
        event.subtype = 5;
        event.objectIndex = entry;
        event.secondaryIndex = pickFlaggedIndex(entry, slot);
        refreshGrid(event.index, event.index == 0 ? 213 : 214, 193, event.targetId);
        // bonusFlag shows the start dialog only with the first event created after it is set.
        if (bonusFlag) {
            showStartDialog();
            bonusFlag = false;
        }
    }

    public final void onNoop(int value) {
    }

    /**
     * stepTables rows hold values in groups of three; a random group number is multiplied by 3 so
     * the result points to the first value of a group.
     */
    public final int randomStep(int index) {
        return 3 * MainCanvas.nextRandomBounded(stepTables[activeIndex][index].length / 3);
    }

    /**
     * Returns the first actor in list order whose template kind matches, or null when none does.
     */
    public final Actor findActorByKind(int kind) {
        for (int i = 0; i < actors.size(); i++) {
            Actor actor = (Actor) actors.elementAt(i);
            if (actor.template.kind == kind) {
                return actor;
            }
        }
        return null;
    }

    /**
     * The order of these calls fixes the layout of the saved stream, so moving one changes the
     * format.
     */
    public final void writeItems(DataOutputStream stream) throws IOException {
        writeStartTime(stream);
        writeSave(stream);
        writeSectionsA(stream);
        writeChecksum(stream);
        saveSettings(stream);
        writeEvents(stream);
        writeDone(stream);
        writeValues(stream);
        writeHidden(stream);
        writeSectionB(stream);
        writeSectionC(stream);
        saveState(stream);
    }

    public final ObjectDef getPanel(int index) {
        return panels[index];
    }

    public final void writeChecksum(DataOutputStream stream) throws IOException {
        stream.writeInt(checksum);
    }

    public final void writeHidden(DataOutputStream stream) throws IOException {
        // Only the booleans are written, with no count in front, one per enabled2 entry.
        for (int i = 0; i < enabled2.length; i++) {
            stream.writeBoolean(enabled2[i]);
        }
    }

    public final void writeState(DataOutputStream stream) throws IOException {
        stream.writeByte(flagB);
        stream.writeBoolean(demoMode);
        stream.writeBoolean(flagReady);
    }

    public final void writeSectionsA(DataOutputStream stream) throws IOException {
        writeGrid(stream);
        writeRoutes(stream);
        saveExtra(stream);
        saveExtraTwo(stream);
    }

    /**
     * Candidate messages are the keys whose mask is 0, meaning always usable, or has the given bit
     * set; with masks {0, 4, 2} and bit 2 the candidates are indices 0 and 1. If none qualify
     * nothing is shown, otherwise one is picked at random and formatted with the event's values.
     */
    public final void addOptionMessage(int row, int bit, TimelineEvent event) {
        int[] masks = coordB[row];
        int[] keys = coordA[row];
        Vector candidates = new Vector();
        for (int i = 0; i < keys.length; i++) {
            if (masks[i] == 0 || (masks[i] & 1 << bit) != 0) {
                candidates.addElement(new Integer(i));
            }
        }
        if (candidates.isEmpty()) {
            return;
        }
        int picked = ((Integer) candidates.elementAt(MainCanvas.nextRandomBounded(candidates.size()))).intValue();
        showMessage(MainCanvas.formatString(getString(keys[picked]), event.getValues()));
    }

    public final void writeEvents(DataOutputStream stream) throws IOException {
        stream.writeInt(entityCounter);
        // The event count is written as a short, followed by each event writing itself in list
        // order.
        stream.writeShort(allEntities.size());
        for (int i = 0; i < allEntities.size(); i++) {
            ((TimelineEvent) allEntities.elementAt(i)).writeTo(stream);
        }
        writeProgress(stream);
        writeFlags(stream);
        writeDayState(stream);
        writeEventExtras(stream);
        writeEventFlags(stream);
        saveScore(stream);
        saveFlags(stream);
    }

    public final void writeDayState(DataOutputStream stream) throws IOException {
        stream.writeInt(dayStart);
        stream.writeBoolean(editing);
    }

    public final void startDay(int day) {
        // day is 1-based: depth becomes day - 1 and indexes dayTables, whose entry for the current
        // phase gives the HUD position.
        depth2 = 4;
        isStopped = false;
        depth = day - 1;
        setHudPos(scaleCoord(dayTables[depth][currentPhaseIndex()][0]), scaleCoord(dayTables[depth][currentPhaseIndex()][1]));
        refreshStats();
        setStatusPair(2, 0);
        // Event 42 is posted when repeatCount is zero and 43 otherwise.
        if (repeatCount == 0) {
            instance.postEvent(0, -1, 42, 0, 0);
        } else {
            instance.postEvent(0, -1, 43, 0, 0);
        }
        TimelineEvent event = findEntity(counter);
        // The timeline event found through counter, if any, is paused and its secondary index
        // marked touched.
        if (event != null) {
            event.paused = true;
            setTouched(event.secondaryIndex);
        }
    }

    public final void setDay(int day) {
        depth = day - 1;
        int threshold = levelThreshold(turnStat, 1);
        // depth2 scales the current stat into steps of a quarter of the threshold plus one; stat
        // 30 with threshold 60 gives 30*4/60 + 1 = 3. The threshold must be non-zero.
        depth2 = (byte) (currentStat() * 4 / threshold + 1);
        refreshStats();
        refreshAll();
    }

    public final void unlockReady(boolean silent) {
        for (int i = 0; i < menuItems.length; i++) {
            int[] item = menuItems[i];
            // item[5] is a one-way unlock flag: it only goes from 0 to 1 once the resources
            // suffice, and action 10 with the item index is dispatched unless silent.
            if (item[5] == 0 && hasEnoughResources(item)) {
                item[5] = 1;
                if (!silent) {
                    dispatchAction(10, new Object[]{new Integer(i)});
                }
            }
        }
    }

    public final void showDetail(Object[] args) {
        MainCanvas.addRef(31);
        MainCanvas.loadAll(false, 50, 400);
        // args[0] is the menuItems index shown by this screen.
        countdown = ((Integer) args[0]).intValue();
        // Type 5 items show a single text built from the item's name; other types show a text
        // built from type name 103 + type and item[3], e.g. type 2 uses string 105, plus the item
        // name wrapped narrower into dialogExtra.
        firstHighlighted = 5 == menuItems[countdown][4];
        if (firstHighlighted) {
            dialogLines = MainCanvas.wrapText(MainCanvas.formatString(getString(304), new Object[]{getString(menuItems[countdown][0])}), 3, 182);
        } else {
            int nameId = 103 + menuItems[countdown][4];
            dialogLines = MainCanvas.wrapText(MainCanvas.formatString(getString(305), new Object[]{getString(nameId), new Integer(menuItems[countdown][3])}), 3, 182);
            dialogExtra = MainCanvas.wrapText(getString(menuItems[countdown][0]), 3, 74);
        }
        canvas.setAnimState(3);
        drawInfoPanel(120, 298, Actor.tmpPosA);
        canvas.setPositionCopy(Actor.tmpPosA);
        super.pushSoftKeys(-1, 0);
        SoundPlayer.pendingTrack = 16;
    }

    public final void handleBackKey(int ticks) {
        canvas.update(ticks);
        // Any of the three keys closes the detail screen.
        if (MainCanvas.isPrevHeld(-8) || MainCanvas.wasKeyPressed(8) || MainCanvas.isPrevHeld(-6)) {
            popCall();
        }
    }

    public final void showDailyHeader() {
        super.pushSoftKeys(7, 8);
        // Day number counts whole 86400000 steps past the 28800000 start mark; currentTime =
        // 28800000 + 2 * 86400000 gives day 2.
        int day = (int) ((currentTime - 28800000L) / 86400000L);
        dailyLines = MainCanvas.wrapText(MainCanvas.formatString(getString(47), new Object[]{new Integer(day)}), 3, 218);
        dailyExtra = MainCanvas.wrapText(getString(48), 3, 180);
        SoundPlayer.pendingTrack = 16;
    }

    public final void handleSoftKeys(int ticks) {
        // Soft key -7 or key 8 only closes the screen; soft key -6 or -8 closes it and also clears
        // choices and timers, saves to the record store and opens panel 17. Any other input leaves
        // the screen open.
        if (!MainCanvas.isPrevHeld(-7) && !MainCanvas.wasKeyPressed(8)) {
            if (MainCanvas.isPrevHeld(-6) || MainCanvas.isPrevHeld(-8)) {
                popCall();
                clearChoices();
                clearTimers();
                saveToRecordStore();
                setPanel(17, null);
            }
            return;
        }
        popCall();
    }

    /**
     * Steps a four-state selection flow: 0 waits for an action on the actor, 1 shows the level, 2
     * performs the chosen attempt, 3 shows its result. Returns 1 when state 0 passes its
     * requirement, -1 when state 1 backs out, and 0 otherwise.
     */
    public final int updateChoice(int ticks, Actor actor) {
        baseY = actor.kind;
        switch (state) {
            case 0: {
                // State 0 proceeds on key 8, on actor flag 0x20, or when requirements[baseY][13]
                // is non-zero while bit 1 of cardTable[baseY][4] is clear.
                if (!MainCanvas.wasKeyPressed(8) && (actor.flags & 0x20) == 0 && (requirements[baseY][13] == 0 || (cardTable[baseY][4] & 1) != 0)) {
                    break;
                }
                lastPage = actor.spawnIndex;
                if (meetsRequirement()) {
                    state++;
                    return 1;
                }
                int messageId = -1;
                // A failed requirement of type 2, 3 or 4 maps to message 29, 30 or 31; other types
                // dispatch -1.
                switch (requirements[baseY][3]) {
                    case 2:
                        messageId = 29;
                        break;
                    case 3:
                        messageId = 30;
                        break;
                    case 4:
                        messageId = 31;
                        break;
                    default:
                        break;
                }
                dispatchAction(1, new Object[]{new Integer(messageId), new Integer(0), new Integer(baseY), new Object[0]});
                break;
            }
            case 1:
                // An overflowing level cannot be entered; key 8 there steps back to state 0.
                if (isOverflow(currentLevel)) {
                    if (MainCanvas.wasKeyPressed(8)) {
                        state--;
                        return -1;
                    }
                    break;
                }
                if (!MainCanvas.wasKeyPressed(8) && !MainCanvas.wasKeyPressed(6)) {
                    break;
                }
                state++;
                break;
            case 2:
                // Key 1 steps back, but key 8 is still checked in the same frame against the
                // current level.
                if (MainCanvas.wasKeyPressed(1)) {
                    state--;
                }
                if (MainCanvas.wasKeyPressed(8) && !isOverflow(currentLevel)) {
                    int choice = levelChoices[currentLevel];
                    if (canAffordLevel(choice)) {
                        int[] record = dataRecords[currentLevel][choice];
                        // The stat check fails only when both card values fall short of the
                        // record; card values 3 and 8 against minimums 5 and 6 pass because 8
                        // reaches 6.
                        boolean statsMet = !(cardTable[baseY][5] < record[1] && cardTable[baseY][6] < record[2]);
                        boolean typeMatches = (requirements[baseY][7] & record[0]) != 0;
                        boolean success = statsMet && typeMatches;
                        // Bit 2 of cardTable[baseY][8] limits the bonus to the first attempt of
                        // this card.
                        if ((cardTable[baseY][8] & 2) == 0) {
                            addBonus(requirements[baseY][4]);
                        }
                        int bonusCount = 0;
                        if (success) {
                            visitCounts[baseY][currentLevel][choice]++;
                            // repeated successes beyond the level limit count as failures
                            if (visitCounts[baseY][currentLevel][choice] - levelLimits[currentLevel][0] > 0) {
                                success = false;
                            }
                        } else {
                            // The slot one past the last choice holds the card's consecutive
                            // failure count for this level; a success resets it to zero.
                            visitCounts[baseY][currentLevel][dataRecords[currentLevel].length]++;
                            int failCount = visitCounts[baseY][currentLevel][dataRecords[currentLevel].length];
                        }
                        cardTable[baseY][8] |= 2;
                        // The attempt cost in record[7] is taken from stats[9] whether or not the
                        // attempt succeeds.
                        stats[9] -= record[7];
                        recordVisit();
                        String text = "";
                        textLines.removeAllElements();
                        String message;
                        if (success) {
                            // Success applies record[3] and record[5] as gains; failure applies
                            // record[4] and record[6] as losses.
                            setRowValues(baseY, record[3], record[5]);
                            message = choicesA[currentLevel][MainCanvas.nextRandomBounded(choicesA[currentLevel].length)];
                            visitCounts[baseY][currentLevel][dataRecords[currentLevel].length] = 0;
                        } else {
                            setRowValues(baseY, -record[4], -record[6]);
                            // A type match with too-low stats gets the fixed string 176; any other
                            // failure gets a random failure line for the level.
                            if (typeMatches && !statsMet) {
                                message = getString(176);
                            } else {
                                message = choiceNames[currentLevel][MainCanvas.nextRandomBounded(choiceNames[currentLevel].length)];
                            }
                        }
                        textLines = MainCanvas.wrapText(message, 3, 228);
                        state++;
                    }
                }
                break;
            case 3:
                if (MainCanvas.wasKeyPressed(8)) {
                    state--;
                }
                break;
            default:
                break;
        }
        return 0;
    }
}
