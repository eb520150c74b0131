/*
 * Runs a full-screen game loop on its own thread and drives a set of actors kept in parallel
 * per-actor arrays that share one index. Each frame, run() forwards pause changes once, measures
 * the elapsed milliseconds, calls processInput, paints synchronously through requestRepaint, then
 * calls restoreState, and sleeps to keep about 20 ms per frame. Actions run as a per-actor state
 * from 0 to 1000. updateCurrent caches the selected actor and its target, then updateAction steps
 * that state, calls startAction when it leaves 0, and calls stopAction when it reaches 1000 or
 * falls back to 0. The two soft-key labels live in labels/choices, and labelStack keeps earlier
 * label pairs for restoring.
 */
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends FullCanvas implements Runnable {
    public int barHeight;

    public int barMargin = 0;

    public int activeCount = 0;

    public static long startTime;

    public static int frameCount;

    /**
     * Slot 0 holds the right soft-key label and slot 1 the left, as setLabelPair assigns them.
     */
    public static String[] labels = new String[2];

    /**
     * Text ids that match labels by slot, or -1 when the label came from no id.
     */
    public int[] choices = new int[2];

    public long elapsedMillis = 0;

    public long lastEventTime = 0;

    /**
     * Each entry is an Object[] of right label, left label, Integer right id and Integer left id,
     * so the top entry always equals the labels in use.
     */
    public Stack labelStack = new Stack();

    public static short[] clipRect = new short[5];

    public static short[] buffer = new short[5];

    public static short[] altShortBuffer = new short[5];

    public static Random random = new Random();

    // Quarter-wave sine table in 16.16 fixed point (0 to 90 degrees in 32 steps).
    private static final int[] easeTable = {
            0, 3215, 6423, 9616, 12785, 15923, 19024, 22078, 25079, 28020, 30893,
            33692, 36409, 39039, 41575, 44011, 46340, 48558, 50660, 52639,
            54491, 56212, 57797, 59243, 60547, 61705, 62714, 63571, 64276,
            64826, 65220, 65457, 65536
    };

    public short[][] imageSequences;

    public static boolean enabled = true;

    /**
     * Per-actor ints. In the shown code [0] is the type, [1] flag bits (0x1000 on the cursor while
     * busy, 0x2000 to start without FIRE), [3] the frame compared with the display frame, [6] time
     * into the frame, [7] frame duration, [9] action state and [10] the target actor or -1.
     */
    public int[][] actorStats;

    public short[][] actorPositions;

    public short[][] actorSprites;

    public int[][][] actorHitBoxes;

    public int[][] actorData;

    /**
     * Per-actor rows of {frame id, index into imageSequences, duration}, searched linearly by
     * stepAnimation and lookupValue.
     */
    public int[][][] actorFrames;

    public short[][] actorImages;

    /**
     * Indexed by frame id. Mode 0 loops the frame time, mode 2 holds at the last tick, and any
     * other value leaves the time unchanged.
     */
    public static short[] animModes;

    public int selectedIndex = -1;

    public int cursorActor = 0;

    public int focusSlot = 0;

    /**
     * Actor indices that the cursor cycles through; focusSlot is a position in this array and not
     * an actor index.
     */
    public int[] focusOrder;

    public final byte[] quadrants = {0, 0, 0, 1, 1, 1, 1, 0};

    /**
     * Shared scratch point filled by getPosition and read immediately by drawSprite and
     * computeSelectRect, so one caller's result is overwritten by the next call.
     */
    public static short[] pointBuf = new short[3];

    public int curActor;

    public int currentIndex = -1;

    public int[] curStats;

    public int[] curData;

    /**
     * Working copy of curStats[9] during one updateCurrent call; it is written back only when that
     * call ends.
     */
    public int actionState;

    public static MIDlet midlet;

    public static GameScreen instance;

    public static Display display;

    public boolean lastPaused;

    public boolean paused;

    public boolean exiting;

    public static int screenWidth;

    public static int screenHeight;

    public static int offsetX;

    public static int offsetY;

    public int loadStepCount = 2;

    public static GameScreen current;

    public int flagBits2;

    public int bonusTimer = 0;

    public int bonusCount = 0;

    public int fieldX = 0;

    public int fieldY = 0;

    public int fieldWidth;

    public int fieldHeight;

    public static int currentMode = 16;

    public int pendingMode = 16;

    public int[] modeArgs = null;

    public int[] pendingModeArgs = null;

    public int loadStepsDone;

    private static final int[] TYPE_FLAGS = {1, 5, 1, 1, 3, 1, 16, 1, 0, 1, 20, 8, 60, 8, 17, 1, 4, 1, 1, 4};

    private Stack undoStack = new Stack();

    private Stack pendingStack = new Stack();

    private boolean blocked = false;

    private byte[] hintTypes;

    private byte[] hintNameIndices;

    private int[] hintTextIds;

    private byte hintIndex = -1;

    private int savedFlags;

    private int hintNameIndex;

    private int lastSlot = -1;

    public static int[] stats;

    public static byte[][] history;

    public byte playerType = -1;

    public long cooldownEnd = 0;

    public int[][] cellTable;

    public int[] groupTitleIds;

    public int[] groupTextIds;

    public int[] entryThird;

    public byte currentGroup;

    public byte activeSlot = 0;

    public boolean busy;

    public boolean isBusy = false;

    public byte phase;

    public boolean soundAsked = false;

    public boolean gridOn = false;

    public long blinkFlag = 0;

    public int blinkOffset = 0;

    public long endTime = 0;

    public boolean deferred = false;

    /**
     * updateCursor writes the old cursor rectangle here only while element 0 is -1; otherwise it
     * uses scratchRect.
     */
    public static short[] clipBounds = new short[4];

    public static short[] scratchRect = new short[4];

    public short[][] commandTable;

    public int[][] menuItemFlags;

    public String[] itemNames;

    public static int completions = 1;

    public static int sessionDepth;

    public static int lastTick;

    public boolean blinkToggle;

    public int blinkStartTick;

    public boolean confirmed;

    public Vector entries;

    public int cursorX;

    public int colIndex;

    public String title;

    public int pagedRightLabelId = -1;

    public int singleRightLabelId = -1;

    public int nextLeftLabelId = -1;

    public int lastLeftLabelId = -1;

    private static int pageFollowUp = 0;

    public int[][] requirementGrid;

    public String[] names;

    public String[] cardDescriptions;

    public int[][] progressGrid;

    public Vector items;

    public Vector queuedItems;

    public int[] statLabels = {3, 69, 1, 67, 2, 68};

    public int count;

    public boolean introPending = true;

    public int lastKey = -1;

    public boolean inMenu;

    public int[] availableSlots;

    public Vector detailLines;

    public Vector indices;

    public int accum;

    public int lastMinute = -1;

    public int[] rowWidths;

    public int[] layoutParams = new int[18];

    public byte stateKind = 0;

    public static final byte[][] DIR_TABLE = {
            {3, 3, 0, 1}, {2, 0, 0, 1}, {3, 3, 1, 1}, {3, 3, 0, 2}
    };

    public Vector tasks;

    public long lastScheduleTime;

    public int lastPhase;

    public int lastTaskId;

    public int[][] offerRows;

    public boolean sessionActive = false;

    public int mainSlot;

    public int pickIndex = -1;

    public int lastDigestTime;

    public int activeId;

    public int backupSlot;

    public int[][] timerEntries;

    public int lastTimerCheck;

    public boolean milestoneQueued;

    public boolean noticeQueued;

    private int notifyStart;

    private int notifyId;

    public short[][] recordTable;

    public short[] recordUsage;

    public short[] slotUseCounts;

    public Vector activeList;

    public Vector usedSlots;

    public short[][] tileSprites;

    public boolean fading;

    public static int MODE_NONE = 0;

    public static int MODE_SELECT = 1;

    public static int MODE_CONFIRM = 2;

    public int ticks;

    public Vector infoLines;

    public int rowCount;

    private Vector dayLines;

    private Vector helpLines;

    public static byte[][] BYTE_TABLE;

    public static String[] stateNames;

    public static short[][][] SHORT_TABLE;

    public static String[][] HELP_TEXT;

    public static String[][] LABEL_TEXT;

    public static String[][] failureTexts;

    public static byte[][][] BYTE3_TABLE;

    public int cursorRow;

    public int cursorCol;

    public int dragOffset;

    public int[] stepIndices;

    public Vector resultLines = new Vector();

    public int[] paramBuffer = new int[18];

    public short[][] usageCounts = null;

    public short defaultSpeed = 0;

    public short pickedSlot = 0;

    public byte sessionMode = 0;

    public int timeLeft = 0;

    public boolean[] visited;

    public int bottomRow;

    public int frameIndex;

    public int roundScore = 0;

    public int roundResult = 0;

    public short[][][][] actionFrames = null;

    public String[][] labelTable = null;

    public byte[][] targetGroups = null;

    public String pendingMessage = null;

    public short[][][][] poolData = null;

    public long deadline;

    private int accumulated;

    public int listMode;

    public Vector eventQueue;

    public String[] listNames;

    public int[] queueIndices;

    public int[] listDeltas;

    public int[] listTargets;

    public Object extra;

    public static boolean resetRequested = false;

    public int[] tempLayout = null;

    public long startStamp;

    public long cooldownStart;

    public long cooldownDuration;

    /**
     * Any Throwable leaves the loop, so an error in any per-frame step ends the application, just
     * as setting exiting does.
     */
    public final void run() {
        try {
            while (!exiting) {
                synchronized (this) {
                    // lastPaused holds the last pause state already acted on, so keys are cleared
                    // and the pause is forwarded once per transition, not every loop.
                    if (paused != lastPaused) {
                        lastPaused = paused;
                        HollywoodStar.clearKeys();
                        if (paused) {
                            HollywoodStar.setPaused(paused);
                        } else {
                            HollywoodStar.setPaused(paused);
                        }
                    }
                }

                // lastEventTime is zeroed while paused so the first frame after resuming reports 0
                // ms elapsed instead of the whole pause.
                if (paused) {
                    Thread.sleep(200L);
                    lastEventTime = 0;
                    continue;
                }

                // The key seen at frame start is cleared at the end only if it is unchanged, so a
                // key pressed during the frame survives into the next one.
                int frameKey = HollywoodStar.pressedKey;
                startTime = System.currentTimeMillis();
                // For frames starting at 1000 ms and 1023 ms this gives 23, and processInput and
                // restoreState both receive that same value.
                elapsedMillis = lastEventTime == 0 ? 0 : startTime - lastEventTime;
                lastEventTime = startTime;
                frameCount++;

                processInput((int) elapsedMillis);
                requestRepaint();
                restoreState((int) elapsedMillis);

                // Pace frames to roughly 20 ms each.
                long delay = lastEventTime + 20 - System.currentTimeMillis();
                if (delay > 0) {
                    Thread.sleep(Math.min(delay, Integer.MAX_VALUE));
                }

                if (frameKey == HollywoodStar.pressedKey) {
                    HollywoodStar.pressedKey = 0;
                    HollywoodStar.pressedKeyTime = 0;
                }
            }
        } catch (Throwable th) {
        }
        // Reached when exiting is set or anything is thrown, so any uncaught error ends the
        // application.
        midlet.notifyDestroyed();
    }

    /**
     * Errors during painting are swallowed, so one bad frame does not propagate out of paint.
     */
    public final void paint(Graphics g) {
        try {
            paintScreen(g);
        } catch (Throwable th) {
        }
    }

    /**
     * serviceRepaints blocks until the pending paint has run, so the screen is drawn before run()
     * moves on to restoreState. No repaint is requested while paused.
     */
    public final void requestRepaint() {
        synchronized (this) {
            if (paused) return;
        }
        repaint();
        serviceRepaints();
    }

    /**
     * Sets the labels first and then pushes a snapshot, so the stack top matches what is shown.
     */
    public final void pushLabels(int rightTextId, int leftTextId) {
        setLabelPairIndexed(rightTextId, leftTextId);
        labelStack.push(new Object[]{labels[0], labels[1],
                new Integer(choices[0]), new Integer(choices[1])});
    }

    /**
     * Removes the current pair and shows the pair now on top. With nothing left, both labels
     * become null with ids -1. Returns the removed snapshot, or null if the stack was empty.
     */
    public final Object[] popLabels() {
        Object[] state = labelStack.empty() ? null : (Object[]) labelStack.pop();
        if (labelStack.empty()) {
            setLabelPair(null, null, -1, -1);
        } else {
            setLabelPair((String) ((Object[]) labelStack.peek())[0],
                    (String) ((Object[]) labelStack.peek())[1],
                    ((Integer) ((Object[]) labelStack.peek())[2]).intValue(),
                    ((Integer) ((Object[]) labelStack.peek())[3]).intValue());
        }
        return state;
    }

    /**
     * A negative id gives a null label, and the id itself is still stored in choices.
     */
    public final void setLabelPairIndexed(int rightTextId, int leftTextId) {
        setLabelPair(rightTextId >= 0 ? HollywoodStar.getText(rightTextId) : null,
                leftTextId >= 0 ? HollywoodStar.getText(leftTextId) : null, rightTextId, leftTextId);
    }

    public final void setLabelAt(int pos, int index) {
        setLabel(pos, index >= 0 ? HollywoodStar.getText(index) : null, index);
    }

    public final void setLabelPair(String right, String left, int rightTextId, int leftTextId) {
        setLabel(0, right, rightTextId);
        setLabel(1, left, leftTextId);
    }

    public final void setLabel(int pos, String string, int index) {
        // Uses reference comparison, so an equal but distinct String is still assigned.
        if (labels[pos] == string && choices[pos] == index) return;
        labels[pos] = string;
        choices[pos] = index;
    }

    /**
     * Stores the clip as corners x0, y0, x1, y1 with the far edges exclusive, truncated to short.
     * restoreClip converts it back to width and height.
     */
    public static final void saveClip(Graphics g, short[] rect) {
        rect[0] = (short) g.getClipX();
        rect[1] = (short) g.getClipY();
        rect[2] = (short) (g.getClipX() + g.getClipWidth());
        rect[3] = (short) (g.getClipY() + g.getClipHeight());
    }

    public static final void restoreClip(Graphics g, short[] rect) {
        g.setClip(rect[0], rect[1], rect[2] - rect[0], rect[3] - rect[1]);
    }

    /**
     * Local handling runs before the key is forwarded to HollywoodStar.
     */
    public final void keyPressed(int i) {
        handleKeyPress(i);
        HollywoodStar.onKeyPressed(i);
    }

    public final void keyReleased(int i) {
        HollywoodStar.onKeyReleased(i);
    }

    public static final int nextRandom() {
        return random.nextInt();
    }

    /**
     * Returns 0 when bound is 0 or negative; otherwise returns a value in 0..bound-1.
     */
    public static final int randomBelow(int bound) {
        int result = 0;
        if (bound > 0) {
            // Reject draws from the incomplete last bucket to avoid modulo bias.
            while (true) {
                int v = nextRandom() & 0x7fffffff;
                result = v % bound;
                // The sum overflows to a negative number when v falls in the partial last bucket.
                // For bound 3 and v = 2147483647, result is 1 and 2147483646 + 2 overflows, so
                // that draw is rejected.
                if (v - result + bound - 1 >= 0) break;
            }
        }
        return result;
    }

    public static final int signOf(int i) {
        if (i > 0) return 1;
        return i < 0 ? -1 : 0;
    }

    /**
     * Maps value from the range c..d linearly onto a..b, multiplying in long and then truncating
     * the division. For a=0, b=100, c=0, d=50 and value 25, the result is 100*25/50 = 50. If
     * either span is zero, the result is a.
     */
    public static final int interpolate(int a, int b, int c, int d, int value) {
        int result = a;
        int t = b - a;
        int u = d - c;
        if (t != 0 && u != 0) result = (int)((long) t * (value - c) / u) + a;
        return result;
    }

    /**
     * Rectangles are x0, y0, x1, y1. The overlap is written to rect even when it is empty. The
     * method returns true only for positive area, so rectangles that just touch give false.
     */
    public static final boolean intersectRects(short[] rectA, short[] rectB, short[] rect) {
        short x0 = (short) Math.max(rectA[0], rectB[0]);
        short y0 = (short) Math.max(rectA[1], rectB[1]);
        short x1 = (short) Math.min(rectA[2], rectB[2]);
        short y1 = (short) Math.min(rectA[3], rectB[3]);
        if (rect != null) {
            rect[0] = x0;
            rect[1] = y0;
            rect[2] = x1;
            rect[3] = y1;
        }
        return x0 < x1 && y0 < y1;
    }

    /**
     * Fills imageSequences, which stepAnimation indexes through column 1 of actorFrames, so this
     * must run before any animation is stepped.
     */
    public final void readLayout(DataInputStream input) throws IOException {
        imageSequences = HollywoodStar.readShortTable(input);
    }

    public static final void setSoundEnabled(boolean bool) {
        HollywoodStar.applySound(bool);
        enabled = bool;
    }

    public static final boolean isSoundEnabled() {
        return enabled;
    }

    public static final void toggleSound() {
        setSoundEnabled(!isSoundEnabled());
    }

    /**
     * actor[6] is the time into the current frame and actor[7] its duration. When the frame
     * changes or loop is set, the matching frame entry resets the time; if no entry matches,
     * nothing changes.
     */
    public final void stepAnimation(int index, int delta, boolean loop) {
        int[] actor = actorStats[index];
        int[][] frames = actorFrames[index];

        int frame = getDisplayFrame(index);
        if (frame != actor[3] || loop) {
            for (int i = 0; i < frames.length; i++) {
                int[] f = frames[i];
                if (f[0] == frame) {
                    actorImages[index] = imageSequences[f[1]];
                    actor[6] = 0;
                    actor[7] = f[2];
                    return;
                }
            }
        } else {
            switch (animModes[frame]) {
                case 0:
                    // Looping frame: with duration 300, time 280 and delta 50, the new time is 30.
                    actor[6] = (actor[6] + delta) % actor[7];
                    return;
                case 2:
                    // Clamped frame: the time stops at duration - 1, so drawSprite keeps showing
                    // the last image.
                    actor[6] = Math.min(actor[6] + delta, actor[7] - 1);
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Draws the image for the current frame time at the actor's screen position. Nothing is drawn
     * with no sequence, an empty sequence or an unloaded image.
     */
    public final void drawSprite(int index, Graphics g) {
        if (null == actorImages[index]) return;
        int[] actor = actorStats[index];
        getPosition(index, pointBuf);
        short[] sequence = actorImages[index];
        if (0 == sequence.length) return;
        // Scales the frame time onto the sequence. With 4 images, duration 400 and time 250, the
        // index is 1000/400 = 2. Because modes 0 and 2 keep the time below the duration, the index
        // stays in range for those modes.
        short value = sequence[(actor[6] * sequence.length) / actor[7]];
        if (HollywoodStar.hasImage(value))
            HollywoodStar.drawImage(g, value, pointBuf[0], pointBuf[1]);
    }

    /**
     * Returns the duration of the first frame entry whose id equals key, or 0 when no entry
     * matches or the actor has no frame table.
     */
    public final int lookupValue(int index, int key) {
        int[][] arr = actorFrames[index];
        if (null != arr) {
            for (int i = 0; i < arr.length; i++) {
                if (key == arr[i][0]) return arr[i][2];
            }
        }
        return 0;
    }

    /**
     * Adds the global offset to get screen coordinates. setPositionXY stores raw values without
     * the offset, so stored positions stay relative to offsetX/offsetY.
     */
    public final void getPosition(int index, short[] pos) {
        pos[0] = (short) (offsetX + actorPositions[index][0]);
        pos[1] = (short) (offsetY + actorPositions[index][1]);
    }

    public final void setPosition(int index, short[] pos) {
        setPositionXY(index, pos[0], pos[1]);
    }

    public final void setPositionXY(int index, short x, short y) {
        actorPositions[index][0] = x;
        actorPositions[index][1] = y;
    }

    /**
     * While the selected actor is idle, its target is taken from the focused slot again on each
     * call; once an action runs, the target stays fixed until stopAction clears it. Only a target
     * other than -1 is updated, and actionState is written back in every case.
     */
    public final void updateCurrent(int delta) {
        curActor = selectedIndex;
        curStats = actorStats[curActor];
        if (!hasActionState())
            curStats[10] = focusOrder[focusSlot];
        currentIndex = curStats[10];
        curData = actorStats[currentIndex];
        actionState = curStats[9];
        if (-1 != curStats[10])
            updateAction(delta);
        curStats[9] = actionState;
    }

    /**
     * Only types 5, 6 and 19 react when an action starts; other types do nothing here.
     */
    public final void startAction() {
        switch (curData[0]) {
            case 5:
            case 6:
            case 19:
                onSelect();
        }
    }

    /**
     * Resets the state to 0 and the target to -1, so the next updateCurrent takes the target from
     * the cursor focus again.
     */
    public final void stopAction() {
        updateClip(null);
        switch (curData[0]) {
            case 5:
            case 6:
            case 19:
                finishAction();
        }
        actionState = 0;
        curStats[10] = -1;
    }

    /**
     * Once the state reaches 1000 it is no longer stepped. After stepping it is clamped to
     * 0..1000, and startAction fires only on a change from 0 to a positive value within this call.
     */
    public final void updateAction(int delta) {
        int prev = actionState;
        if (1000 != actionState) {
            stepAction(delta);
            actionState = Math.max(0, Math.min(1000, actionState));
            if (actionState > 0 && prev == 0)
                startAction();
        }
        switch (curData[0]) {
            case 5:
            case 6:
            case 19:
                updateTimedEffect(delta);
        }
        // Stops on completion (1000), or on a fall from a positive value back to 0. A start that
        // fails in the same call where it began goes from 0 to 0, so neither startAction nor
        // stopAction runs.
        if (actionState == 1000 || actionState == 0 && prev > 0)
            stopAction();
    }

    public final void stepAction(int delta) {
        // FIRE, or the 0x2000 bit in the target's flags, starts the action without waiting for
        // input. Types 7 and 18 open other flows and leave actionState at 0.
        if (actionState == 0 && (HollywoodStar.isKeyDown(Canvas.FIRE)
                || 0 != (curData[1] & 0x2000))) {
            switch (curData[0]) {
                case 7:
                    startSession(findEntry(mainSlot));
                    break;
                case 18:
                    showMenuState();
                    break;
                default:
                    HollywoodStar.clearKeys();
                    actionState = 1;
            }
        }
        // Types 2, 3 and 8 to 14 use the two-step updateState, and types 5, 6 and 19 accumulate
        // progress. Type 17 pushes command 7 once and finishes at once by jumping to 1000.
        switch (curData[0]) {
            case 2:
            case 3:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
                updateState(delta);
                break;
            case 5:
            case 6:
            case 19:
                addProgress(delta);
                break;
            case 17:
                if (1 == actionState) {
                    pushCommand(7, null);
                    actionState = 1000;
                }
                break;
        }
        if (0 != actionState)
            updateClip(null);
    }

    /**
     * Nothing is drawn once the action is finished or when there is no target. The HUD bar appears
     * only while the target is idle.
     */
    public final void drawActor(Graphics g) {
        if (1000 == actionState || -1 == currentIndex) return;
        if (0 == actionState) drawHud(g);
        switch (curData[0]) {
            case 5:
            case 6:
            case 19:
                paintActive(g);
        }
    }

    /**
     * Draws a 128-by-10 bar at y 118 with the target's name, taken from names for special actors
     * and from text otherwise. Time and price appear only for targets matching flag 4 and only
     * when either value is nonzero.
     */
    public final void drawHud(Graphics g) {
        fillFramedRect(g, 16777215, 4042280, 0, 118, 128, 10);
        HollywoodStar.drawText(g, isSpecial(currentIndex) ? names[actorStats[currentIndex][8]]
                : HollywoodStar.getText(actorData[currentIndex][2]), 3, 1, 123, Graphics.VCENTER | Graphics.LEFT, 16777215);
        if (!matchesFlags(currentIndex, 4)) return;
        // Converts milliseconds to minutes shown as HH:MM. 5400000 ms gives 90 minutes, which
        // prints as 01:30.
        int minutes = actorData[currentIndex][7] / 60000;
        if (14 == curData[0])
            minutes = (int)(getRemainingTime() / 1000L / 60L);
        int price = getReward();
        if (0 != price || 0 != minutes) {
            HollywoodStar.drawText(g, new StringBuffer().append("")
                            .append(minutes / 60 / 10)
                            .append(minutes / 60 % 10)
                            .append(":").append(minutes % 60 / 10)
                            .append(minutes % 60 % 10).toString(),
                    3, 67, 123, Graphics.VCENTER | Graphics.LEFT, 0);
            // Prints the price with at least three digits: 5 gives $005 and 250 gives $250.
            HollywoodStar.drawText(g, new StringBuffer().append("$")
                            .append(price / 100).append(price % 100 / 10)
                            .append(price % 10).toString(),
                    3, 126, 123, Graphics.VCENTER | Graphics.RIGHT, 0);
        }
    }

    public final boolean hasActionState() {
        if (0 != actorStats[selectedIndex][9]) return true;
        return false;
    }

    /**
     * State 1 is handled in the same call in which stepAction set it. Either the activity starts
     * and the state moves to 2, or it fails and goes back to 0. State 2 waits for HollywoodStar to
     * report the activity done, then sets 1000.
     */
    public final void updateState(int delta) {
        switch (actionState) {
            case 1:
                // Type 11 first checks availability and pushes command 1 with 2 or 9 either way;
                // when unavailable, the start is abandoned.
                if (11 == curData[0]) {
                    boolean ok = HollywoodStar.isAvailable(actorHitBoxes[currentIndex][0][0]);
                    pushCommand(1, new Object[]{new Integer(ok ? 2 : 9), new Integer(0)});
                    if (!ok) {
                        actionState = 0;
                        return;
                    }
                }

                int time = actorData[currentIndex][7];
                // Type 14 runs until 11:00 on the clock instead of for its stored duration, and
                // turns gridOn on until the activity ends.
                if (14 == curData[0]) {
                    time = (int) getRemainingTime();
                    gridOn = true;
                }

                if (HollywoodStar.startActivity(actorHitBoxes[currentIndex][0][0], actorHitBoxes[currentIndex][0][1],
                        actorData[currentIndex][3], actorData[currentIndex][5], getReward(), time,
                        actorData[currentIndex][8])) {
                    // The actor moves to the target's sprite position for the activity; at state 2
                    // it returns to its own sprite position.
                    setPosition(curActor, actorSprites[currentIndex]);
                    setFrame(curActor, actorData[currentIndex][0]);
                    setFrame(currentIndex, actorData[currentIndex][1]);
                    actionState++;
                } else {
                    actionState = 0;
                }
                return;
            case 2:
                if (HollywoodStar.isActivityDone()) {
                    setFrame(curActor, 1);
                    setFrame(currentIndex, 1);
                    setPosition(curActor, actorSprites[curActor]);
                    actionState = 1000;
                    gridOn = false;
                }
        }
    }

    /**
     * Types 8 to 10 multiply the base reward by 1 + 40*stats[3]/100 in integer steps. At 50 this
     * gives 21 and at 99 it gives 40. At exactly 100 the formula would give 41, so 40 is used
     * instead.
     */
    public final int getReward() {
        int reward = actorData[currentIndex][6];
        switch (curData[0]) {
            case 8:
            case 9:
            case 10:
                reward *= stats[3] == 100 ? 40 : 1 + (40 * stats[3]) / 100;
        }
        return reward;
    }

    /**
     * Directional keys move focus only while the selected actor is idle and no session runs.
     * RIGHT/DOWN takes the next slot if it is not behind the cursor, otherwise the previous one if
     * it is ahead; LEFT/UP mirrors this. Afterwards the clip is updated for both the old and the
     * new cursor rectangle.
     */
    public final void updateCursor() {
        if (!hasActionState() && !sessionActive) {
            int idx1 = wrapIndex(focusSlot + 1);
            int idx2 = wrapIndex(focusSlot - 1);
            short[] pos1 = actorPositions[focusOrder[idx1]];
            short[] pos2 = actorPositions[focusOrder[idx2]];
            // Axis 0 (x) is the default; DOWN and UP compare along axis 1 (y) instead.
            int index = !HollywoodStar.isKeyDown(Canvas.DOWN) && !HollywoodStar.isKeyDown(Canvas.UP) ? 0 : 1;

            if (HollywoodStar.isKeyDown(Canvas.RIGHT) || HollywoodStar.isKeyDown(Canvas.DOWN)) {
                if (pos1[index] >= actorPositions[cursorActor][index])
                    focusSlot = idx1;
                else if (pos2[index] > actorPositions[cursorActor][index])
                    focusSlot = idx2;
            } else if (HollywoodStar.isKeyDown(Canvas.LEFT) || HollywoodStar.isKeyDown(Canvas.UP)) {
                if (pos2[index] < actorPositions[cursorActor][index])
                    focusSlot = idx2;
                else if (pos1[index] <= actorPositions[cursorActor][index])
                    focusSlot = idx1;
            }
            actorStats[cursorActor][1] &= ~0x1000;
        } else {
            actorStats[cursorActor][1] |= 0x1000;
        }

        updateClip(computeSelectRect(-1 == clipBounds[0] ? clipBounds : scratchRect));
        setPosition(cursorActor, actorPositions[focusOrder[focusSlot]]);
        updateClip(computeSelectRect(scratchRect));
    }

    /**
     * Gives a box 10 wide and 25 tall around the cursor point, mostly above it. A cursor at
     * (40,100) gives 35, 76, 45, 101.
     */
    public final short[] computeSelectRect(short[] rect) {
        getPosition(cursorActor, pointBuf);
        rect[0] = (short) (pointBuf[0] - 5);
        rect[1] = (short) (pointBuf[1] - 24);
        rect[2] = (short) (pointBuf[0] + 5);
        rect[3] = (short) (pointBuf[1] + 1);
        return rect;
    }

    /**
     * Any negative index becomes the last slot and the rest wrap by modulo; with 5 slots, 5 gives
     * 0 and -1 gives 4.
     */
    public final int wrapIndex(int i) {
        if (i < 0) i = focusOrder.length - 1;
        return i % focusOrder.length;
    }

    /**
     * Moves focus to the last slot that holds the current target, and leaves focusSlot unchanged
     * if no slot does.
     */
    public final void findCurrentIndex() {
        for (int i = 0; i < focusOrder.length; i++) {
            if (currentIndex == focusOrder[i])
                focusSlot = i;
        }
    }

    /**
     * Milliseconds until 11:00 by the HollywoodStar clock, or two hours when the clock is off. At
     * 9:30 this gives 90 minutes, or 5400000. At 13:15 it gives -135 minutes, which wraps to
     * 78300000 (21 h 45 min). At exactly 11:00 the result is 0.
     */
    public final long getRemainingTime() {
        if (!HollywoodStar.isClockEnabled())
            return 7200000L;
        long diff = (11 - HollywoodStar.hour) * 60 - HollywoodStar.minute;
        diff = diff * 60 * 1000;
        if (diff < 0) diff += 86400000L;
        return diff;
    }

    /**
     * Runs when a timed action starts. FIRE held at that moment also pushes command 3; both actors
     * go back to frame 1.
     */
    public final void onSelect() {
        if (HollywoodStar.isKeyDown(Canvas.FIRE))
            pushCommand(3, null);
        setFrame(curActor, 1);
        setFrame(currentIndex, 1);
        resetPlayer();
    }

    public final void finishAction() {
        stopAllTimers();
    }

    /**
     * Progress is added only once the action has started; updateAction clamps the sum at 1000,
     * which ends the action.
     */
    public final void addProgress(int delta) {
        if (actionState == 0) return;
        actionState += computeDelta(delta, currentIndex);
    }
}
