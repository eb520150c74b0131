/*
 * Runs a game screen on a Nokia full-screen canvas. It covers a loading phase, a scored round that
 * compares the frame chosen in each slot against a target pool, an animated result list, a time
 * selector with a movable deadline, a card panel and a settings row whose sound entry toggles.
 * readStages fills the per-round tables from a DataInputStream, and calculateScore and
 * paintResults then index those tables by playerType and targetIndex. Input handlers read key
 * state from HollywoodStar and respond by pushing numbered commands, popping labels or undoing the
 * last step. loadListData must run before updateProgress and paintList, because both read the
 * arrays it sets. Many fields are static, so currentMode, labels, exitPending and the clip arrays
 * are shared by every instance.
 */
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Stack;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends FullCanvas implements Runnable {
    /**
     * Height of the soft-key bar that paintScreen places above the bottom edge, less barOffset.
     */
    public int barHeight;
    public int barMargin = 0;
    public int barOffset = 0;
    public static long startTime;
    public static int screenState;
    /**
     * Soft-key captions: paintScreen passes index 0 as the right label and index 1 as the left
     * label. The bar is drawn only while at least one of them is non-null.
     */
    public static String[] labels = new String[2];
    /**
     * paintResults and processInput compare only element 0 with -1.
     */
    public int[] choices = new int[2];
    public long frameTime = 0L;
    public long lastFrameTime = 0L;
    public static short[] bounds = new short[5];
    public static short[] viewBounds = new short[5];
    public int[][] grid;
    public short[][] tiles;
    public short[][] overlayTiles;
    public int selectedIndex = -1;
    public int posX = 0;
    public int posY = 0;
    public int[] values;
    public final byte[] pattern = {0, 0, 0, 1, 1, 1, 1, 0};
    public static short[] palette = new short[3];
    public int lastIndex = -1;
    public int selection;
    public boolean lastPaused;
    public static int screenWidth;
    public static int screenHeight;
    public static int offsetX;
    public static int offsetY;
    /**
     * Number of loading steps that advanceCounter must count before painting and key handling move
     * past the loading background.
     */
    public int loadStepCount = 2;
    public static GameScreen instance;
    /**
     * Bit 524288 blocks mode updates and the 0-key action, and bit 1048576 hides the field layers
     * in paintScreen.
     */
    public int flagBits2;
    public int fieldX = 0;
    public int fieldY = 0;
    public int fieldWidth;
    public int fieldHeight;
    /**
     * Bit 16 blocks the 0-key action, and bit 32 enables entry updates and task starts in
     * processInput.
     */
    public static int currentMode = 16;
    public int pendingMode = 16;
    public int[] modeArgs = null;
    public int[] pendingModeArgs = null;
    public int loadStepsDone;
    private Stack stack = new Stack();
    public byte playerType = -1;
    public long timer = 0L;
    public int[][] cellTable;
    public int[] indices;
    public byte currentGroup;
    public byte activeSlot = 0;
    public boolean paused = false;
    public int step = 0;
    public static short[] clipBounds = new short[4];
    public static short[] scratchRect = new short[4];
    public short[][] commandTable;
    /**
     * paintScreen and handleKeyPress do nothing beyond the loading screen until this equals 2.
     */
    public static int completions = 1;
    public static int sessionDepth;
    public static int loadPhase;
    public int depth;
    public boolean confirmed;
    public int dialogX;
    public int dialogY;
    public int pendingSlot = -1;
    public int focusIndex = -1;
    public int lastSlot = -1;
    public int[][] cardStats;
    public String[] names;
    public String[] descriptions;
    public boolean introPending = true;
    public int[] layout;
    public int[] listLayout = new int[18];
    public int mainSlot;
    public int activeId;
    public int backupSlot;
    public boolean loaded;
    public int cursorRow;
    public int cursorCol;
    public int cursorCount;
    /**
     * Per player type, the index into actionFrames of the frame chosen in each slot, or -1 when no
     * frame is chosen.
     */
    public short[][] actionCounters = null;
    public short slotOffset = 0;
    public short targetIndex = 0;
    public byte roundState = 0;
    public int timeLeft = 0;
    public boolean[] visited;
    public int bestScore;
    public int retriesLeft;
    public int roundScore = 0;
    public int roundResult = 0;
    /**
     * Indexed [playerType][slot][entry], with each entry holding {id, value} as read by
     * readStages.
     */
    public short[][][][] actionFrames = null;
    public String[][] labelTable = null;
    public byte[][] targetGroups = null;
    public String scoreText = null;
    /**
     * Indexed [playerType][pool entry][slot], with each slot holding {target id, weight}.
     */
    public short[][][][] poolData = null;
    public long deadline;
    /**
     * Progress of the list animation: it grows by at most 300 per call and stops at 3000.
     */
    private int accumulated;
    public int listMode;
    public Vector listItems;
    public String[] listNames;
    public int[] listValues;
    public int[] listDeltas;
    public int[] listTargets;
    public Object extra;
    /**
     * Records a back-key exit that could not run at once, so that applyListAction can push it
     * later.
     */
    public static boolean exitPending = false;
    public int[] tempLayout = null;
    public long startStamp;
    public long cooldownStart;
    /**
     * Together with cooldownStart, sets when updateTimed undoes the cooldown step.
     */
    public long cooldownDuration;

    /**
     * Scores the round: each chosen frame value is compared with the value of the frame the pool
     * targets, weighted, and summed. The loop reads five slots, so actionCounters[playerType] and
     * the pool must each hold at least five.
     */
    public final void calculateScore() {
        int k,l,score, finalScore=0;
        short chosen=-1, wanted=-1;
        short[][] pool;

        pool = poolData[playerType][targetIndex];
        for (k = 0, score = 0; k < 5; k++) {
            // A slot with no choice adds nothing to the score.
            if (actionCounters[playerType][k] == -1) continue;
            // The counter selects an entry, and element 1 of that entry is the value being
            // compared.
            chosen = actionFrames[playerType][k][actionCounters[playerType][k]][1];

            // Finds the action frame whose id equals the pool's target id for this slot. If none
            // matches, wanted stays -1 and the difference is taken against -1.
            for (l = 0, wanted = -1; l < actionFrames[playerType][k].length; l++) {
                if (actionFrames[playerType][k][l][0] != pool[k][0]) continue;

                wanted = actionFrames[playerType][k][l][1];
                break;
            }
            // Integer arithmetic: chosen 40, wanted 30 and weight 50 give (100 - 10) * 50 / 100 =
            // 45. A difference above 100 makes the term negative.
            score += (100 - Math.abs(wanted - chosen)) * pool[k][1] / 100;
        }
        // A total of zero or below leaves finalScore at 0.
        if (score > 0)     finalScore = score;

        // Setting roundState to 1 makes paintResults draw the summary instead of the countdown and
        // list.
        roundState = 1;
        roundScore = finalScore;
        // paintSummary later shows the grade as text 51 + roundResult.
        roundResult = gradeFor(finalScore);
        setLabelAt(1, 0);
        // Label 0 is cleared only when not active, retriesLeft is nonzero and the grade is at most
        // 0.
        setLabelAt(0, (!isActive() && retriesLeft != 0 && 0 >= roundResult) ? -1 : 10);
        // Cached here so that paintSummary does not rebuild the string on every frame.
        scoreText = new StringBuffer().append(Integer.toString(finalScore)).append(HollywoodStar.getText(50)).toString();
    }

    /**
     * Draws the round: the target label, the status bar, the list while the round is unscored,
     * then a framed box in which every slot's image is layered on the same point over a base
     * image.
     */
    public final void paintResults(Graphics g) {
        int i;

        paintMessage(g, labelTable[playerType][targetIndex]);
        paintStatusBar(g);
        if (0 == roundState) paintListWith(listLayout, g);
        fillFramedRect(g, 16777215, 14476519, 64, 39, 45, 46);
        // The base image depends only on whether playerType is 0.
        HollywoodStar.drawImage(g, (playerType != 0) ? 1685 : 1672, 87, 62);
        for (i = 0; i < actionCounters[playerType].length; i++) {
            short image;

            // While KEY_SOFTKEY2 is held after scoring, the pool's target ids are drawn instead of
            // the player's choices.
            if (roundState != 0 && HollywoodStar.isKeyDown(FullCanvas.KEY_SOFTKEY2) && choices[0] != -1) {
                image = poolData[playerType][targetIndex][i][0];
            } else if ((image = actionCounters[playerType][i]) >= 0) {
                image = actionFrames[playerType][i][image][0];
            }
            if (-1 != image) {
                HollywoodStar.drawImage(g, image, 87, 62);
            }
        }
        if (roundState == 0) {
            int minutes, seconds;

            // timeLeft is in milliseconds, so 125000 shows as 2:05, with seconds padded to two
            // digits.
            minutes = (timeLeft / 1000);
            seconds = minutes % 60;
            minutes = minutes / 60;
            HollywoodStar.drawText(
                    g
                    , new StringBuffer().append(HollywoodStar.getText(43)).append(" ").append(minutes).append(":").append(seconds < 10 ? new StringBuffer().append("0").append(seconds).toString() : Integer.toString(seconds)).toString()
                    , 3, 88, 95, Graphics.TOP | Graphics.HCENTER, 0);
        } else {
            // Reached once calculateScore has set roundState to 1.
            paintSummary(g);
        }
    }

    /**
     * Draws the score summary: a heading, the cached score text, the grade text and a horizontal
     * bar for the score.
     */
    public final void paintSummary(Graphics g) {
        HollywoodStar.drawText(
                g
                , HollywoodStar.getText(42)
                , 3, 1, 43, Graphics.TOP | Graphics.LEFT, 16777215);
        HollywoodStar.drawText(
                g
                , scoreText
                , 3, 1, 52, Graphics.TOP | Graphics.LEFT, 0);
        HollywoodStar.drawText(
                g
                , HollywoodStar.getText(51 + roundResult)
                , 3, 1, 78, Graphics.TOP | Graphics.LEFT, 2129414);
        // The filled part is 50 * roundScore / 100 pixels of a 50-pixel bar, so a score of 80
        // fills 40.
        fillSplitRect(g, 1, 61, 50, 4, 50 * roundScore / 100, 16765440, 5662573);
    }

    /**
     * Draws one command row, taking its text id from commandTable[12]. Row 5 is moved down 2
     * pixels, and a selected row gets a filled background that starts one pixel above the text.
     */
    public final void paintHighlightedRow(Graphics g, int x, int y, int w, int h, int index, boolean selected) {

        y += 5 == index ? 2 : 0;
        if (selected) {
            g.setColor(4042280);
            g.fillRect(x, y - 1, w, h);
        }
        HollywoodStar.drawText(g, HollywoodStar.getText(commandTable[12][index]), 3, x + 1, y, Graphics.TOP | Graphics.LEFT, 0);
    }

    /**
     * Stream layout, once per player type. First a short slot count. Each slot has an int
     * that is read and discarded, a short entry count, and per entry a short id and a signed byte
     * value. Then a short pool count. Each pool entry has an int text id, a byte group, a discarded
     * short, and five (short, byte) pairs.
     */
    public final void readStages(DataInputStream stream) throws IOException {
        int k, l, count=0, entryCount;

        // The tables hold exactly two player types and are replaced on every call, so any earlier
        // data is dropped.
        actionCounters = new short[2][];
        actionFrames = new short[2][][][];
        labelTable = new String[2][];
        targetGroups = new byte[2][];
        poolData = new short[2][][][];
        for (k = 0; k < 2; k++) {
            count = stream.readShort();
            actionCounters[k] = new short[count];
            actionFrames[k] = new short[actionCounters[k].length][][];
            for (l = 0; l < actionCounters[k].length; l++) {
                // The int is read only to move the stream forward, and count is overwritten later.
                count = stream.readInt();
                entryCount = stream.readShort();
                actionFrames[k][l] = new short[entryCount][2];
                for (int j = 0; j < entryCount; j++) {
                    actionFrames[k][l][j][0] = stream.readShort();
                    actionFrames[k][l][j][1] = stream.readByte();
                }
            }
            count = stream.readShort();
            labelTable[k] = new String[count];
            targetGroups[k] = new byte[count];
            poolData[k] = new short[count][][];
            // Reallocated for each player type, so it ends up sized by the second type's pool
            // count.
            visited = new boolean[count];
            for (l = 0; l < count; l++) {
                // Each label is text 314, a space, then the text whose id the stream gives.
                labelTable[k][l] = new StringBuffer().append(HollywoodStar.getText(314)).append(" ").append(HollywoodStar.getText(stream.readInt())).toString();
                targetGroups[k][l] = stream.readByte();
                entryCount = stream.readShort();
                // Each pool entry gets five {id, weight} rows, read in stream order.
                poolData[k][l] = new short[5][];
                readSlotTable(stream, poolData[k][l]);
            }
        }
    }

    /**
     * Reads exactly five {short, byte} rows into table, replacing any existing rows. table must
     * have room for five.
     */
    public final void readSlotTable(DataInputStream stream, short[][] table) throws IOException {
        for (int i = 0; i < 5; i++) {
            table[i] = new short[2];
            table[i][0] = stream.readShort();
            table[i][1] = stream.readByte();
        }
    }

    /**
     * Shows hint 35 when not active, hint 11 when active with requirements met, and hint 19
     * otherwise. Command 15 is pushed first in every case except the one where requirements are
     * unmet.
     */
    public final void showMenuState() {
        boolean auto;
        int hintType;

        auto = true;
        hintType = 35;
        if (isActive()) {
            if (!meetsRequirements()) {
                auto = false;
                hintType = 19;
            } else {
                hintType = 11;
            }
        }
        if (auto) pushCommand(15, null);
        pushCommand(1, new Object[]{new Integer(hintType), new Integer(0)});
    }

    /**
     * Acts only when activeSlot is 3. If HollywoodStar is not ready, the exit is deferred through
     * exitPending.
     */
    public final void handleBackKey() {
        if (3 == activeSlot) {
            if (HollywoodStar.isReady()) {
                pushCommand(7, null);
            } else
                exitPending = true;
        }
    }

    /**
     * Sets the starting deadline to the lowest of earliestStart(), baseTime + 3600000 and maxTime
     * - 7200000, then raises it to at least baseTime. With baseTime 0, earliestStart 5000000 and
     * maxTime 8000000 the result is 800000. With maxTime 5000000 the lowest is -2200000, which is
     * raised to 0.
     */
    public final void clampDeadline(Object[] params) {
        deadline = Math.min(earliestStart(), Math.min(HollywoodStar.baseTime + 3600000L, HollywoodStar.getMaxTime() - 7200000L));
        deadline = Math.max(deadline, HollywoodStar.baseTime);
        setLabelPair(6, 0);
    }

    public final void onTick() {
        popLabels();
    }

    /**
     * Soft key 1 or FIRE confirms the deadline, soft key 2 cancels, and RIGHT or LEFT moves the
     * deadline by 600000.
     */
    public final void handleKeyInput(int delta) {
        if (HollywoodStar.isKeyPressed(FullCanvas.KEY_SOFTKEY1) || HollywoodStar.isActionPressed(Canvas.FIRE)) {
            HollywoodStar.clearKeys();
            cancelAction(16);
            // Sets the wakeup relative to baseTime. The KEY_SOFTKEY2 branch below cancels without
            // scheduling.
            HollywoodStar.scheduleWakeup(deadline - HollywoodStar.baseTime);
        } else if (HollywoodStar.isKeyPressed(FullCanvas.KEY_SOFTKEY2)) {
            HollywoodStar.clearKeys();
            cancelAction(16);
        } else if (HollywoodStar.isActionPressed(Canvas.RIGHT)) {
            // The cap here is baseTime + 10800000, not the bound clampDeadline used. With baseTime
            // 0 and deadline 10500000, one press gives 11100000, which is cut to 10800000, or
            // lower if earliestStart() is lower.
            deadline = Math.min(Math.min(deadline + 600000L, earliestStart()), HollywoodStar.baseTime + 10800000L);
        } else if (HollywoodStar.isActionPressed(Canvas.LEFT)) {
            // The deadline cannot fall below baseTime.
            deadline = Math.max(deadline - 600000L, HollywoodStar.baseTime);
        }
    }

    /**
     * Draws the selector panel with the wrapped prompt, text 333, and the deadline's hour and
     * minute between arrow markers.
     */
    public final void paintTimeSelector(Graphics g) {
        g.setColor(7578054);
        g.fillRect(16, 68, 96, 60);
        HollywoodStar.drawText(g, HollywoodStar.wrapText(HollywoodStar.getText(333), 3, 94), 3, 64, 88, Graphics.VCENTER | Graphics.HCENTER, 16444050);
        HollywoodStar.drawText(
                g
                , new StringBuffer().append("<- ").append(HollywoodStar.formatTime(-1, -1, HollywoodStar.hourOf(deadline), HollywoodStar.minuteOf(deadline))).append(" +>").toString()
                , 3, 63, 114, Graphics.VCENTER | Graphics.HCENTER, 16777215);
    }

    /**
     * args holds, in order: an Integer mode, a String message used in mode 1, the names, the
     * current values, the deltas and an extra object. values and deltas need at least as many
     * entries as names.
     */
    public final void loadListData(Object[] args) {
        accumulated = 0;
        listMode = ((Integer) args[0]).intValue();
        switch (listMode) {
            case 0:
                // A mode other than 0 or 1 leaves listItems as it was.
                listItems = new Vector();
                break;
            case 1:
                listItems = HollywoodStar.wrapText((String) args[1], 3, 110);
                break;
            default:
                break;
        }
        listNames = (String[]) args[2];
        // The array itself is kept, not a copy, so updateProgress changes the caller's array in
        // place.
        listValues = (int[]) args[3];
        listDeltas = (int[]) args[4];
        extra = args[5];
        listTargets = new int[listNames.length];
        for (int k = 0; k < listTargets.length; k++) {
            // Each target is the start value plus its delta, fixed before any animation step.
            listTargets[k] = listValues[k] + listDeltas[k];
        }
    }

    /**
     * Moves each list value toward its target by a step that grows with accumulated. With delta 30
     * and accumulated 300, one step adds 31 * 300 / 3000 = 3.
     */
    public final void updateProgress(int elapsed) {
        int k;

        // Capping each call at 300 keeps one long frame from jumping the animation.
        accumulated += Math.min(300, elapsed);
        accumulated = Math.min(accumulated, 3000);
        for (k = 0; k < listValues.length; k++) {
            listValues[k] += (listDeltas[k] + signOf(listDeltas[k])) * accumulated / 3000;
            // stop at the target once the value has passed it
            if (signOf(listTargets[k] - listValues[k]) != signOf(listDeltas[k])) {
                listValues[k] = listTargets[k];
            }
        }
        if (HollywoodStar.isActionPressed(Canvas.FIRE)) {
            HollywoodStar.clearKeys();
            cancelAction(12);
        }
    }

    /**
     * Mode 0 hands extra to HollywoodStar.handleResult and mode 1 hands it to handleMessage. A
     * back-key exit deferred by handleBackKey then runs once.
     */
    public final void applyListAction() {
        switch (listMode) {
            case 0:
                HollywoodStar.handleResult(extra);
                break;
            case 1:
                handleMessage(extra);
                break;
            default:
                break;
        }
        if (exitPending) {
            pushCommand(7, null);
            exitPending = false;
        }
    }

    /**
     * Sets a layout for each mode. Mode 1 draws a wrapped message and 109-pixel bars in rows 15
     * apart from y 80. Mode 0 draws numbers right-aligned at x 90 in rows 9 apart from y 70, on a
     * panel 9 * 6 + 11 = 65 pixels high.
     */
    public final void paintList(Graphics g) {
        int valueX = 0, x = 0, y = 0, yStep = 0, color = 0, deltaX = 0, deltaDy = 0;
        long delta;

        switch (listMode) {
            case 1:
                x = 9;
                y = 80;
                yStep = 15;
                color = 16777215;
                deltaX = 119;
                deltaDy = 0;
                fillFramedRect(g, 4042280, 4042280, 7, 32, 114, 95);
                HollywoodStar.drawLines(g, listItems, 3, 64, 57, Graphics.VCENTER | Graphics.HCENTER, 16777215);
                HollywoodStar.drawText(g, HollywoodStar.getText(0), 3, 66, 121, Graphics.VCENTER | Graphics.HCENTER, 16771196);
                break;
            case 0:
                x = 8;
                valueX = 90;
                deltaX = 120;
                deltaDy = 0;
                y = 70;
                yStep = 9;
                color = 16777215;
                fillFramedRect(g, 4042280, 4042280, 5, 63, 117, yStep * 6 + 11);
                HollywoodStar.drawText(g, HollywoodStar.getText(0), 3, 64, 123, Graphics.VCENTER | Graphics.HCENTER, 16771196);
                break;
            default:
                break;
        }
        for (int i = 0; i < listNames.length; i++) {
            HollywoodStar.drawText(g, listNames[i], 3, x, y, Graphics.TOP | Graphics.LEFT, color);
            if (0 == listMode) {
                HollywoodStar.drawText(g, new Integer(listValues[i]).toString(), 3, valueX, y, Graphics.TOP | Graphics.RIGHT, 0);
            } else {
                // A value of 50 fills 109 * 50 / 100 = 54 pixels.
                fillSplitRect(g, 9, y + 9, 109, 4, 109 * listValues[i] / 100, 16765440, 5662573);
            }
            // Shows the distance still to go, which drops to 0 once the value reaches its target.
            delta = listTargets[i] - listValues[i];
            // Only positive values get "+". Negative values already carry their minus sign from
            // Integer.toString.
            HollywoodStar.drawText(g, new StringBuffer().append(delta > 0 ? "+" : "").append(new Integer((int) delta).toString()).toString(), 3, deltaX, y + (deltaDy), Graphics.TOP | Graphics.RIGHT, 0);
            y += yStep;
        }
    }

    /**
     * Rewrites every 21 or 22 entry in row 10 so that it reads 21 when sound is enabled and 22
     * when it is not.
     */
    public final void refreshSpecialSlots() {
        for (int i = 0; i < commandTable[10].length; i++) {
            switch (commandTable[10][i]) {
                case 21:
                case 22:
                    commandTable[10][i] = (short) (isSoundEnabled() ? 21 : 22);
                    break;
                default:
                    break;
            }
        }
    }

    public final short[] getCurrentRow() {
        // Returns the live array, so a caller that changes it changes commandTable[10].
        return commandTable[10];
    }

    public final void setTempLayout(int[] layout) {
        // A new array is built, so the layout passed in is never changed.
        tempLayout = new int[18];
        for (int i = 0; i < 18; i++) {
            tempLayout[i] = layout[i];
        }
        // Only the first 18 values are copied, so layout must hold at least 18. Element 0 is then
        // replaced by the row length.
        tempLayout[0] = getCurrentRow().length;
        finishLayout(tempLayout);
        // Done after the layout so that the sound entry matches the current setting.
        refreshSpecialSlots();
    }

    public final void clearTemp() {
        tempLayout = null;
    }

    public final boolean hasTempData() {
        return null != tempLayout;
    }

    /**
     * Entry 20 drops the temporary layout. Entry 21 or 22 toggles sound, plays sound 1 when sound
     * is now on and nothing is confirmed, and then relabels the entry.
     */
    public final void onSlotChanged(int index) {
        switch (commandTable[10][index]) {
            case 20:
                clearTemp();
                return;
            case 21:
            case 22:
                toggleSound();
                if (isSoundEnabled()) {
                    if (!confirmed) {
                        HollywoodStar.playSound(1);
                    }
                }
                refreshSpecialSlots();
                return;
            default:
                return;
        }
    }

    public final void setStartTime(Object[] args) {
        // args[0] must be a Long. checkTimeout schedules its wakeup from this stamp.
        startStamp = ((Long) args[0]).longValue();
        setLabelPair(14, 13);
    }

    /**
     * Soft key 2 or key -8 undoes the last step. Soft key 1 or FIRE also undoes it.
     */
    public final void checkTimeout() {
        if (HollywoodStar.isKeyPressed(FullCanvas.KEY_SOFTKEY2) || HollywoodStar.isKeyPressed(-8)) {
            HollywoodStar.clearKeys();
            undoLast();
        }
        if (HollywoodStar.isKeyPressed(FullCanvas.KEY_SOFTKEY1) || HollywoodStar.isActionPressed(Canvas.FIRE)) {
            HollywoodStar.clearKeys();
            undoLast();
            // Only the soft key or FIRE schedules a wakeup, one minute after startStamp.
            HollywoodStar.scheduleWakeup(startStamp + 60000L);
        }
    }

    public final void paintIntro(Graphics g) {
        // The status label is drawn first, with the wrapped text 334 over it at (2, 12).
        paintMessage(g, getStatusLabel());
        HollywoodStar.drawText(
                g
                , HollywoodStar.wrapText(HollywoodStar.getText(334), 3, 123)
                , 3, 2, 12, 0, 16777215);
    }

    public final void resumeGame() {
        popLabels();
    }

    public final void selectNone() {
        setLabelPair(-1, 0);
    }

    /**
     * Any of FIRE, key -8 or soft key 1 pops the labels and then undoes the last step, in that
     * order.
     */
    public final void checkCancel() {
        if (HollywoodStar.isActionPressed(Canvas.FIRE) || HollywoodStar.isKeyPressed(-8) || HollywoodStar.isKeyPressed(FullCanvas.KEY_SOFTKEY1)) {
            popLabels();
            undoLast();
        }
    }

    /**
     * Draws the card at cursorCol. A card without the flag shows text 92 filled with stats 5 and
     * 4. Otherwise text 95 is shown only when cursorRow is 0 and bit 2 is set. If neither applies,
     * no text is shown.
     */
    public final void paintCard(Graphics g) {
        boolean showsNote = 0 == cursorRow && hasBit(cursorCol, 2);
        Vector lines = null;

        if (!hasFlag(cursorCol)) {
            lines = HollywoodStar.wrapText(
                    HollywoodStar.format(
                    HollywoodStar.getText(92)
                    , new Object[]{
                                    new Integer(cardStats[cursorCol][5])
                                    ,
                                    new Integer(cardStats[cursorCol][4])}),
                    3, 127);
        } else if (showsNote) {
            lines = HollywoodStar.wrapText(HollywoodStar.getText(95), 3, 127);
        }
        // the panel is shortened when there is no text to show
        int shift = null != lines ? 0 : 97;

        fillFramedRect(g, 16777215, 3976744, 0, 0 + shift, 127, 119 - shift);
        HollywoodStar.drawText(g, names[cursorCol], 2, 63, 5 + shift, Graphics.VCENTER | Graphics.HCENTER, 16770925);
        // The type line is text 83 + cardStats[cursorCol][3].
        HollywoodStar.drawText(
                g
                , HollywoodStar.getText(83 + cardStats[cursorCol][3])
                , 3, 63, 16 + shift, Graphics.VCENTER | Graphics.HCENTER, 16777215);
        if (null != lines) {
            for (int i = 0; i < lines.size(); i++) {
                // Lines are stacked one font-3 height apart from y 22. They are drawn only when
                // shift is 0.
                HollywoodStar.drawText(g, (String) lines.elementAt(i), 3, 63, 22 + i * HollywoodStar.fontHeight(3), Graphics.TOP | Graphics.HCENTER, 3749688);
            }
        }
    }

    /**
     * Starts a cooldown of the main-slot task's current duration and then doubles the stored
     * duration for the next use. A duration of 50000 gives a 50000 cooldown, a stored duration of
     * 100000 and a spend of 5.
     */
    public final void doubleCooldown() {
        TimedTask task;

        task = findEntry(mainSlot);
        cooldownStart = HollywoodStar.currentTime();
        cooldownDuration = task.duration;
        task.duration <<= 1;
        HollywoodStar.spend(cooldownDuration / 10000L);
    }

    public final void startDelayed() {
        HollywoodStar.spend(90L);
        // Spends a fixed 90 before ending the main-slot task's session.
        endSession(findEntry(mainSlot));
    }

    public final void updateTimed(int delta) {
        tick(delta);
        // With cooldownStart 1000 and cooldownDuration 50000, the undo runs on the first tick at
        // or after 51000.
        if (HollywoodStar.currentTime() >= cooldownStart + cooldownDuration) {
            undoLast();
        }
    }

    /**
     * Draws the HUD, then a framed 10-pixel strip from y 118 with text 101.
     */
    public final void paintFooter(Graphics g) {
        drawHud2(g);
        fillFramedRect(g, 16777215, 4042280, 0, 118, 128, 10);
        HollywoodStar.drawText(
                g,
                HollywoodStar.getText(101)
                , 3, 1, 123, Graphics.VCENTER | Graphics.LEFT, 16777215);
    }

    public final void processInput(int delta) {
        if (!HollywoodStar.partialRepaint) {
            clipBounds[0] = -1;
        }
        // Keys are handled only while no session is open.
        if (0 == sessionDepth) processKey(delta);
        if (!confirmed && 0 == sessionDepth && !isTopNotOverlay()
                && 0 != (32 & currentMode)
           ) {
            // Entries advance only when nothing is confirmed, no session is open, no non-overlay
            // layer is on top and mode bit 32 is set.
            updateEntries(delta);
        }
        if (!isTopNotOverlay()
                && (flagBits2 & 524288) == 0) {
            updateMode(delta);
        }
        if (0 == sessionDepth
                && 0 != (32 & currentMode)
                && !isTopNotOverlay()) {
            if (!confirmed) {
                // && binds tighter than ||, so the check is (soft key 1 with no first choice) or
                // key -8. Either one returns before a task can start.
                if (HollywoodStar.isKeyPressed(FullCanvas.KEY_SOFTKEY1) && choices[0] == -1 || HollywoodStar.isKeyPressed(-8)) {
                    return;
                }
            }
            // Command 2 is pushed when soft key 2 is pressed or canStartTask() holds.
            if (HollywoodStar.isKeyPressed(FullCanvas.KEY_SOFTKEY2) || canStartTask()) {
                pushCommand(2, new Object[0]);
                // Command 17 is pushed only the first time: introPending is cleared before it.
                if (introPending) {
                    introPending = false;
                    pushCommand(17,
                            new Object[]{
                                        new int[]{82, 81, 6, 6, 3, -1}}
                    );
                }
            }
        }
    }

    /**
     * Args are compared by reference, so a new array with the same contents still triggers
     * changeMode.
     */
    public final void applyPendingMode(int delta) {
        if (!isTopNotOverlay()
                && (pendingMode != currentMode
                || modeArgs != pendingModeArgs)) {
            changeMode(pendingMode, pendingModeArgs);
        }
    }

    /**
     * Returns true once loadStepsDone reaches loadStepCount. With a count of 2, the first 3000
     * call makes 1 step, runs advanceLoading and returns false. The second makes 2 steps and
     * returns true without running it.
     */
    public final boolean advanceCounter(long elapsed) {
        int previous;

        previous = loadStepsDone;
        // one loading step per call that took at least three seconds
        if (elapsed >= 3000L) {
            loadStepsDone++;
        }
        // advanceLoading runs only on the call that increments loadStepsDone, and only while
        // loadStepsDone is still below loadStepCount.
        if (previous != loadStepsDone && loadStepsDone < loadStepCount) {
            advanceLoading();
        }
        if (loadStepsDone >= loadStepCount) {
            return true;
        }
        return false;
    }

    /**
     * Fills the current clip and centres image 2048 in it.
     */
    public final void paintBackground(Graphics g) {
        g.setColor(16777215);
        g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
        HollywoodStar.drawImage(g, 2048, g.getClipX() + (g.getClipWidth() / 2), g.getClipY() + (g.getClipHeight() / 2));
    }

    public final void paintScreen(Graphics g) {
        // The loading screen shows until completions equals 2, then the background shows until
        // loadStepsDone reaches loadStepCount.
        if (2 != completions) {
            HollywoodStar.paintLoading(g);
            return;
        }
        if (loadStepsDone < loadStepCount) {
            paintBackground(g);
            return;
        }
        if (0 == sessionDepth
                && 0 == (flagBits2 & 1048576)
           ) {
            // While a mode change is waiting and no non-overlay layer is on top, the whole frame
            // is skipped, soft keys included.
            if (!isTopNotOverlay() && currentMode != pendingMode) {
                return;
            }
            // The field is not drawn for flagged modes or mode 17.
            if (!hasFlaggedMode() && 17 != currentMode) {
                paintField(g);
                paintAll(g);
                if (cursorRow == 0) {
                    HollywoodStar.paintOverlay(g);
                }
            }
        }
        if (!hasFlaggedMode()) {
            paintMode(g);
        }
        paintStack(g);
        // The full clip is reset so that the button bar is not cut off by any clip left from
        // earlier painting.
        g.setClip(0, 0, screenWidth, screenHeight);

        if (labels[0] != null || labels[1] != null) {
            paintButtons(
                    g
                    , barMargin
                    , screenHeight - barHeight - barOffset
                    , screenWidth - 2 * barMargin
                    , barHeight
                    , labels[0]
                    , labels[1]
                    , HollywoodStar.lastKey == FullCanvas.KEY_SOFTKEY2
                    , HollywoodStar.lastKey == FullCanvas.KEY_SOFTKEY1);
        }
    }

    public final void paintField(Graphics g) {
        // The current clip is saved into scratchRect and put back at the end, so clipBounds
        // affects only the field.
        saveClip(g, scratchRect);
        restoreClip(g, clipBounds);
        g.setColor(0);
        g.fillRect(fieldX, fieldY, fieldWidth, fieldHeight);
        // The field image is element 2 of activeSlot's row, drawn at the field origin plus the
        // shared offsets.
        HollywoodStar.drawImage(g, (short) cellTable[activeSlot][2], fieldX + offsetX, fieldY + offsetY);
        g.drawLine(0, 0, 0, screenHeight);
        restoreClip(g, scratchRect);
    }

    public final void paintStatusBar(Graphics g) {
        g.setColor(6908847);
        // The status bar covers rows 119 to 127, 128 pixels wide.
        g.fillRect(0, 119, 128, 9);
    }

    public final void paintButtons(Graphics g, int x, int y, int width, int height, String rightLabel, String leftLabel, boolean rightPressed, boolean leftPressed) {
        if (null != rightLabel || null != leftLabel) {
            // The bar background is skipped when getColumns() returns 15.
            if (15 != getColumns()) paintStatusBar(g);
        }
        // rightLabel is right-aligned at the right edge, and leftLabel left-aligned at the left edge.
        if (null != rightLabel) {
            HollywoodStar.drawText(g, rightLabel, 3, 127, 119, Graphics.TOP | Graphics.RIGHT, rightPressed ? 16777215 : 16764006);
        }
        if (null != leftLabel) {
            // leftLabel is compared with text 12 by reference, not by equals, to choose its colour.
            HollywoodStar.drawText(g, leftLabel, 3, 3, 119, Graphics.TOP | Graphics.LEFT, leftPressed ? 16777215 : leftLabel == HollywoodStar.getText(12)
                    ? 12380492
                    : 16764006);
        }
    }

    /**
     * Keys are ignored until completions is 2. A key pressed while loading moves startTime to 300
     * before now.
     */
    public final void handleKeyPress(int key) {
        if (2 != completions) {
            return;
        }
        if (loadStepsDone < loadStepCount) {
            startTime = now() - 300L;
            return;
        }
        switch (key) {
            // On the 0 key the action is refused if any of the main, backup or active tasks already
            // uses the current group's icon.
            case Canvas.KEY_NUM0:
                if (0 != (currentMode & 16) || 0 != sessionDepth
                     || isTopNotOverlay() || 0 != (flagBits2 & 524288)
                     || !HollywoodStar.isAvailable() || !HollywoodStar.isReady()
                     || -1 == selectedIndex) {
                    return;
                }
            // A pending action state also blocks the command.
            if (hasActionState())
                return;
            int[] slots;

            slots = new int[]{mainSlot, backupSlot, activeId};
            for (int i = 0; i < slots.length; i++) {
                TimedTask task = findEntry(slots[i]);

                if (null != task
                        && task.iconIndex == currentGroup) {
                    return;
                }
            }
            // Reached only when every guard has passed and no checked task uses currentGroup's
            // icon.
            instance.pushCommand(16, new Object[0]);
            return;
            default:
                break;
        }

    }

    /**
     * x2 and y2 are passed as width and height. In MIDP, drawRect outlines one pixel further right
     * and down than fillRect fills.
     */
    public static final void fillFramedRect(Graphics g, int stroke, int fill, int x1, int y1, int x2, int y2) {
        g.setColor(fill);
        g.fillRect(x1, y1, x2, y2);
        g.setColor(stroke);
        g.drawRect(x1, y1, x2, y2);
    }

    public static final long now() {
        // Wall-clock milliseconds.
        return System.currentTimeMillis();
    }
}
