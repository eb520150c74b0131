/*
 * Screen logic on a Nokia full-screen canvas, with most drawing, text, sound and resource work
 * passed to static HollywoodStar helpers. A stack of command entries, each an Object array of id,
 * flag bits and data, is painted from its topmost bit-1 entry upward, and entries are undone
 * through applyAction, which dispatches each id to a handler. A hint table read from a stream
 * drives message pop-ups: showHint saves the flag word and restoreFlags puts it back. Five stats
 * and an eight-row weekly activity history are kept, written and read in one fixed field order,
 * and charged per elapsed week. The menu maps list positions in command table 9 to command ids,
 * and a nested session counter guards a progress timer that beginSession opens and exitState
 * closes.
 */
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Stack;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends FullCanvas implements Runnable {

    public int state;
    public int subState = 0;
    public int stateArg = 0;
    /**
     * Static clock that drawBlink and startBlink read; checkReset sets it back to 0.
     */
    public static long startTime;
    public static int frameCount;
    /**
     * When choices[1] is not -1, soft key 1 confirms a list item in handleNavigation just as FIRE
     * does.
     */
    public int[] choices = new int[2];
    public long lastTimeMs = 0L;
    public static short[] shortBuffer = new short[5];
    public static short[] altShortBuffer = new short[5];

    // Quarter sine wave in 16.16 fixed point, 33 samples from 0 to 90 degrees.
    private static final int[] SINE_TABLE = {0, 3215, 6423, 9616, 12785, 15923, 19024, 22078, 25079, 28020, 30893,
            33692, 36409, 39039, 41575, 44011, 46340, 48558, 50660, 52639, 54491, 56212, 57797, 59243, 60547, 61705,
            62714, 63571, 64276, 64826, 65220, 65457, 65536};

    public int[][] actorStats;
    public short[][] actorPositions;
    public int[][][] actorHitBoxes;
    public static short[] animModes;
    public int selectedIndex = -1;
    public int focusIndex = 0;
    public int groupIndex = 0;
    public final byte[] flagPattern = {0, 0, 0, 1, 1, 1, 1, 0};
    public int progress;
    public int currentItem = -1;
    public int itemCount;
    public static MIDlet midlet;
    public static GameScreen instance;
    public static Display display;
    public boolean exiting;
    public static int screenWidth;
    public static int screenHeight;
    public static int offsetX;
    public static int offsetY;
    public int loadStepCount = 2;
    public int flags;
    public int scrollOffset = 0;
    public int scrollTarget = 0;
    public int scrollStep = 0;
    public int scrollTimer = 0;
    public int fieldWidth;
    public int fieldHeight;
    /**
     * Passed to playSound by checkReset; updateMenu starts menu music only while this is 17.
     */
    public static int currentMode = 16;
    public int pendingMode = 16;
    public int[] modeArgs = null;
    public int rowOffset;

    // --- Undo stack ---
    private Stack undoStack = new Stack();
    /**
     * Emptied by undoAll before it starts undoing entries.
     */
    private Stack pendingStack = new Stack();
    /**
     * When true, paintStack draws every stacked entry from the bottom instead of starting at the
     * topmost entry with flag bit 1.
     */
    private boolean drawAllLayers = false;

    /**
     * hintTypes, hintNameIndices and hintTextIds are parallel arrays filled by readTable and
     * indexed by hintIndex.
     */
    private byte[] hintTypes;
    private byte[] hintNameIndices;
    private int[] hintTextIds;
    /**
     * -1 means no hint is showing; otherwise it is the row of the hint table in use.
     */
    private byte hintIndex = -1;
    private int savedFlags;
    private int hintNameIndex;
    /**
     * When not -1, this overrides every other source of the hint's name index in showHint.
     */
    private int lastSlot = -1;

    /**
     * Five entries. Index 4 is stored as an int, starts at 200 and is shown after "$" in the HUD,
     * indexes 1 to 3 are stored as single bytes, and index 0 is never saved and reads back as 0.
     */
    public static int[] stats;
    /**
     * Row 0 holds the current week's count per activity and row i the count from i shifts earlier;
     * shiftHistory moves rows down and the last row drops off.
     */
    public static byte[][] history;
    public byte playerType = -1;
    /**
     * Millisecond timestamp from which advanceDay counts whole elapsed weeks.
     */
    public long cooldownEnd = 0L;

    /**
     * Each row is {40, row index, value read from the stream}: applySlot uses 40 as the mode and
     * passes the other two as arguments, and enterLevel loads resource group value >> 8.
     */
    public int[][] cellTable;
    public int[] groupTitleIds;
    public int[] groupTextIds;
    public int[] entryThird;
    public byte currentGroup;
    /**
     * Copied from currentGroup only by applySlot; unlike currentGroup it is not saved by
     * writeSlot.
     */
    public byte activeSlot = 0;
    public boolean busy;
    public boolean unsaved = false;
    /**
     * initMenu sets 2 and the first paintMenu turns it into 1, so menu music can start only after
     * the menu has been painted once.
     */
    public byte phase;
    public boolean soundAsked = false;
    public boolean gridOn = false;
    /**
     * Either 0 or 1. It multiplies startTime in drawBlink, so at 0 the cursor colour stays fixed
     * and at 1 it alternates.
     */
    public long blinkFlag = 0L;
    public int blinkOffset = 0;
    /**
     * startTime value at which the last beep played; startBlink waits 1500 of those units before
     * beeping again.
     */
    public long endTime = 0L;
    /**
     * Set when onEvent arrives while HollywoodStar is not idle; tick retries the event once it is
     * idle.
     */
    public boolean deferred = false;
    /**
     * Dirty rectangle as {minX, minY, maxX, maxY}: indexes 0 and 2 are merged as a horizontal min
     * and max, indexes 1 and 3 as a vertical pair.
     */
    public static short[] clipBounds = new short[4];
    public short[][] commandTable;
    /**
     * Parallel to commandTable. Bit 1 marks an entry that countFlagged counts, and initMenu
     * toggles bits 1 and 32 on item 1 of menu 9.
     */
    public int[][] menuItemFlags;
    public String[] itemNames;
    /**
     * updateTimer runs the session blink timer only when this equals 2; any other value sends the
     * value straight to setProgress.
     */
    public static int completions = 1;
    /**
     * Nesting count of open sessions: only the call that raises it from 0 sets the session up, and
     * each exitState lowers it by one.
     */
    public static int sessionDepth;
    /**
     * Highest timer value seen in the current session; values below it are ignored, and checkReset
     * treats 1000 or more as finished.
     */
    public static int lastTick;
    public boolean blinkToggle;
    public int blinkStartTick;
    public Vector entries;
    public int scrollIndex;
    public int colIndex;
    public String title;
    public int hoverIndex = -1;
    public int pressedIndex = -1;
    public int releasedIndex = -1;
    public int dragIndex = -1;
    private static int sequenceCounter = 0;
    public int[][] requirementGrid;
    public String[] names;
    public String[] labels;
    public int[][] distances;
    public int lastKey;
    public int pendingIndex = -1;
    public int markerIndex;
    public int nextIndex = -1;
    /**
     * Layout array handed to finishLayout and paintListWith; initMenu fills indexes 0 to 12 and
     * sets 13 only when not busy.
     */
    public int[] listLayout = new int[18];
    public int mainSlot;
    public int selectedSlot = -1;
    public boolean useTempData;
    private int listPosition;
    public boolean fading;
    public int resultCode;
    public short defaultSpeed = 0;
    public short[][][][] actionFrames = null;
    public int[] tempLayout = null;

    // Draws the stacked entries, starting from the topmost one flagged with bit 1 unless all layers are drawn.
    public final void paintStack(Graphics g) {
        // Each entry is an Object array of {Integer id, Integer flag bits, data}; an empty stack
        // draws nothing.
        int last = undoStack.size();
        if (0 == last) return;
        int i = last;
        int j = 0;
        if (drawAllLayers) { i = j; }
        else {
            // Pre-decrement tests entries from the top down and stops at the first with bit 1 set
            // or at index 0. For example, with flags 1,0,0 it stops at 0, and with 0,1,0 it stops
            // at 1.
            while (0 == (((Integer)((Object[]) undoStack.elementAt(--i))[1]).intValue() & 1) && i > 0) { }
        }
        while (i < last) {
            // The first and third arguments read the same element because i is incremented only
            // after elementAt for the data has run.
            drawMode(g,((Integer)((Object[]) undoStack.elementAt(i))[0]).intValue(),((Object[]) undoStack.elementAt(i++))[2]);
        }
    }

    public final void undoLast() {
        // An empty stack gives null, which applyAction ignores, so calling this with nothing
        // stacked is harmless.
        applyAction(undoStack.empty() ? null : (Object[]) undoStack.pop());
    }

    public final void applyAction(Object[] command) {
        if (null == command) return;
        // A null argument resets the clip to the whole screen before any handler runs.
        updateClip(null);
        int typeFlags,id;
        id = ((Integer) command[0]).intValue();
        typeFlags = ((Integer) command[1]).intValue();
        // Flag bit 32 on the entry clears bit 16 of the selected actor's stat word, but only while
        // an actor is selected.
        if (0 != (32 & typeFlags) && -1 != selectedIndex) {
            actorStats[selectedIndex][1] &= ~(1 << 16);
        }
        HollywoodStar.resetKeys();
        // Ids not listed fall to default and do nothing beyond the clip reset, selection clear and
        // key reset already done.
        switch (id) {
            case 1: restoreFlags(); return;
            case 2: release(); return;
            case 4: onAfterAction(command[2]); return;
            case 6: startDelayed(); break;
            case 7: return;
            case 10: closeDialogs(); return;
            case 12: applyListAction(); return;
            case 14: flushPending(); return;
            case 15: refreshAll(); return;
            case 16: onTick(); return;
            case 17: clearLines(); return;
            case 19: resumeGame(); return;
            default: break;
        }
    }

    public final void cancelAction(int opType) {
        // Searches from the top of the stack so that the newest entry with the requested id is the
        // one applied and removed.
        for (int i = undoStack.size(); --i >= 0; ) {
            Object[] command = (Object[]) undoStack.elementAt(i);
            if (opType == ((Integer) command[0]).intValue()) {
                // The entry is applied before it is removed, so its handler runs while it is still
                // on the stack.
                applyAction(command);
                undoStack.removeElementAt(i);
                return; // only the most recent matching op-type entry
            }
        }
    }

    public final void undoAll() {
        pendingStack.removeAllElements();
        // Keeps undoing while canAct reports true; once the stack is empty, undoLast only passes
        // null and does nothing.
        while (canAct()) {
            undoLast();
        }
    }

    public final void readTable(DataInputStream in) throws IOException {
        // Record format: a short count, then per hint a type byte, an int name index kept as a
        // byte and an int text id.
        byte count = (byte) in.readShort();
        hintTypes = new byte[count];
        hintNameIndices = new byte[count];
        hintTextIds = new int[count];
        for (int i = 0; i < count; i++) {
            hintTypes[i] = in.readByte();
            hintNameIndices[i] = (byte) in.readInt();
            hintTextIds[i] = in.readInt();
        }
    }

    public final boolean showHint(Object[] args){
        // Only one hint at a time. restoreFlags sets hintIndex back to -1 and restores the flags
        // saved here in savedFlags.
        if (hintIndex != -1) return false;
        // The flag word is saved before the type lookup, so even a call that finds no matching
        // type replaces savedFlags.
        savedFlags = flags;
        byte type = (byte)((Integer)args[0]).intValue();
        hintIndex = -1;
        for (int i = 0; i < hintTypes.length; i++) {
            // The first row with a matching type wins; later duplicates of the same type are never
            // used.
            if (hintTypes[i] == type) { hintIndex = (byte)i; break; }
        }
        if ( -1 == hintIndex ) return false;
        hintNameIndex = hintNameIndices[hintIndex];
        // Precedence: an explicit args[2] overrides the table value, and a set lastSlot overrides
        // both.
        if (args.length > 2 && null != args[2]) { hintNameIndex = ((Integer)args[2]).intValue(); }
        if (-1 != lastSlot) { hintNameIndex = lastSlot; }
        Object[] formatArgs = null;
        // args[3], when present, is the full format argument array; without it the template is
        // formatted with the status label alone.
        if (args.length > 3) { formatArgs = (Object[])args[3]; }
        String template;
        if (args.length > 4 && null != args[4]) { template = (String)args[4]; }
        else { template = HollywoodStar.getText(hintTextIds[hintIndex]); }
        String message;
        if (null != formatArgs) { message = HollywoodStar.format(template,formatArgs); }
        else { message = HollywoodStar.format(template,new Object[]{getStatusLabel()}); }
        loadEntry(new int[]{-1,-1,  1,-1,0,0});
        setText(message);
        title = (-1 != hintNameIndex? names[hintNameIndex]: getStatusLabel());
        // Bit 17 marks the hint as showing, and restoreFlags later drops it by copying back
        // savedFlags.
        flags |= (1<<17);
        return true;
    }

    public final void selectIndex(int delta) {
        handleInput(delta);
    }

    public final void paintOverlay(Graphics g){
        paintTextScreen(g);
    }

    public final void restoreFlags(){
        clearLines();
        hintIndex = -1;
        // Any flag changes made while the hint was up are discarded along with bit 17.
        flags = savedFlags;
    }

    public final void resetStats() {
        // stats[4] starts at 200 and the rest at 0; history has 8 rows, one column per activity.
        stats = new int[5]; history = new byte[8][HollywoodStar.activities.length]; stats[4] = 200;
        for (int i = 0; i < history.length; ++i)
            for (int j = 0; j < history[i].length; ++j) history[i][j] = 0;
        // Weekly charging in advanceDay counts from this point.
        cooldownEnd = HollywoodStar.currentDay();
    }

    public final void readState(DataInputStream in) throws IOException {
        for (int i = 0; i < stats.length; i++) {
            // Needs stats already allocated, since its length drives the loop. The byte and int
            // choices here must match writeState exactly or every later field reads misaligned.
            switch (i) { case 0: stats[i] = 0; break; case 4: stats[i] = in.readInt(); break; default: stats[i] = in.readByte(); break; }
        }
        history = HollywoodStar.readByteMatrix(in);
        playerType = in.readByte(); cooldownEnd = in.readLong();
    }

    public final void writeState(DataOutputStream out) throws IOException {
        for (int i = 0; i < stats.length; i++) {
            switch (i) { case 0: break; case 4: out.writeInt(stats[i]); break; default: out.writeByte((byte)stats[i]); break; }
        }
        HollywoodStar.writeByteMatrix(out, history);
        out.writeByte(playerType); out.writeLong(cooldownEnd);
    }

    /**
     * Picks text 331 when playerType is 1 and text 332 for any other value, including the unset
     * -1.
     */
    public final String getStatusLabel() { return HollywoodStar.getText((1 == playerType ? 331 : 332)); }

    /**
     * Clamps the stat to 0..100. For example, 95 plus 10 gives 100 and 3 minus 8 gives 0.
     */
    public final void addStat(int stat, int delta) { stats[stat] = Math.max(0, Math.min(100, stats[stat] + delta)); }

    /**
     * Stops at 127, the largest value a byte holds.
     */
    public final void incrementHistory(int exercise) { if (history[0][exercise] < 127) history[0][exercise]++; }

    public final byte getCurrentHistory(int exercise) { return history[0][exercise]; }

    /**
     * Adds rows 0 to weeks-1, so weeks can be at most history.length, which is 8.
     */
    public final byte sumHistory(int exercise, int weeks) {
        byte sum = 0;
        for (int i = 0; i < weeks; ++i) sum += history[i][exercise];
        return sum;
    }

    public final void shiftHistory(int exercise) {
        // Copies from the bottom row upward so each value moves down one row before it is
        // overwritten; the oldest row is lost and row 0 is cleared.
        for (int i = history.length - 1; i > 0; --i) history[i][exercise] = history[i - 1][exercise];
        history[0][exercise] = 0;
    }

    // Shifts all histories and charges 100 per elapsed week.
    public final void advanceDay() {
        // History is shifted on every call, even when no whole week has passed and the method
        // returns at case 0.
        for (int i = 0; i < HollywoodStar.activities.length; ++i) shiftHistory(i);
        long now = HollywoodStar.currentTime;
        // Whole weeks since cooldownEnd in milliseconds. For example, 10 days gives 864000000 /
        // 604800000 = 1.
        int elapsedWeeks = (int)((now - cooldownEnd) / (86400000L * 7));
        int hintType;
        switch (elapsedWeeks) {
            case 0: return;
            case 1:
                hintType = 41;
                break;
            case 2:
                hintType = 42;
                // At exactly two weeks the start point moves to the current day boundary before
                // the funds check, so the next call counts from today even if the charge fails.
                cooldownEnd = HollywoodStar.currentTime / 86400000L * 86400000L;
                break;
            default:
                hintType = 0;
                break;
        }
        // The cost is 100 per week. For example, 3 weeks with stats[4] = 250 cannot pay 300, so
        // hint type 0 is pushed and nothing is charged.
        if (stats[4] < elapsedWeeks * 100) {
            pushCommand(1, new Object[]{new Integer(hintType),new Integer(0)});
            return;
        }
        // Truncates the current time to a multiple of 86400000 ms, the start of the current day,
        // then charges, saves and pushes hint 40.
        cooldownEnd = HollywoodStar.currentTime / 86400000L * 86400000L;
        HollywoodStar.adjustStat(4, -elapsedWeeks * 100, 0, Integer.MAX_VALUE);
        HollywoodStar.saveState();
        pushCommand(1, new Object[]{new Integer(40),new Integer(0)});
    }

    /**
     * Returns stats[2] + i clamped to 0..100 without storing it.
     */
    public final int clampStat(int i) { return Math.max(0, Math.min(stats[2] + i, 100)); }

    public final void readEntries(DataInputStream in)throws IOException{
        short count = in.readShort();
        cellTable = new int[count][];  groupTitleIds = new int[count]; groupTextIds = new int[count];
        entryThird = new int[count];
        for (int i=0; i < count; i++){
            cellTable[i] = new int[3];
            cellTable[i][0] = 40;
            cellTable[i][1] = i;
            cellTable[i][2] = in.readShort();
            groupTitleIds[i] = in.readInt();
            groupTextIds[i] = in.readInt();
            entryThird[i] = in.readInt();
        }
    }

    public final void resetEntry(){
        currentGroup = 0;
        activeSlot = 0;
        busy = true;
    }

    /**
     * Restores only currentGroup and busy; activeSlot is rebuilt later by applySlot.
     */
    public final void readSlot(DataInputStream in)throws IOException{
        currentGroup = in.readByte();
        busy = in.readBoolean()!=false;
    }

    public final void writeSlot(DataOutputStream out)throws IOException{
        out.writeByte(currentGroup);
        out.writeBoolean(busy != false);
    }

    public final void applySlot(){
        activeSlot = currentGroup;
        int[] row = cellTable[activeSlot];
        int mode = row[0];
        // Drops the mode in row[0] and passes the rest of the row as the mode's arguments. For row
        // {40, 3, v}, changeMode receives 40 and {3, v}.
        int[] table = new int[row.length-1];
        System.arraycopy(row,1,table,0,table.length);
        changeMode(mode,table);
        unsaved = true;
    }

    public final void requestPrompt(){
        pushPending(4, new Object[]{new Integer(2)});
    }

    public final void restartSlot(){
        // Order matters: the slot is reset and resources are set up before saving, so the saved
        // game holds the fresh slot, and applySlot runs only after that.
        resetEntry();
        initResources();
        saveGame();
        applySlot();
        pushCommand(1,new Object[]{new Integer(1),new Integer(0)});
    }

    public final void drawCaption(Graphics g, String text) {
        // Wraps the text to 128 pixels and centres it horizontally on x = 64.
        HollywoodStar.drawText(g,HollywoodStar.wrapText(text, 1, 128),1,64,1,Graphics.TOP | Graphics.HCENTER,16438955);
    }

    public final void initMenu(){
        HollywoodStar.loadGroup(9);
        HollywoodStar.startFade(false,0,0); phase = 2;
        phase = 2;
        // Index 0 is the number of entries in menu 9 and index 9 is taken from getCount(2).
        listLayout[0] = commandTable[9].length;
        listLayout[1] = 51;
        listLayout[2] = 85;
        listLayout[3] = 63;
        listLayout[4] = 109;
        listLayout[5] = 0;
        listLayout[6] = 0;
        listLayout[7] = 0;
        listLayout[8] = 0;
        listLayout[9] = HollywoodStar.getCount(2);
        listLayout[10] = 0;
        listLayout[11] = 0;
        listLayout[12] = 4;
        finishLayout(listLayout);
        // Menu item 1's bits 1 and 32 are set oppositely depending on busy. listLayout[13] is set
        // only when not busy.
        if (!busy) { menuItemFlags[9][1] = (menuItemFlags[9][1] & ~32) | 1; listLayout[13] = 1; }
        else { menuItemFlags[9][1] |= 32; menuItemFlags[9][1] &= ~1; }
        // Runs only on the first initMenu: sound is switched off and command 4 with argument 6 is
        // pushed.
        if (!soundAsked) { setSoundEnabled(false); pushCommand(4, new Object[]{new Integer(6)}); soundAsked = true; }
    }

    public final void releaseMenu(){
        HollywoodStar.unloadGroup(9);
        // Asks for a collection right after the menu's resource group is unloaded.
        System.gc();
    }

    public final void paintMenu(Graphics g){
        if (phase == 2) { phase = 1; }
        g.setColor(0x5991B5); g.fillRect(0,0,128,128);
        HollywoodStar.drawImage(g,2309,64,64);
        // A temporary layout, when present, replaces the menu list and is drawn without item
        // flags.
        if (hasTempData()) {
            paintListWith(tempLayout, (int[])null, g);
            return;
        }
        paintListWith(listLayout, menuItemFlags[9],g);
    }

    public final void updateMenu(int delta){
        if (phase == 1 && currentMode == 17 && !HollywoodStar.isSoundPlaying(1) && !exiting) { HollywoodStar.playSound(1); }
        if (hasTempData()) {
            updateSelection(tempLayout, (int[])null, delta);
        } else {
            updateSelection(listLayout, menuItemFlags[9],delta);
        }
        // Key code -8 acts like choosing command 16.
        if (HollywoodStar.isKeyPressed(-8)) { handleItemAction(16); }
    }

    public final void selectItem(int i){
        // Turns a list position into the command id stored at that position in menu 9.
        handleItemAction(commandTable[9][i]);
    }

    public final void handleItemAction(int i){
        switch(i){
            case 16: pushCommand(4,new Object[]{new Integer(4)}); break;
            case 23:
            case 24:
                // Commands 23 and 24 push mode 17 with first argument 32 or 33 respectively,
                // followed by the command id itself.
                pushCommand(17, new Object[]{new int[]{i == 23 ? 32 : 33, i, 7, 7, 3, -1}});
                return;
            case 25: applySlot(); return;
            case 26: setTempLayout(listLayout); return;
            // When not busy, command 4 with argument 7 is pushed; when busy, the pending prompt is
            // requested instead.
            case 27:  if (!busy) { pushCommand(4,new Object[]{new Integer(7)}); return; }
                      requestPrompt(); return;
            default:  break;
        }
    }

    public final void drawSelector(Graphics g, int x, int y, int w, int h, int sel, boolean act){
        if (act == false) return;
        // The text id comes from the temporary row when one is active, otherwise from menu 9, so
        // sel must index whichever list is showing.
        short actualIndex = hasTempData() ? getCurrentRow()[sel] : commandTable[9][sel];
        String itemText = HollywoodStar.getText(actualIndex);
        // Half the text width plus 5 pixels. For text 40 pixels wide this gives 25, so the end
        // images go at x-25 and x+23.
        int half = (HollywoodStar.textWidth(2,itemText)/2)+5;
        HollywoodStar.drawImage(g,2304,x-half,y); HollywoodStar.drawImage(g,2305,x+half-2,y);
        HollywoodStar.drawText(g,HollywoodStar.getText(actualIndex),2,x,y,Graphics.VCENTER | Graphics.HCENTER,0);
    }

     public final void hideGrid(){
         gridOn = false;
     }

    public final void drawBlink(Graphics g) {
           // With blinkFlag 1 the colour alternates each time startTime crosses a multiple of 30;
           // with blinkFlag 0 it is always black.
           int color = 0L == startTime * blinkFlag / 30L % 2L ? 0: 0xFFFF;
           g.setColor(color);
           g.fillRect(120 + blinkOffset, 108, 5, 7);
           HollywoodStar.drawImage(g,2562,122+blinkOffset,111);
            // The blink state set here takes effect on the next frame's draw, not this one.
            if (isWaiting()) startBlink();
            else stopBlink();
    }

    public final void startBlink() {
        blinkFlag = 1L;
        if (startTime - endTime >= 1500L) {
            endTime = startTime;
            HollywoodStar.playSound(0);
        }
    }

    public final void stopBlink() {
        if (0L != blinkFlag) {
           // Clearing endTime means the next startBlink beeps at once, as long as startTime is at
           // least 1500.
           blinkFlag = 0L; endTime = 0L; blinkOffset = 0;
        }
    }

    public final void drawHud2(Graphics g) {
        fillFramedRect(g,16777215,0x54314E,-1,-1,130,11);
        HollywoodStar.drawText(g,HollywoodStar.formatClock(HollywoodStar.day,HollywoodStar.month,-1,-1),3,2,5,Graphics.VCENTER | Graphics.LEFT,16777215);
        HollywoodStar.drawText(g,HollywoodStar.formatClock(-1,-1,HollywoodStar.hour,HollywoodStar.minute),3,44,5,Graphics.VCENTER | Graphics.LEFT,16777215);
        HollywoodStar.drawText(g,"$"+stats[4],3,128,5,Graphics.VCENTER | Graphics.RIGHT,16777215);
    }

    public final void drawGrid(Graphics g) {
        if (gridOn) {
            g.setColor(0x0);
            // Runs x up to width plus height so the diagonals from (x,0) to (x-height,height)
            // reach the bottom-right corner. On a 128x128 screen x runs to 254.
            for (int x = 0; x < screenWidth +screenHeight ; x+=2) {
                g.drawLine(x,0,x-screenHeight,screenHeight);
            }
        }
    }

    public final void paintAll2(Graphics g) {
            // The HUD and blink cursor are drawn after the grid so they sit on top of it.
            drawGrid(g);
            drawHud2(g);
            drawBlink(g);
     }

    public final void fillSplitRect(Graphics g, int x, int y, int w, int h, int split, int c1, int c2) {
      // A wide rectangle is split left and right at split pixels. For w=100 and split=30, c1 fills
      // 30 pixels and c2 fills 70.
      if (w > h) {
            g.setColor(c1); g.fillRect(x, y, split, h);
            g.setColor(c2); g.fillRect(x + split, y, w - split, h);
      }
      else {
               // Vertical split: c1 top, c2 bottom
               g.setColor(c1); g.fillRect(x, y, w, split);
               g.setColor(c2); g.fillRect(x, y + split, w, h - split);
     }
    }

    public final void enterLevel(){
        fieldWidth = screenWidth;
        fieldHeight = screenHeight;
        // Sets flag bits 0 and 8.
        flags|=0x101;
        HollywoodStar.releaseAll();
        HollywoodStar.loadGroup(4);
        // Loads the resource group held in the high byte of the active row's stored value.
        HollywoodStar.loadGroup(cellTable[activeSlot][2] >> 8);
        HollywoodStar.loadGroup(10);
        HollywoodStar.startFade(true,0,900);
        loadPlotData(activeSlot);
        updateTimer( 1000);
        deferred = false;
        setPaused(true);
        if(fading){
            fading = false;
            // A pending fade from earlier is turned into command 14 and cleared.
            pushCommand(14, null);
        }
        updateSchedule(1);
        selectedSlot = -1;
        // Slot 0 means no main slot, so no entry event is fired.
        if(0 != mainSlot ){
            onEvent(findEntry(mainSlot));
        }
        updateCurrent(0);
        hideGrid();
        updateClip(null);
    }

    public final void leaveLevel(){
        stopTimers();
        HollywoodStar.pause(90L);
        HollywoodStar.releaseAll();
    }

    public final void tick(int delta){
        // Retries an event that onEvent deferred because HollywoodStar was busy, once it reports
        // idle.
        if (deferred && HollywoodStar.isIdle()) { deferred = false; onEvent(findEntry(mainSlot)); findCurrentIndex(); }
        HollywoodStar.updateSprites(delta);
        consumeTime(delta);
        HollywoodStar.updateSounds(delta);
        updateSchedule(delta);
        // Unpauses at the end of each tick, after enterLevel paused on entry.
        setPaused(false);
    }

    // Resets the clip to the full screen, or grows it to also cover the given rectangle.
    public static final void updateClip(short[] a) {
        if(null == a){
            clipBounds[0] = 0; clipBounds[1] = 0;
            clipBounds[2] = (short) screenWidth;
            clipBounds[3] = (short) screenHeight;
            return;
        }
        // A zero horizontal pair counts as empty, so the rectangle's edges are copied instead of
        // merged. From {0,0,0,0}, {10,20,50,60} is copied, and then {5,30,40,80} widens it to
        // {5,20,50,80}.
        if (0 == clipBounds[0] && 0 == clipBounds[2]) { clipBounds[0] = a[0]; clipBounds[2] = a[2]; }
        else { clipBounds[0] = (short)Math.min(clipBounds[0], a[0]);  clipBounds[2] = (short)Math.max(clipBounds[2], a[2]); }
        if (0 == clipBounds[1] && 0 == clipBounds[3]) { clipBounds[1] = a[1]; clipBounds[3] = a[3]; }
        else { clipBounds[1] = (short)Math.min(clipBounds[1], a[1]);  clipBounds[3] = (short)Math.max(clipBounds[3], a[3]); }
    }

    public final void onEvent(TimedTask task){
        if(null == task) return;
        if(!task.enabled) return;
        // A non-idle state only sets deferred; tick later looks the event up again with
        // findEntry(mainSlot).
        if(!HollywoodStar.isIdle()){
            deferred = true;
            return;
        }
        // Starts something only when the task's icon index equals the current group.
        if(task.iconIndex == currentGroup){
            startFirstOfType(task.variant);
        }
    }

    public final boolean isSelectableType(int type) {
        return (3 == type || 4 == type);
    }

    // Starting after a random index, finds the free entry of type 3 or 4 with the smallest distance.
    public final int pickNearest() {
        int index = randomBelow(requirementGrid.length);
        int i = 0;
        int nearest = Integer.MAX_VALUE;
        int candidate = index;
        // Visits every index once, starting just after the random one and wrapping. With 4 entries
        // and a random start of 2, it checks 3, 0, 1, 2.
        while (i < requirementGrid.length) {
            candidate = (candidate+1)%requirementGrid.length;
            i++;
            // Skips entries that are active, not of type 3 or 4, or not strictly closer; on a tie
            // the first one found keeps its place.
            if (hasActiveEntry(candidate) || !isSelectableType(requirementGrid[candidate][3]) || distances[candidate][0] >= nearest) {
                continue;
            }
            nearest = distances[candidate][0];
            index = candidate;
        }
        // If no entry qualifies, the random start index is returned unchanged.
        return index;
    }

    public final void readItems(DataInputStream in)throws IOException {
        // Format: a short menu count, then per menu an int text id for its name, a short entry
        // count and per entry an int command id kept as a short plus an int flag word.
        int menuCount = in.readShort();
        commandTable = new short[menuCount][];
        menuItemFlags = new int[commandTable.length][];
        itemNames = new String[commandTable.length];
        for (int i = 0; i < commandTable.length; i++) {
            itemNames[i] = HollywoodStar.getText(in.readInt());
            commandTable[i] = new short[in.readShort()];
            menuItemFlags[i] = new int[commandTable[i].length];
            for (int j = 0; j < commandTable[i].length; j++) {
                commandTable[i][j] = (short)in.readInt();
                menuItemFlags[i][j] = in.readInt();
            }
        }
    }

    public final int[] createItem(int menu){
        int[] item = new  int[4];
        // Index 1 starts at 0, so setItemLevel begins its search from the first entry.
        item[2] = menu; item[3] = commandTable[menu].length;
        setItemLevel(item,0); return item;
    }

    public final short[] getItemData(int[] i) { return -1 == i[2] ? null : commandTable[i[2]]; }

    public final void setItemLevel(int[] item, int target) {
        int menu = item[2];
        // Layout of item: [0] flagged position, [1] raw index, [2] menu or -1, [3] entry count.
        int index;item[1] = index = findNextFree(item[1],item[3],target,-1 == menu ? null : menuItemFlags[menu],false);
        // Index 0 holds the entry's position among flagged entries, not its raw index.
        item[0] = countFlagged(item,index);
    }

    public final int countFlagged(int[] item, int index) {
        // With no menu attached, the raw index is used as the position unchanged.
        if (-1 == item[2]) { return index; }
        else {
            int position  = -1;
            // Returns the zero-based position of index among entries with bit 1 set, or -1 if none
            // are set up to index. For example, flags 1,0,1 and index=2 give 1.
            for (int k = 0; k <= index; ++k){
                if (0 != (1 & menuItemFlags[item[2]][k])) { ++position; }
            }
            return position;
        }
    }

    public final int handleNavigation(int delta, int[] item) {
        // Moving only updates the item; the method still returns -1 until a confirm key is
        // pressed.
        if (HollywoodStar.isActionPressed(Canvas.UP) || HollywoodStar.isActionPressed(Canvas.LEFT)) { setItemLevel(item,item[1]-1); }
        else if (HollywoodStar.isActionPressed(Canvas.DOWN) || HollywoodStar.isActionPressed(Canvas.RIGHT)) { setItemLevel(item,item[1]+1); }
        else if (HollywoodStar.isActionPressed(Canvas.FIRE) || (HollywoodStar.isKeyPressed(FullCanvas.KEY_SOFTKEY1) && -1 != choices[1])) { return item[0]; }
        return -1;
    }

    public final void beginSession(int titleId, int textId){
        // Only the outermost call sets up the session; nested calls just raise the depth.
        if ( sessionDepth++ == 0) {
            HollywoodStar.setInputEnabled(false);
            lastTick = 0;
            // While busy, text 137 is shown in place of the given text id.
            loadEntry(new int[]{busy ? 137 : textId,titleId,-1,-1,-1,-1});
            blinkToggle = false;
            blinkStartTick = (int)now();
            updateTimer( 0);
        }
    }

    public final void finishUpdate(boolean keepOpen){
        updateTimer( 1000);
        // Exits unless keepOpen is set, after the timer has been driven to 1000 so the session can
        // count as finished.
        if(!keepOpen) exitState();
    }

    public final void updateTimer(int value) {
        if (completions != 2){ setProgress(value); return;}
        // Values below the last one are ignored. For example, with lastTick 400 a call with 300
        // changes nothing.
        if (sessionDepth > 0 && value >= lastTick){
            lastTick = value;
            // Toggles the blink roughly every 500 ms of now().
            if (now() - blinkStartTick > 500L) { blinkStartTick = (int)now(); blinkToggle = !blinkToggle; }
            refreshTimer();
        }
    }

    public final void checkReset(){
        // Measured before handleInput(0) runs, so it reflects the position before this frame's
        // input.
        boolean isLast = entries.size() <= scrollIndex + colIndex;
        handleInput(0);
        // Closing needs all three: the timer finished at 1000 or more, the last entry reached, and
        // FIRE pressed.
        if (lastTick >= 1000 && isLast && HollywoodStar.isActionPressed(Canvas.FIRE)){
            HollywoodStar.resetKeys();
            lastTimeMs = 0L;
            startTime = 0L;
            frameCount = 0;
            exitState();
            playSound(currentMode);
        }
    }

    public final void exitState(){
        clearLines();
        // Each call lowers the depth by one, so exitState calls must pair with the beginSession
        // calls that raised it.
        -- sessionDepth;
        if(busy){
            busy = false;
        }
    }

}
