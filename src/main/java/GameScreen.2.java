/*
 * Runs a full-screen MIDP game canvas. It loads packed resources and per-plot files into parallel
 * arrays indexed by entry, then updates and paints those entries. Painting and updates go through
 * a two-level mode system: changeMode switches between a menu mode (0x11) and a level mode (0x28)
 * by exiting the old mode, resetting shared state and entering the new one. Inside a mode, the top
 * command record on an undo stack decides which handler gets update deltas (dispatchResult) and
 * which painter runs (drawMode). A pending stack holds commands that canPush refuses until they
 * become allowed. Game state is saved to and loaded from a record store as a marker byte followed
 * by a fixed sequence of sections.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Stack;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Canvas and Runnable in one object. The constructor publishes itself through the static instance
 * and display fields, so later static calls such as exitGame work on the most recently constructed
 * screen.
 */
public final class GameScreen extends FullCanvas implements Runnable {
    public int status;
    public int tickCount = 0;
    public int elapsedTicks = 0;
    public static long startTime;
    public static int frameCount;
    public long eventTimer = 0L;
    public Stack historyStack = new Stack();
    /**
     * Five-slot buffers of short values, shared statically rather than per screen.
     */
    public static short[] recentValues = new short[5];
    public static short[] pendingValues = new short[5];
    // Quarter-wave sine table in 16.16 fixed point, 32 steps from 0 to 90 degrees
    private static final int[] SINE_TABLE = {0, 3215, 6423, 9616, 12785, 15923, 19024, 22078, 25079, 28020, 30893, 33692, 36409,
            39039, 41575, 44011, 46340, 48558, 50660, 52639, 54491, 56212, 57797, 59243, 60547, 61705, 62714, 63571,
            64276, 64826, 65220, 65457, 65536};
    public short[][] layoutData;
    public static boolean firstRun = true;
    /**
     * Per-entry integers. Column 0 is the type, compared with playerType and with 7. Column 1
     * holds feature bits. Column 2 is the base frame and column 4 an override frame. Column 3 is
     * the frame shown this tick, and column 5 counts down the override. Column 8 holds a value
     * read from the plot file or a grid row.
     */
    public int[][] actorStats;
    /**
     * Per-entry x and y as signed bytes from the plot file, used by findNearest to order focus.
     */
    public short[][] actorPositions;
    public short[][] actorSprites;
    public int[][][] actorHitBoxes;
    public int[][] actorData;
    /**
     * Per-entry frame triples, present only for entries whose feature list includes bit 0x1. A
     * zero third value is stored as Integer.MAX_VALUE.
     */
    public int[][][] actorFrames;
    public short[][] actorImages;
    public static short[] animModes;
    public int selectedIndex = -1;
    public int cursorActor = 0;
    public int focusSlot = 0;
    /**
     * Indices of enabled entries in spatial focus order. It is rebuilt by sortEntries whenever the
     * enabled set may change.
     */
    public int[] focusOrder;
    /**
     * Four (b0, b1) pairs tried in order by findNearest, so the search prefers right-and-up, then
     * right-and-down, then left-and-down, then left-and-up.
     */
    public final byte[] quadrants = {0, 0, 0, 1, 1, 1, 1, 0};
    public static short[] extraValues = new short[3];
    public int keyState;
    public int pendingIndex = -1;
    public int[] offsets;
    public int[] widths;
    public int stage;
    public static MIDlet midlet;
    public static GameScreen instance;
    public static Display display;
    public boolean paused;
    public boolean exiting;
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int centerY;
    public int speedLevel = 2;
    public static GameScreen current;
    public int flags;
    public int modeTimerElapsed = 0;
    public int modeTimerLength = 0;
    public int offsetX = 0;
    public int offsetY = 0;
    public int viewWidth;
    public int viewHeight;
    /**
     * Mode ids used here are 0x11 (menu) and 0x28 (level). The value 16 matches neither, so it
     * acts as the idle value during a switch.
     */
    public static int currentMode = 16;
    public int pendingMode = 16;
    public int[] modeArgs = null;
    public int[] pendingModeArgs = null;
    public int scrollPos;
    /**
     * Bit flags per command id, indexed by id, with 20 entries for ids 0 to 19. Bit 0x1 is counted
     * by hasFlaggedMode. Bit 0x2 lets an id stack again, 0x4 needs HollywoodStar.isReady, 0x8
     * marks an overlay, 0x10 needs an empty stack, and 0x20 clears bit 0x10000 on the selected
     * entry.
     */
    private static final int[] TYPE_FLAGS = {1, 5, 1, 1, 3, 1, 16, 1, 0, 1, 20, 8, 60, 8, 17, 1, 4, 1, 1, 4};
    /**
     * Active command records, each an Object[] of {Integer id, Integer flags, data}. The top
     * record routes input and painting.
     */
    private Stack undoStack = new Stack();
    /**
     * Deferred commands, each an Object[] of {Integer id, Object[] args}, promoted oldest first by
     * dispatchResult.
     */
    private Stack pendingStack = new Stack();
    private boolean ignoreFlagged = false;
    private int lastValue;
    private int lastIndex = -1;
    public byte playerType = -1;
    public int[] groupTitleIds;
    public int[] groupTextIds;
    public int[] groupSounds;
    public byte currentGroup;
    public int layer = 0;
    public static int scale = 1;
    /**
     * A positive value marks an open session. It blocks mode changes and new commands, and
     * redirects update and paint.
     */
    public static int sessionDepth;
    public static int pendingCount;
    public int limit;
    public boolean confirmed;
    public int anchorX;
    public int anchorY;
    public String message;
    public int targetIndex = -1;
    public int targetValue = -1;
    public int[][] requirementGrid;
    public String[] labels;
    public int itemCount;
    public boolean visible = true;
    public int lastSelection = -1;
    public int total;
    public int progress;
    public int activeRow = -1;
    public int rowCount;
    public int columnCount;
    private int pendingTicks;
    public int sceneId;
    public int frameIndex;
    public int frameTimer;
    public int frameDelay;
    public int animationStep = 0;
    public int animationLimit;

    /**
     * Parses "/GamePlotData<n>.bin" with n = plotIdx + 1, so plot 0 reads GamePlotData1.bin. The
     * file starts with a short whose value minus one is the number of entry slots.
     */
    public final void loadPlotData(int plotIdx) {
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(instance.getClass().getResourceAsStream(
                "/GamePlotData" + (plotIdx + 1) + ".bin"));

            // For example, a stored 6 gives 5 slots. Every per-entry array is sized from this
            // value before any entry is read.
            int entryCount = dis.readShort() - 1;

            actorStats = new int[entryCount][];
            actorPositions = new short[entryCount][];
            actorSprites = new short[entryCount][];
            actorHitBoxes = new int[entryCount][][];
            actorData = new int[entryCount][];
            actorFrames = new int[entryCount][][];
            actorImages = new short[entryCount][];
            // No entry is selected until an entry flagged 0x8000 matches playerType.
            selectedIndex = -1;
            for (int i = 0; i < entryCount; ++i) {
                actorStats[i] = new int[11];
                actorPositions[i] = new short[2];
                actorSprites[i] = new short[2];

                // The type goes into column 0 and the initial feature bits into column 1. The
                // following feature list ORs more bits into column 1.
                actorStats[i][0] = dis.readInt();
                actorStats[i][1] = dis.readInt();

                actorPositions[i][0] = dis.readByte();
                actorPositions[i][1] = dis.readByte();
                actorSprites[i][0] = dis.readByte();
                actorSprites[i][1] = dis.readByte();
                // Each entry starts on base frame 1 with no shown frame, until updateEntry fills
                // column 3.
                actorStats[i][2] = 1;
                actorStats[i][3] = 0;

                // Each feature record is a byte holding a bit number. A byte of 2 sets flag 0x4,
                // and the switch then reads that feature's payload. Bits without a case carry no
                // payload.
                for (int size = dis.readShort(), j = 0; j < size; ++j) {
                    int flag = 1 << dis.readByte();
                    actorStats[i][1] |= flag;
                    switch (flag) {
                        case 0x1: {
                            // Frame data is a short count followed by three ints per frame.
                            actorFrames[i] = new int[dis.readShort()][];
                            for (int k = 0; k < actorFrames[i].length; ++k) {
                                actorFrames[i][k] = new int[3];
                                for (int l = 0; l < 3; ++l) {
                                    actorFrames[i][k][l] = dis.readInt();
                                }
                                if (0 == actorFrames[i][k][2]) {
                                    actorFrames[i][k][2] = Integer.MAX_VALUE;
                                }
                            }
                            break;
                        }
                        case 0x4: {
                            // Nine ints of data, then a short count of two-int hit boxes.
                            actorData[i] = new int[9];
                            for (int k = 0; k < 9; ++k) {
                                actorData[i][k] = dis.readInt();
                            }

                            actorHitBoxes[i] = new int[dis.readShort()][2];
                            for (int k = 0; k < actorHitBoxes[i].length; ++k) {
                                for (int l = 0; l < 2; ++l) {
                                    actorHitBoxes[i][k][l] = dis.readInt();
                                }
                            }
                            break;
                        }
                        case 0x8: {
                            actorStats[i][8] = dis.readInt();
                            break;
                        }
                        case 0x10: {
                            cursorActor = i;
                            break;
                        }
                        case 0x20: {
                            // activate writes into actorFrames[i][0], so an entry with bit 0x20
                            // must have had its 0x1 frame record earlier in the same list.
                            int gridRow = pickNearest();
                            if (-1 != gridRow) {
                                activate(i, gridRow);
                            }
                            break;
                        }
                    }
                }
                // Entries flagged 0x8000 are kept only when they match the player type
                if (0 != (actorStats[i][1] & 0x8000)) {
                    if (playerType == actorStats[i][0] - 0) {
                        selectedIndex = i;
                    } else {
                        // The slot is reused, so the next record read overwrites this entry.
                        // Reading goes on until all entryCount slots hold kept entries.
                        --i;
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            try {
                dis.close();
            } catch (Exception e) {
            }
        }
        // Focus order depends on the final enabled flags, so it is built only after every entry is
        // read.
        sortEntries();
        focusSlot = 0;
    }

    /**
     * Reads a short count, then that many ints, each narrowed to a short.
     */
    public static final void readAnimModes(DataInputStream in) throws IOException {
        animModes = new short[in.readShort()];
        for (int i = 0; i < animModes.length; i++) {
            animModes[i] = (short) in.readInt();
        }
    }

    public final boolean matchesFlags(int actorIndex, int flag) {
        return hasFlag(actorIndex, flag);
    }

    /**
     * A flag of -1 matches every entry. Otherwise any shared bit counts, so a mask of 0x28 matches
     * entries with 0x8 or 0x20 set.
     */
    public final boolean hasFlag(int actorIndex, int flag) {
        if (-1 == flag) {
            return true;
        } else if (0 != (actorStats[actorIndex][1] & flag)) {
            return true;
        }
        return false;
    }

    public final boolean isActive(int actorIndex) {
        return hasFlag(actorIndex, 0x8000);
    }

    public final boolean isSpecial(int actorIndex) {
        // True for type-7 entries even when neither bit is set.
        return matchesFlags(actorIndex, 0x28) || 7 == actorStats[actorIndex][0];
    }

    public final void updateEntries(int dt) {
        updateCurrent(dt);
        // Bit 0x20000 in flags freezes all per-entry updates, but updateCurrent above still runs.
        if (0 == (flags & 0x20000)) {
            for (int i = 0; i < actorStats.length; ++i) {
                updateEntry(i, dt);
            }
        }
    }

    public final void updateEntry(int actorIndex, int dt) {
        final int[] actor = actorStats[actorIndex];
        // Column 5 is a countdown. With 30 left and dt 50, it clamps to 0, and setState(.., 0)
        // drops the override frame so the base frame shows again.
        if (0 < actor[5]) {
            actor[5] = Math.max(0, actor[5] - dt);
            if (0 == actor[5]) {
                setState(actorIndex, 0);
            }
        }
        if (matchesFlags(actorIndex, 0x10)) {
            updateCursor();
        }
        if (matchesFlags(actorIndex, 0x1)) {
            stepAnimation(actorIndex, dt, false);
        }
        // Column 3 is recomputed last, so it reflects any frame change made by the countdown or
        // the animation step above.
        actor[3] = getDisplayFrame(actorIndex);
    }

    public final void paintAll(Graphics g) {
        for (int i = 0; i < actorStats.length; ++i) {
            paintEntry(i, g);
        }
        drawActor(g);
    }

    public final void paintEntry(int actorIndex, Graphics g) {
        // Bit 0x1000 hides the entry. Only entries with frame data (bit 0x1) are drawn.
        if (0 != (actorStats[actorIndex][1] & 0x1000)) {
            return;
        }
        if (matchesFlags(actorIndex, 0x1)) {
            drawSprite(actorIndex, g);
        }
    }

    public final int getDisplayFrame(int actorIndex) {
        final int[] actor = actorStats[actorIndex];
        // A non-zero override in column 4 wins over the base frame in column 2, so frame 0 cannot
        // be an override.
        if (0 != actor[4]) {
            return actor[4];
        } else {
            return actor[2];
        }
    }

    public final void setFrame(int actorIndex, int frameIdx) {
        final int[] actor = actorStats[actorIndex];
        if (frameIdx != actor[2]) {
            actor[2] = frameIdx;
        }
    }

    public final void setState(int actorIndex, int frame) {
        final int[] actor = actorStats[actorIndex];
        if (0 != frame) {
            // The countdown is at least 1, so a zero lookup still gives a timer that updateEntry
            // can bring to 0. Setting frame 0 leaves the timer as it is.
            actor[5] = Math.max(1, lookupValue(actorIndex, frame));
        }
        if (frame != actor[4]) {
            actor[4] = frame;
        }
    }

    public final void activate(int actorIndex, int gridRow) {
        // Frame 0's second value takes column 2 of the requirementGrid row gridRow, and stat 8
        // remembers gridRow.
        actorFrames[actorIndex][0][1] = requirementGrid[gridRow][2];
        actorStats[actorIndex][8] = gridRow;
        // Clearing 0x1000 makes the entry visible to paintEntry and eligible in isEnabled. Callers
        // then re-run sortEntries, as startFirstOfType does.
        actorStats[actorIndex][1] &= ~0x1000;
        stepAnimation(actorIndex, 0, true);
    }

    public final void sortEntries() {
        // Counts enabled entries first, so focusOrder has one slot per enabled entry.
        int n = 0;
        for (int i = 0; i < actorStats.length; ++i) {
            if (isEnabled(i)) {
                ++n;
            }
        }
        focusOrder = new int[n];
        // The chain starts from (-100, -100). Each later slot searches from the position of the
        // entry placed just before it.
        findNearest(0, -100, -100);
        for (int i = 1; i < focusOrder.length; ++i) {
            findNearest(i, actorPositions[focusOrder[i - 1]][0], actorPositions[focusOrder[i - 1]][1]);
        }
    }

    /**
     * Fills focusOrder[slot] with the enabled entry not already in slots 0 to slot-1 whose x is
     * closest to (x, y) in the first quadrant that has any candidate. The value of dy only decides
     * the quadrant. From (10, 10), entries at (15, 4) and (30, 2) are both right and up, with dx 5
     * and 20, so the first is chosen. On equal dx the lower index wins. If no candidate exists,
     * the slot stays -1.
     */
    public final void findNearest(int slot, int x, int y) {
        focusOrder[slot] = -1;
        // quadrants is read in pairs (b0, b1): (0,0) right and up, (0,1) right and down, (1,1) left
        // and down, (1,0) left and up. The first quadrant with any candidate wins.
        for (int k = 0; k < quadrants.length; k += 2) {
            final byte b0 = quadrants[k + 0];
            final byte b1 = quadrants[k + 1];
            // Right-side quadrants look for the smallest non-negative dx, so they start from
            // MAX_VALUE. Left-side quadrants look for the dx closest to zero from below, so they
            // start from MIN_VALUE.
            int v = 0 == b0 ? Integer.MAX_VALUE : Integer.MIN_VALUE;
            for (int j = 0; j < actorStats.length; ++j) {
                if (!isEnabled(j) || containsIndex(j, slot)) {
                    continue;
                }
                final int dx = actorPositions[j][0] - x;
                final int dy = actorPositions[j][1] - y;
                if (0 == b1 && 0 == b0 && dx >= 0 && dx < v && dy <= 0 ||
                    1 == b1 && 0 == b0 && dx >= 0 && dx < v && dy >= 0 ||
                    1 == b1 && 1 == b0 && dx <= 0 && dx > v && dy >= 0 ||
                    0 == b1 && 1 == b0 && dx <= 0 && dx > v && dy <= 0) {
                    focusOrder[slot] = j;
                    v = dx;
                }
            }
            if (-1 != focusOrder[slot]) {
                break;
            }
        }
    }


    /**
     * Selectable means not flagged 0x8000, not the cursor entry (0x10) and not hidden (0x1000).
     */
    public final boolean isEnabled(int actorIndex) {
        return !isActive(actorIndex)
               && !matchesFlags(actorIndex, 0x10)
               && !hasFlag(actorIndex, 0x1000);
    }


    /**
     * Only slots below n are checked, so the slot being filled and later slots are ignored.
     */
    public final boolean containsIndex(int i, int n) {
        for (int k = 0; k < n; ++k) {
            if (i == focusOrder[k]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the first type-7 entry is activated, using mode as the grid row. Focus order and the
     * clip are then refreshed around it.
     */
    public final void startFirstOfType(int mode) {
        for (int i = 0; i < actorStats.length; ++i) {
            if (7 == actorStats[i][0]) {
                activate(i, mode);
                sortEntries();
                activeRow = i;
                updateClip(null);
                break;
            }
        }
    }

    public final void initResources() {
        HollywoodStar.initState();
        resetStats();
        resetAll();
        undoAll();
        HollywoodStar.clearState();
        initSlots();
        initItems();
        initLastSlot();
    }

    /**
     * Sections are read in the same order writeGameState writes them. Any change to one list must
     * be mirrored in the other, or saved games will misparse.
     */
    public final void readGameState(DataInputStream in) throws IOException {
        HollywoodStar.loadState(in);
        readState(in);
        readState2(in);
        readSlots(in);
        readItems2(in);
        readSummary(in);
        readCooldown(in);
    }

    public final void writeGameState(DataOutputStream out) throws IOException {
        HollywoodStar.saveState(out);
        writeState(out);
        writeState2(out);
        writeSlots(out);
        writeItems2(out);
        writeSummary(out);
        writeCooldown(out);
    }

    public GameScreen(MIDlet midlet) {
        super();

        screenWidth = getWidth();
        screenHeight = getHeight();
        // centerX and centerY are the screen centre, e.g. 88 and 104 for a 176×208 canvas.
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;
        instance = this;
        GameScreen.midlet = midlet;
        display = Display.getDisplay(GameScreen.midlet);
        display.setCurrent(this);
    }

    public static final void exitGame() {
        HollywoodStar.setMuted(true);
        // requestExit sets exiting, so the hideNotify that follows does not pause.
        instance.requestExit();
        instance.muteSound();
    }

    public final void hideNotify() {
        // requestExit sets exiting and nothing clears it, so once an exit is requested a hide no
        // longer pauses.
        if (!exiting) {
            this.pause();
        }
    }

    public final void showNotify() {
        screenWidth = getWidth();
        screenHeight = getHeight();
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;
        // Dimensions are refreshed before onResume, so the clip and any confirmation work use the
        // current screen size.
        updateClip(null);
        onResume();
    }

    public final void startThread() {
        new Thread(this).start();
    }

    public final synchronized void pause() {
        this.paused = true;
    }

    public final void requestExit() {
        this.paused = false;
        exiting = true;
    }

    /**
     * Reads "/bin.all" as one stream whose sections must be consumed in exactly this order. Each
     * reader leaves the stream positioned at the next section. Progress rises from 0 to 100
     * between sections, and System.gc runs after large sections.
     */
    public final void loadResources() throws IOException {
        HollywoodStar.loadIndex(getClass().getResourceAsStream("/idx.all"));
        current = this;
        System.gc();
        setProgress(0);
        HollywoodStar.preload(9);
        HollywoodStar.preload(10);
        HollywoodStar.showLoading(true, 0, 50);
        System.gc();
        HollywoodStar.cleanup();
        System.gc();
        final DataInputStream in;
        HollywoodStar.readHeader(in = new DataInputStream(getClass().getResourceAsStream("/bin.all")));
        setProgress(60);
        HollywoodStar.readData(in);
        readLayout(in);
        readAnimModes(in);
        setProgress(70);
        readEntries(in);
        setProgress(71);
        System.gc();
        readTable(in);
        setProgress(72);
        setProgress(73);
        HollywoodStar.readTables(in);
        setProgress(80);
        System.gc();
        readItems(in);
        setProgress(81);
        setProgress(82);
        readStages(in);
        setProgress(83);
        System.gc();
        readSnapshot(in);
        setProgress(84);
        setProgress(85);
        readRecordTable(in);
        readCompletions(in);
        setProgress(86);
        System.gc();
        readExtras(in);
        readMarks(in);
        setProgress(90);
        System.gc();

        in.close();
        setProgress(100);
        // Lists and default state are set up before loadSavedGame, so a missing or bad save leaves
        // the defaults in place.
        initLists();
        initResources();
        loadSavedGame();
        startTime = now();
        HollywoodStar.resetInput();
        // Busy-waits until advanceCounter accepts the time elapsed since startTime, then switches
        // the global state to 8.
        while (true) {
            if (advanceCounter(now() - startTime)) {
                break;
            }
        }

        HollywoodStar.changeState(8);
    }

    public final void muteSound() {
        HollywoodStar.setMuted(true);
    }

    /**
     * Unpausing happens first. In a mode with bit 0x20 (level mode 0x28), a confirmation starts if
     * none is confirmed and either the command stack is empty or its top is an overlay (flag 0x8).
     */
    public final synchronized void onResume() {
        paused = false;

        if (null != current) {
            if (0 != (currentMode & 0x20)) {
                if (!confirmed && !isTopNotOverlay()) {
                    startConfirm();
                }
            }
        }
    }

    public final void loadSavedGame() {
        try {
            RecordStore store;
            // Opening with create set to false throws when no store exists. The catch below treats
            // that as "no save".
            if (null != (store = RecordStore.openRecordStore("hollywood", false))) {
                final byte[] res;
                DataInputStream in = null;
                try {
                    res = store.getRecord(1);
                } finally {
                    // The store is closed before parsing, so a parse error cannot leave it open.
                    store.closeRecordStore();
                }
                if (null != res) {
                    in = new DataInputStream(new ByteArrayInputStream(res));
                    // Marker byte 0x17 guards the format, and data with any other first byte is
                    // ignored.
                    if (0x17 == in.readByte()) {
                        readSlot(in);
                        readGameState(in);
                    }
                    in.close();
                    System.gc();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Serialises everything to memory first, then replaces the whole store with one record. In a
     * newly created store the first record gets id 1, which is the id loadSavedGame reads.
     */
    public final void saveGame() {
        try {
            final DataOutputStream out;
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            (out = new DataOutputStream(baos)).writeByte(0x17);
            writeSlot(out);
            writeGameState(out);
            final byte data[] = baos.toByteArray();
            // Deleting first means the new store holds only this record. If the steps after the
            // delete fail, no save remains.
            deleteSave();
            RecordStore store = RecordStore.openRecordStore("hollywood", true);
            try {
                store.addRecord(data, 0, data.length);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    public final void deleteSave() {
        try {
            // Fails without effect when no store exists, because the exception is discarded.
            RecordStore.deleteRecordStore("hollywood");
        } catch (Exception e) {
        }
    }

    public final void changeMode(int to, int[] args) {
        // Mode changes are ignored while a session is open.
        if (sessionDepth > 0) {
            return;
        }
        // exitMode still sees the old currentMode here, so the correct release routine runs before
        // currentMode is overwritten.
        exitMode();
        // While switching, currentMode holds 16, which matches no mode case. Paint and exit do
        // nothing until the new mode is in place.
        currentMode = 16;

        // Mode 0x28 has bit 0x20 set and mode 0x11 does not. With the bit set, args must be
        // non-null and args[0] must index groupTitleIds and groupTextIds.
        boolean useAnimation = 0 != (to & 0x20);
        resetState();
        if (useAnimation) {
            beginSession(groupTitleIds[args[0]], groupTextIds[args[0]]);
            System.gc();
        }
        // pendingMode is set before currentMode, so updateMode skips until enterMode has finished.
        pendingMode = to;
        modeArgs = args;
        pendingModeArgs = args;
        enterMode(to);
        currentMode = to;
        if (useAnimation) {
            // Only session-opening modes finish with finishUpdate.
            finishUpdate(true);
        }
    }

    public final void setModeParams(int to, int[] args) {
        // Only pendingMode changes here, so updateMode stays idle until currentMode catches up.
        pendingMode = to;
        pendingModeArgs = args;
    }

    /**
     * Clears timers, flags, input and every command record, and restores the view to the full
     * screen. This makes each mode start from the same base.
     */
    public final void resetState() {
        HollywoodStar.resetInput();
        eventTimer = 0L;
        startTime = 0L;
        frameCount = 0;
        flags = 0;
        viewWidth = screenWidth;
        viewHeight = screenHeight;
        undoAll();
        HollywoodStar.clearState();
        // Drains the label stack completely.
        while (null != popLabels()) {
        }
        confirmed = false;
    }

    /**
     * Both timer fields are zeroed, so a timer from the previous mode cannot expire in the new
     * one.
     */
    public final void enterMode(int to) {
        modeTimerElapsed = 0;
        modeTimerLength = 0;
        switch (to) {
            case 0x11: {
                initMenu();
                break;
            }
            case 0x28: {
                enterLevel();
                break;
            }
        }
    }

    public final void exitMode() {
        switch (currentMode) {
            case 0x11: {
                releaseMenu();
                break;
            }
            case 0x28: {
                leaveLevel();
                break;
            }
        }
    }

    public final void updateMode(int dt) {
        if (pendingMode != currentMode) {
            return;
        }
        // While a session is open, only checkReset runs. The mode timer and the mode handler are
        // paused.
        if (sessionDepth > 0) {
            checkReset();
            return;
        }
        // modeTimerElapsed counts elapsed time upward. The duration is cleared once it is
        // reached, and enterMode resets both values.
        if (0 < modeTimerLength) {
            modeTimerElapsed += dt;
            if (modeTimerElapsed >= modeTimerLength) {
                modeTimerLength = 0;
            }
        }
        switch (currentMode) {
            case 0x11: {
                updateMenu(dt);
                break;
            }
            case 0x28: {
                tick(dt);
                break;
            }
        }
    }

    public final void paintMode(Graphics g) {
        if (sessionDepth > 0) {
            paintList(g);
            return;
        }
        switch (currentMode) {
            case 0x11: {
                paintMenu(g);
                break;
            }
            case 0x28: {
                paintAll2(g);
                break;
            }
        }
    }

    /**
     * Draws a vertical scroll bar 9 px wide, centred on x. For x = 100 it spans 96 to 104. The
     * track runs from top to bottom and the lighter thumb from thumbTop to thumbBottom. Nothing is
     * drawn unless at least one of the three booleans is true.
     */
    public final void drawBorder(
        Graphics graphics, final int x, final int top, final int bottom, final int thumbTop, final int thumbBottom, boolean b, boolean b2,
        boolean b3) {
        if (b || b2 || b3) {
            final int x0 = x - 4;
            graphics.setColor(0x6C7C93);
            graphics.fillRect(x0, top, 9, bottom - top);
            graphics.setColor(0xC6D7E9);
            graphics.fillRect(x0, thumbTop, 9, thumbBottom - thumbTop);
        }
    }

    /**
     * The id argument is not used. The sound always comes from groupSounds at currentGroup.
     */
    public final void playSound(int id) {
        HollywoodStar.playSound(groupSounds[currentGroup]);
    }

    public final void setSoundIndex(byte idx) {
        currentGroup = idx;
        applySlot();
    }

    /**
     * True if any command is active or still waiting.
     */
    public final boolean hasPending() {
        return !undoStack.empty() || !pendingStack.empty();
    }

    public final void pushPending(int id, Object[] args) {
        pendingStack.push(new Object[]{
            new Integer(id), args
        });
    }

    /**
     * Commands that canPush refuses are queued unchanged. Accepted ids run their setup, then a
     * record {id, TYPE_FLAGS[id], data} is pushed and input is reset.
     */
    public final void pushCommand(int id, Object[] args) {
        if (!canPush(id)) {
            pushPending(id, args);
        } else {
            final Object[] command = new Object[3];
            Object data = null;

            final int flags = TYPE_FLAGS[id];
            switch (id) {
                case 1: {
                    // Id 1 is dropped entirely, neither pushed nor queued, when showHint returns
                    // false.
                    if (!showHint(args)) {
                        return;
                    }
                    break;
                }
                case 2: {
                    triggerAction(args);
                    break;
                }
                case 3: {
                    selectNone();
                    break;
                }
                case 4: {
                    // Id 4 is the only command whose record carries data. paintPopup and
                    // handleAction read it back through peekData.
                    data = buildPage(args);
                    break;
                }
                case 6: {
                    doubleCooldown();
                    break;
                }
                case 7: {
                    saveProgress();
                    break;
                }
                case 10: {
                    applyEntries(args);
                    break;
                }
                case 12: {
                    loadListData(args);
                    break;
                }
                case 14: {
                    startNotify();
                    break;
                }
                case 15: {
                    registerItems(args);
                    break;
                }
                case 16: {
                    clampDeadline(args);
                    break;
                }
                case 17: {
                    loadEntry(args[0]);
                    break;
                }
                case 19: {
                    setStartTime(args);
                    break;
                }
                default: {
                    // Ids 0, 5, 8, 9, 11, 13 and 18 have no setup and are never pushed.
                    return;
                }
            }

            command[0] = new Integer(id);
            command[1] = new Integer(flags);
            command[2] = data;
            undoStack.push(command);
            // Of the ids pushed here, only 12 has bit 0x20 (its flag value is 60). Pushing it
            // clears bit 0x10000 on the selected entry.
            if (0 != (flags & 0x20) && -1 != selectedIndex) {
                actorStats[selectedIndex][1] &= ~0x10000;
            }
            HollywoodStar.resetInput();
        }
    }

    public final int peekModeId() {
        return undoStack.empty() ? -1 : ((Integer) ((Object[]) undoStack.peek())[0]).intValue();
    }

    public final Object peekData() {
        return undoStack.empty() ? null : ((Object[]) undoStack.peek())[2];
    }

    public final boolean hasModeStack() {
        return !undoStack.empty();
    }

    /**
     * Suppressed while ignoreFlagged is set. Otherwise true if any active record's flags include
     * 0x1.
     */
    public final boolean hasFlaggedMode() {
        if (ignoreFlagged) {
            return false;
        }
        for (int i = 0; i < undoStack.size(); ++i) {
            if (0 != (((Integer) ((Object[]) undoStack.elementAt(i))[1]).intValue() & 0x1)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only when the top record lacks the overlay bit 0x8. An empty stack gives false.
     */
    public final boolean isTopNotOverlay() {
        return !undoStack.empty() && 0 == (((Integer) ((Object[]) undoStack.peek())[1]).intValue() & 0x8);
    }

    /**
     * Checks both active and waiting commands, so callers can avoid queuing a duplicate.
     */
    public final boolean containsMode(int id) {
        for (int i = 0; i < undoStack.size(); ++i) {
            if (id == ((Integer) ((Object[]) undoStack.elementAt(i))[0]).intValue()) {
                return true;
            }
        }
        for (int i = 0; i < pendingStack.size(); ++i) {
            if (id == ((Integer) ((Object[]) pendingStack.elementAt(i))[0]).intValue()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Refuses while a session is open, and refuses ids with flag 0x4 until HollywoodStar is ready.
     */
    private boolean canPush(int id) {
        if (sessionDepth > 0) {
            return false;
        }
        if (!HollywoodStar.isReady() && 0 != (TYPE_FLAGS[id] & 0x4)) {
            return false;
        }
        int flags;
        for (int i = 0; i < undoStack.size(); ++i) {
            flags = ((Integer) ((Object[]) undoStack.elementAt(i))[1]).intValue();
            // An id already on the stack blocks another copy unless that stacked record has bit
            // 0x2. Among the ids, only 4 has that bit (its flags are 3).
            if (id == ((Integer) ((Object[]) undoStack.elementAt(i))[0]).intValue() &&
                0 == (flags & 0x2)) {
                return false;
            }
            // TYPE_FLAGS[id] is non-zero whenever its 0x10 bit is set, so ids 6, 10, 12 and 14 are
            // accepted only when the undo stack is empty.
            if (0 != (TYPE_FLAGS[id] & 0x10) && (0 == (flags & 0x8) || 0 != TYPE_FLAGS[id])) {
                return false;
            }
        }
        return true;
    }

    /**
     * The delta goes only to the handler of the top record. An empty stack gives id -1 and no
     * handler runs.
     */
    public final void dispatchResult(int delta) {
        ignoreFlagged = false;
        switch (peekModeId()) {
            case 1: {
                selectIndex(delta);
                break;
            }
            case 2: {
                updateInput(delta);
                break;
            }
            case 3: {
                checkCancel();
                break;
            }
            case 4: {
                handleAction(delta, peekData());
                break;
            }
            case 6: {
                updateTimed(delta);
                break;
            }
            case 7: {
                handleMenuInput();
                break;
            }
            case 10: {
                processUnit(delta);
                break;
            }
            case 12: {
                updateProgress(delta);
                break;
            }
            case 14: {
                applyValue(delta);
                break;
            }
            case 15: {
                applyTicks(delta);
                break;
            }
            case 16: {
                handleKeyInput(delta);
                break;
            }
            case 17: {
                handleInput(delta);
                break;
            }
            case 19: {
                checkTimeout();
                break;
            }
        }
        // At most one waiting command is promoted per call, oldest first. It is removed from the
        // queue once canPush allows it, even if pushCommand then drops it, as id 1 can.
        if (!pendingStack.empty()) {
            final Object[] head = (Object[]) pendingStack.elementAt(0);
            final int id = ((Integer) head[0]).intValue();
            if (canPush(id)) {
                pushCommand(id, (Object[]) head[1]);
                pendingStack.removeElementAt(0);
            }
        }
    }

    /**
     * Paints the view for one command id. The ids and their order mirror the handlers in
     * dispatchResult, and only id 4 uses the record's data.
     */
    private void drawMode(Graphics g, int id, Object data) {
        switch (id) {
            case 1: {
                paintOverlay(g);
                break;
            }
            case 2: {
                paintHeader(g);
                break;
            }
            case 3: {
                paintCard(g);
                break;
            }
            case 4: {
                paintPopup(g, data);
                break;
            }
            case 6: {
                paintFooter(g);
                break;
            }
            case 7: {
                paintStages(g);
                break;
            }
            case 10: {
                paintTimeline(g);
                break;
            }
            case 12: {
                paintLoadedList(g);
                break;
            }
            case 14: {
                paintBars(g);
                break;
            }
            case 15: {
                paintResults(g);
                break;
            }
            case 16: {
                paintTimeSelector(g);
                break;
            }
            case 17: {
                paintTextScreen(g);
                break;
            }
            case 19: {
                paintIntro(g);
                break;
            }
        }
    }

}
