/*
 * Holds most game state as fields and drives it from a few entry points: update clears the input
 * flag, sends each frame's input to a handler chosen by currentState(), then runs the oldest
 * queued action once canRunAction allows it. Screens are chosen by screenMode, which sets soft
 * keys, builds list content and picks both the row drawer and the input handler. Message text is
 * paged through pageStart and pageEnd, and lists through listOffset. Offers and contracts share
 * one encoded id list. Timed events are queued at least an hour apart, and stream helpers save and
 * load parts of the state.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameCanvas extends Canvas implements CommandListener {
    public static long timeBase;
    /**
     * Index 0 is the left soft key and index 1 the right; the input handlers read these values to
     * decide whether a soft key may close or page.
     */
    public static int[] softKeyStates = new int[2];
    public long lastTick;
    public static long startTime = 0L;
    public static short[] options = new short[5];
    public static Random random = new Random();
    public static short[] savedTable;
    public int cursor;
    public int[] selectedIds;
    public static short[] defaultTable;
    public int counter;
    public int level;
    public int[] slots;
    public int[] activity;
    public int progress;
    public static MIDlet midlet;
    public static Display display;
    public boolean paused;
    public boolean soundEnabled;
    public boolean vibrationEnabled;
    public static int screenWidth;
    public static int screenHeight;
    public static int viewX;
    public static int viewY;
    public static final int[][] levelThresholds;
    public static final int levelCount;
    public static GameCanvas instance;
    public int state;
    public int stateTimer;
    public int nextState;
    public int stateArg;
    public int stateFlags;
    public static int frameCount;
    public int menuId;
    public int[] menuValues;
    public int[] menuItems;
    public int levelIndex;
    public Image backgroundImage;
    public static final int[] colors;
    public Stack screenStack;
    /**
     * FIFO queue of {actionId, Object[] args} pairs; update runs only the front entry, so an entry
     * that is not yet allowed holds back every later one.
     */
    public Stack pendingActions;
    public boolean inputHandled;
    public byte[] saveData;
    public byte[] tempData;
    public String[] texts;
    /**
     * A value of -1 means no message is open; closeMessage, turnPage and handleMessageInput all
     * return early on it.
     */
    public byte messageId;
    public int returnState;
    public Vector messageLines;
    public byte pageStart;
    public byte pageEnd;
    public int messageX;
    public int messageY;
    public static int[] stats;
    public static byte[][] byteTables;
    public byte eventType;
    public long eventTime;
    public int[][] eventTable;
    public int[] eventQueue;
    public int[] eventFlags;
    public int[] eventValues;
    public byte gameMode;
    public byte subMode;
    public boolean dimmed;
    public short[][] textIds;
    public String[] dialogTexts;
    public int sceneIndex;
    public boolean notified;
    public Vector listItems;
    public int listOffset;
    public int pageSize;
    public int moreHint;
    public int endHint;
    public static int dialogArg;
    public int[][] placeData;
    public String[] placeNames;
    public int[][] placeState;
    public Vector activeEvents;
    public Vector pendingEvents;
    public short[] offerData;
    public short[] offerIds;
    public StringBuffer numberBuffer;
    public int offerStart;
    public int offerCount;
    public short[] offerInfo;
    public int screenMode;
    public boolean popupOpen;
    public Vector selection;
    public int funds;
    /**
     * Entries with a nonzero upper byte are contracts, where (id >> 8) - 1 is the contracts index;
     * other entries are plain indices into offerData.
     */
    public int[] offerList;
    public int[] menuParams;
    public byte menuFlag;
    public static final byte[][] transitions = {{3, 3, 0, 1}, {2, 0, 0, 1}, {3, 3, 1, 1}, {3, 3, 0, 2}};
    public Vector timers;
    public long lastEventTime;
    public int lastEventSlot;
    public int hintCounter;
    public int pendingCount;
    public int alertCount;
    public int alertState;
    public int[][] grid;
    public int storedValue;
    public boolean questActive;
    public boolean questDone;
    public int questTarget;
    public int questGiver;
    public short[][] roleTemplates;
    public short[] roleCategories;
    public String[] roleNames;
    public short[] loadedShorts;
    public Vector offers;
    public Vector contracts;
    public boolean confirmed;
    public static byte[][] castTable;
    public static short[][][] rankTable;
    public int pickerMode;
    public int currentPlace;
    public int pickedIndex;
    public int[] pickedValues;
    public Vector history;
    public int[] pickerParams;
    public short[][] inventory;
    public short fame;
    public byte rank;
    public int budget;
    public int score;
    public int choiceIndex;
    public int choiceType;
    public Vector choiceText;
    public String[] choiceLabels;
    public int[] choiceStart;
    public int[] choiceLength;
    public int[] choiceEnd;
    public Object choiceResult;

    /**
     * Draws three pieces of text for a row: the name at the top left, then on the next line the
     * pay as "$ " with grouped digits on the left and the rating out of 10 on the right. offerInfo
     * is shared scratch space that getOfferInfo fills first.
     */
    public final void drawOfferItem(Graphics graphics, int x, int y, int width, int height, int index, boolean selected) {
        getOfferInfo(offerList[index], offerInfo);
        HollywoodStar.drawText(graphics, offerName(offerList[index]), 3, x, y, Graphics.TOP | Graphics.LEFT, 0);
        int offsetY = -1;
        // The stored pay is in thousands, so a value of 250 is shown as "$ 250 000".
        formatMoney(offerInfo[1] * 1000);
        HollywoodStar.drawText(graphics, new StringBuffer().append("$ ").append(numberBuffer.toString()).toString(), 3, x,
                y + GameObject.lineHeight() + offsetY, Graphics.TOP | Graphics.LEFT, 0);
        HollywoodStar.drawText(graphics, new StringBuffer().append("").append(offerInfo[2]).append("/").append(10).toString(), 3,
                x + width, y + GameObject.lineHeight() + offsetY, Graphics.TOP | Graphics.RIGHT, 0);
    }

    /**
     * Soft keys are restored before the state goes back to returnState, so the screen that resumes
     * gets its own keys again.
     */
    public final void closeMessage() {
        if (messageId == -1) {
            return;
        }
        restoreSoftKeys();
        messageId = -1;
        messageLines = null;
        state = returnState;
    }

    // Writes the amount into numberBuffer with digits grouped by three
    public final void formatMoney(int amount) {
        // The spaces go in from the right using the starting length. Each insert lands left of the
        // ones before it, so earlier positions stay valid. For 1234567 (length 7), a space goes at
        // 4 to give "1234 567", then at 1 to give "1 234 567".
        numberBuffer.setLength(0);
        numberBuffer.append(amount);
        int length = numberBuffer.length();
        for (int i = 3; i < length; i += 3) {
            numberBuffer.insert(length - i, ' ');
        }
    }

    /**
     * Picks a row drawer by screenMode; modes 0 and 1, and any mode not listed, draw nothing.
     */
    public final void drawListItem(Graphics graphics, int x, int y, int width, int height, int index, boolean selected) {
        switch (screenMode) {
            case -1:
                drawMainItem(graphics, x, y, width, height, index, selected);
                return;
            case 2:
                drawAgendaItem(graphics, x, y, width, height, index, selected);
                return;
            case 3:
                drawProfileItem(graphics, x, y, width, height, index, selected);
                return;
            case 4:
                drawStatsItem(graphics, x, y, width, height, index, selected);
                return;
            case 5:
                drawContactItem(graphics, x, y, width, height, index, selected);
                return;
            case 6:
                drawOfferItem(graphics, x, y, width, height, index, selected);
                return;
            default:
                return;
        }
    }

    /**
     * Wraps the target index first. With no flags, or when bit 0 of the target's flag is set, the
     * target is returned as is. Otherwise findEnabledIndex is asked to move one step further in
     * the same direction. When to equals from, the step counts as +1, so the search still moves
     * forward.
     */
    public final int resolveIndex(int from, int count, int to, int[] flags, boolean wrap) {
        int index = wrapIndex(to, count, wrap);
        if (flags == null) {
            return index;
        }
        if ((1 & flags[index]) != 0) {
            return index;
        }
        int step = sign(to - from);
        return findEnabledIndex(from, count, to - from + (step != 0 ? step : 1), flags, wrap);
    }

    public final void loadStoredValue(DataInputStream stream) throws IOException {
        storedValue = stream.readInt();
    }

    /**
     * Stream layout: a short array, then a short count followed by that many ints for offers, then
     * the same for contracts. setSize replaces the old contents of both vectors.
     */
    public final void loadOffers(DataInputStream stream) throws IOException {
        loadedShorts = HollywoodStar.readShorts(stream);
        offers.setSize(stream.readShort());
        for (int i = 0; i < offers.size(); i++) {
            offers.setElementAt(new Integer(stream.readInt()), i);
        }
        contracts.setSize(stream.readShort());
        for (int i = 0; i < contracts.size(); i++) {
            contracts.setElementAt(new Integer(stream.readInt()), i);
        }
    }

    /**
     * syncFunds runs first so the subtraction works on an up-to-date total.
     */
    public final void spend(int amount) {
        syncFunds();
        funds -= amount;
    }

    /**
     * The box is always 160 by 22 pixels, whatever width and height are passed. Mode 1 labels rows
     * with rank names and other modes with choice names. Arrows are drawn only on the selected row
     * in mode 2.
     */
    public final void drawPickerItem(Graphics graphics, int x, int y, int width, int height, int index, boolean selected) {
        graphics.setColor(9133737);
        graphics.fillRect(x + 1, y + 1, 160, 22);
        if (selected) {
            graphics.setColor(16777215);
            graphics.drawRect(x, y, 161, 23);
            if (2 == pickerMode) {
                drawPickerArrows(graphics, index);
            }
        }
        HollywoodStar.drawText(graphics, 1 == pickerMode ? rankName(index) : choiceName(index), 3, x + 80, y + 11, Graphics.VCENTER | Graphics.HCENTER, 0);
    }

    /**
     * Starts a career at a budget of 80000 with zero fame, score and rank. The do-while clears
     * exactly five inventory entries, for the slot that currentSlot() returns.
     */
    public final void resetCareer() {
        budget = 80000;
        fame = 0;
        score = 0;
        rank = 0;
        int i = 0;
        do {
            inventory[currentSlot()][i] = 0;
        } while (++i < 5);
    }

    public final void drawTextItem(Graphics graphics, int x, int y, int width, int height, int index, boolean selected) {
        // Row 5 is drawn two pixels lower than the others.
        int top = y + (5 == index ? 2 : 0);
        if (selected) {
            graphics.setColor(4042280);
            graphics.fillRect(x, top - 1, width, height);
        }
        HollywoodStar.drawText(graphics, HollywoodStar.text(textIds[12][index]), 3, x + 1, top, Graphics.TOP | Graphics.LEFT, 0);
    }

    /**
     * Only the first count entries of selectedIds are searched; anything beyond them is ignored.
     */
    public final boolean isSelected(int id, int count) {
        for (int i = 0; i < count; i++) {
            if (id == selectedIds[i]) {
                return true;
            }
        }
        return false;
    }

    public static void loadTable(DataInputStream stream) throws IOException {
        // The count is stored as a short, but each value is stored as an int and cut down to a
        // short.
        savedTable = new short[stream.readShort()];
        for (int i = 0; i < savedTable.length; i++) {
            savedTable[i] = (short) stream.readInt();
        }
    }

    public final void onProgressStarted() {
        // Activity types 5, 6 and 19 are the same set for which updateProgress drives the picker.
        switch (activity[0]) {
            case 5:
            case 6:
            case 19:
                startActivity();
                return;
            default:
                return;
        }
    }

    public final void onIdle(int delta) {}

    /**
     * isPlaceKnown is checked before selectPlace and the state update below, so the first-visit
     * branch reflects the state from before this visit. On a first visit the place is revealed,
     * its name is announced through action 28, and the action stored in placeData[place][11]
     * follows if it is nonzero. Returning visits get action 55 with a greeting.
     */
    public final void enterPlace() {
        HollywoodStar.tickTime = 0L;
        boolean known = isPlaceKnown(currentPlace);
        selectPlace(currentPlace);
        pickedIndex = 0;
        // One picked value per rank entry, cleared on each entry.
        pickedValues = new int[rankTable.length];
        if (known) {
            runAction(1, new Object[]{new Integer(55), new Integer(0), new Integer(currentPlace), new Object[]{placeGreeting()}});
        } else {
            revealPlace(0, currentPlace);
            runAction(1, new Object[]{new Integer(28), new Integer(0), new Integer(currentPlace), new Object[]{placeNames[currentPlace]}});
            if (placeData[currentPlace][11] != 0) {
                runAction(1, new Object[]{new Integer(placeData[currentPlace][11]), new Integer(0), new Integer(currentPlace), new Object[0]});
            }
        }
        // Bit 0 of field 4 marks that the place has been entered; any other bits stay as they
        // were.
        placeState[currentPlace][4] |= 1;
    }

    public final boolean hasAlert() {
        if (alertCount == 0) {
            return false;
        }
        return true;
    }

    public final void resetPlaces() {
        // Every place gets five zeroed state ints, and then place 0 alone starts with 100 in field
        // 2.
        placeState = new int[placeData.length][5];
        selectPlace(0);
        placeState[0][2] = 100;
    }

    public final void resetHintCounter() {
        hintCounter = 0;
    }

    public final void resetQuest() {
        questActive = false;
        questDone = false;
        questTarget = -1;
        questGiver = -1;
    }

    // Contracts come first (index + 1 in the upper byte), then offers, sorted by priority
    public final void buildOfferList() {
        // Example: with 2 contracts, offerStart 5 and 6 offer ids, the list starts as [256, 512,
        // 5, 0, 1]. It always holds the contracts plus three offers taken in turn from offerStart.
        int size = contracts.size();
        offerList = new int[3 + size];
        for (int i = 0; i < offerList.length; i++) {
            if (i < size) {
                offerList[i] = i + 1 << 8;
            } else {
                offerList[i] = (offerStart + i - size) % offerIds.length;
            }
        }
        // An exchange sort puts the highest offerPriority first; swapOffers has to swap offerList
        // entries for this to order them.
        for (int i = 0; i < offerList.length; i++) {
            for (int j = i + 1; j < offerList.length; j++) {
                if (offerPriority(offerList[i]) < offerPriority(offerList[j])) {
                    swapOffers(i, j);
                }
            }
        }
        setupMenu(offerList.length, 41, 1);
    }

    /**
     * Slot 0 holds the row count, slot 9 the row height, slots 10 and 11 two colours and slot 12
     * the style. The other slots are fixed layout numbers that are the same for every menu built
     * here.
     */
    public final void setupMenu(int itemCount, int itemHeight, int style) {
        menuParams[0] = itemCount;
        menuParams[1] = 2;
        menuParams[2] = 25;
        menuParams[3] = 163;
        menuParams[4] = 159;
        menuParams[5] = 167;
        menuParams[6] = 25;
        menuParams[7] = 8;
        menuParams[8] = 159;
        menuParams[9] = itemHeight;
        menuParams[10] = 7109779;
        menuParams[11] = 13031401;
        menuParams[12] = style;
        openMenu(menuParams);
    }

    /**
     * Fills info as {field 2 of the role template, pay, rating}. Plain offers copy their three
     * shorts straight from offerData, which holds three per offer, so offer 4 is read from indices
     * 12 to 14.
     */
    public final void getOfferInfo(int id, short[] info) {
        if (id >> 8 != 0) {
            int contract = (Integer) contracts.elementAt((id >> 8) - 1);
            info[0] = roleTemplateOf(contract)[2];
            info[2] = (short) offerRating(contract);
            info[1] = (short) offerPay(contract);
            return;
        }
        System.arraycopy(offerData, 3 * id, info, 0, 3);
    }

    /**
     * Date on the left, time centred and the amount in stats[4] on the right, all in white on a
     * 178 by 26 frame.
     */
    public final void drawStatusBar(Graphics graphics) {
        drawFrame(graphics, 16777215, 5517646, -1, -1, 178, 26);
        HollywoodStar.drawText(graphics, HollywoodStar.formatDateTime(HollywoodStar.day, HollywoodStar.month, -1, -1), 3, 1, 2, Graphics.TOP | Graphics.LEFT, 16777215);
        HollywoodStar.drawText(graphics, HollywoodStar.formatDateTime(-1, -1, HollywoodStar.hour, HollywoodStar.minute), 3, 88, 2, Graphics.TOP | Graphics.HCENTER, 16777215);
        HollywoodStar.drawText(graphics, new StringBuffer().append("$").append(stats[4]).toString(), 3, 175, 2, Graphics.TOP | Graphics.RIGHT, 16777215);
    }

    public final void drawDimOverlay(Graphics graphics) {
        if (dimmed) {
            graphics.setColor(0);
            // The lines slope down to the left. Starting positions run past screenWidth up to
            // width plus height so that the bottom-right corner is covered as well. Drawing every
            // second column leaves a half-covered hatch.
            for (int i = 0; i < screenWidth + screenHeight; i += 2) {
                graphics.drawLine(i, 0, i - screenHeight, screenHeight);
            }
            return;
        }
    }

    /**
     * A page holds 181 / lineHeight lines; with a line height of 15 that is 12 lines. Paging
     * forward past the last page is allowed only when closeAtEnd is set: both bounds then equal
     * the line count, the page is empty, and the message is popped. Returns true only when the
     * move produced an empty page.
     */
    public final boolean turnPage(boolean forward, boolean closeAtEnd) {
        if (messageId == -1) {
            return false;
        }
        boolean pageEmpty = false;
        if (messageLines != null) {
            if (forward && (pageEnd != messageLines.size() || closeAtEnd)) {
                pageStart = pageEnd;
                pageEnd = (byte) Math.min(messageLines.size(), pageStart + 181 / GameObject.lineHeight());
                pageEmpty = pageStart == pageEnd;
            } else if (!forward && pageStart != 0) {
                pageEnd = pageStart;
                pageStart = (byte) Math.max(0, pageEnd - 181 / GameObject.lineHeight());
                pageEmpty = pageStart == pageEnd;
            }
            // The soft key argument becomes 0 on the last page and 3 while more text follows.
            setPendingArg(1, pageEnd == messageLines.size() ? 0 : 3);
        }
        if (closeAtEnd && pageStart == pageEnd) {
            popAndRun();
        }
        return pageEmpty;
    }

    public final void drawBar(Graphics graphics, int x, int y, int width, int height, int fill, int fillColor, int backColor) {
        // A bar wider than it is tall fills from the left; otherwise it fills from the top. fill
        // is in pixels and is not clamped to the size.
        if (width > height) {
            graphics.setColor(fillColor);
            graphics.fillRect(x, y, fill, height);
            graphics.setColor(backColor);
            graphics.fillRect(x + fill, y, width - fill, height);
            return;
        }
        graphics.setColor(fillColor);
        graphics.fillRect(x, y, width, fill);
        graphics.setColor(backColor);
        graphics.fillRect(x, y + fill, width, height - fill);
    }

    public static int nextRandom() {
        return random.nextInt();
    }

    // Uniform value in [0, bound), retrying values that would bias the modulo
    public static int randomInt(int bound) {
        // Rejection sampling: bits - result + bound - 1 goes negative only when it overflows,
        // which happens when bits lies in the final partial block of the int range. A bound of
        // zero or less returns 0 without drawing.
        int result = 0;
        if (bound > 0) {
            int bits;
            do {
                bits = nextRandom() & 0x7fffffff;
                result = bits % bound;
            } while (bits - result + bound - 1 < 0);
        }
        return result;
    }

    public final void setMenu(int menuId, int[] menuItems) {
        this.menuId = menuId;
        this.menuItems = menuItems;
    }

    public final void showNotification() {
        if (!canNotify()) {
            return;
        }
        // The flag is set before the action runs, so canNotify can see it on later calls.
        notified = true;
        runAction(4, new Object[]{new Integer(8), new Integer(0), new Integer(6), new Integer(0)});
    }

    /**
     * Only events that are no longer active and whose time in field 1 is more than maxAge seconds
     * old are removed. The index does not move after a removal because the next element shifts
     * into place.
     */
    public final void pruneEvents(int maxAge) {
        int now = HollywoodStar.toSeconds(HollywoodStar.gameTime);
        int i = 0;
        while (i < activeEvents.size()) {
            int[] event = (int[]) activeEvents.elementAt(i);
            if (!isEventActive(event) && now - event[1] > maxAge) {
                activeEvents.removeElementAt(i);
                continue;
            }
            i++;
        }
    }

    /**
     * Arguments: dialog id, an optional value stored in the static dialogArg (0 when absent), and
     * optionally two soft key ids at 2 and 3, which must come together. The text is wrapped to 176
     * pixels. The result is {layout, lines}.
     */
    public final Object prepareDialog(Object[] args) {
        int dialog = (Integer) args[0];
        if (args.length > 1) {
            dialogArg = (Integer) args[1];
        } else {
            dialogArg = 0;
        }
        int[] layout = dialogLayout(dialog);
        Vector lines = HollywoodStar.wrapText(dialogTexts[dialog], 2, 176);
        if (args.length > 2) {
            setSoftKeys((Integer) args[2], (Integer) args[3]);
        } else {
            setSoftKeys(-1, -1);
        }
        if (10 == dialog) {
            startTutorial();
        }
        return new Object[]{layout, lines};
    }

    // Queues an event at least an hour after the last queued or active one
    public final void scheduleEvent(int type, int subject, int amount, int extra) {
        // Example: at second 7200, with the last pending event at 9000, the new event starts at
        // 12600. When nothing is pending, the first active event is used instead. Field 0 of the
        // event stays 0.
        int start = HollywoodStar.toSeconds(HollywoodStar.gameTime);
        int[] last = null;
        if (!this.pendingEvents.isEmpty()) {
            last = (int[]) this.pendingEvents.lastElement();
        } else if (!activeEvents.isEmpty()) {
            last = (int[]) activeEvents.firstElement();
        }
        if (last != null) {
            start = Math.max(start, last[1] + 3600);
        }
        int[] event = new int[6];
        event[1] = start;
        event[2] = type;
        event[3] = subject;
        event[4] = amount;
        event[5] = extra;
        this.pendingEvents.addElement(event);
    }

    public final int createOffer(int typeMask, int primary, int secondary, int tertiary) {
        short best = 0;
        Vector candidates = new Vector();
        // On about half the calls any eligible template may be picked; on the rest only those
        // sharing the highest priority in field 13 are kept. In that second mode a negative
        // priority never reaches best, which starts at 0, so those templates are skipped.
        int anyPriority = randomInt(2) != 0 ? 0 : 1;
        for (int i = 0; i < roleTemplates.length; i++) {
            short[] template = roleTemplates[i];
            // A template qualifies if field 1 is not 3, field 5 shares a bit with typeMask, the
            // three inputs meet the minimums in fields 7, 9 and 8, and the role is available.
            if (3 != template[1] && (template[5] & typeMask) != 0 && primary >= template[7] && secondary >= template[9]
                    && tertiary >= template[8] && isRoleAvailable(template[0])) {
                short priority = template[13];
                if (anyPriority != 0) {
                    candidates.addElement(new Integer(i));
                } else if (priority >= best) {
                    if (priority > best) {
                        best = priority;
                        candidates.removeAllElements();
                    }
                    candidates.addElement(new Integer(i));
                }
            }
        }
        if (candidates.isEmpty()) {
            return -1;
        }
        int roleIndex = (Integer) candidates.elementAt(randomInt(candidates.size()));
        Vector names = new Vector();
        for (int i = 0; i < roleNames.length; i++) {
            // The name must belong to the role's category, which is field 2 of its template. With
            // no free name, -1 is returned and nothing is registered.
            if (roleCategories[i] == roleTemplates[roleIndex][2] && isNameAvailable(i)) {
                names.addElement(new Integer(i));
            }
        }
        if (names.isEmpty()) {
            return -1;
        }
        int offerId = registerOffer(roleIndex, (Integer) names.elementAt(randomInt(names.size())));
        offers.addElement(new Integer(offerId));
        return offerId;
    }

    /**
     * Arguments: type, text, labels, start array, length array and a result object. Type 0 clears
     * the text and type 1 wraps it to 140 pixels; any other type keeps the previous choiceText.
     * choiceEnd[i] is the start plus the length, so 4 and 3 give 7.
     */
    public final void setupChoice(Object[] args) {
        choiceIndex = 0;
        choiceType = (Integer) args[0];
        switch (choiceType) {
            case 0:
                choiceText = new Vector();
                break;
            case 1:
                choiceText = HollywoodStar.wrapText((String) args[1], 3, 140);
                break;
            default:
                break;
        }
        choiceLabels = (String[]) args[2];
        choiceStart = (int[]) args[3];
        choiceLength = (int[]) args[4];
        choiceResult = args[5];
        choiceEnd = new int[choiceLabels.length];
        for (int i = 0; i < choiceEnd.length; i++) {
            choiceEnd[i] = choiceStart[i] + choiceLength[i];
        }
    }

    /**
     * A new selection vector is made on every call, so earlier selections are dropped. Modes 1, 5
     * and 6 switch the soft keys to (6, -1), and handleScreenInput restores them when leaving
     * those modes. Mode 1 has no setup step, and mode 0 only shows the notification.
     */
    public final void setScreenMode(int screenMode) {
        if (popupOpen) {
            closePopup();
        }
        this.screenMode = screenMode;
        selection = new Vector();
        switch (this.screenMode) {
            case 1:
            case 5:
            case 6:
                setSoftKeys(6, -1);
                break;
            default:
                break;
        }
        switch (this.screenMode) {
            case -1:
                initMainScreen();
                return;
            case 0:
                showNotification();
                return;
            case 2:
                initAgendaScreen();
                return;
            case 3:
                initProfileScreen();
                return;
            case 4:
                initStatsScreen();
                return;
            case 5:
                initContactsScreen();
                return;
            case 6:
                buildOfferList();
                return;
            default:
                return;
        }
    }

    public final long defaultDuration() {
        return HollywoodStar.toDuration(0, 0, 10, 0);
    }

    public final void adjustStat(int stat, int delta) {
        // Clamps to 0 to 100; 95 plus 10 gives 100 and 3 minus 10 gives 0.
        stats[stat] = Math.max(0, Math.min(100, stats[stat] + delta));
    }

    /**
     * Moves at most one level per call, even when value passes several thresholds. onLevelUp runs
     * only when the new index is still below levelCount, and true is returned once the index
     * reaches levelCount.
     */
    public final boolean checkLevel(long value) {
        int previous = this.levelIndex;
        if (value >= levelThresholds[this.levelIndex][0]) {
            this.levelIndex++;
        }
        if (previous != this.levelIndex && this.levelIndex < levelCount) {
            onLevelUp();
        }
        if (this.levelIndex < levelCount) {
            return false;
        }
        return true;
    }

    public final int indexOfSelection(int value) {
        for (int i = 0; i < selection.size(); i++) {
            if (value == ((Integer) selection.elementAt(i)).intValue()) {
                return i;
            }
        }
        return -1;
    }

    public final int lowByte(int value) {
        return value & 0xff;
    }

    /**
     * Progress is kept between 0 and 1000. At 1000 advanceProgress is skipped, but
     * onProgressFinished still runs on every call while progress stays there. It also runs once
     * when progress falls from a positive value to 0. A move up from 0 calls onProgressStarted.
     */
    public final void updateProgress(int delta) {
        int previous = this.progress;
        if (1000 != this.progress) {
            advanceProgress(delta);
            this.progress = Math.max(0, Math.min(1000, this.progress));
            if (this.progress > 0 && previous == 0) {
                onProgressStarted();
            }
        }
        switch (activity[0]) {
            case 5:
            case 6:
            case 19:
                updatePicker(delta);
                break;
            default:
                break;
        }
        if (this.progress == 1000 || this.progress == 0 && previous > 0) {
            onProgressFinished();
        }
    }

    public final void update(int delta) {
        // Cleared every frame so each handler starts with no input consumed.
        inputHandled = false;
        switch (currentState()) {
            case 1:
                handleMessageInput(delta);
                break;
            case 2:
                handleScreenInput(delta);
                break;
            case 3:
                updateIntro();
                break;
            case 4:
                handleDialogInput(delta, currentActionArg());
                break;
            case 6:
                handleShopInput(delta);
                break;
            case 7:
                updateLoading();
                break;
            case 10:
                handleWorkInput(delta);
                break;
            case 12:
                handleResultInput(delta);
                break;
            case 14:
                handleEndingInput(delta);
                break;
            case 15:
                handleCastingInput(delta);
                break;
            case 16:
                handleNewsInput(delta);
                break;
            case 17:
                handleListInput(delta);
                break;
            case 19:
                updateSaving();
                break;
            default:
                break;
        }
        if (pendingActions.empty()) {
            return;
        }
        // Runs the oldest deferred action once it is allowed
        Object[] action = (Object[]) pendingActions.elementAt(0);
        int actionId = (Integer) action[0];
        if (canRunAction(actionId)) {
            runAction(actionId, (Object[]) action[1]);
            pendingActions.removeElementAt(0);
        }
    }

    public final void handleMessageInput(int delta) {
        if (messageId == -1) {
            return;
        }
        // The left soft key or key 0 closes the message only while the left soft key state is 1.
        if (softKeyStates[0] == 1 && (HollywoodStar.isKeyPressed(-21) || HollywoodStar.isKeyPressed(0))) {
            HollywoodStar.clearKeys();
            popAndRun();
        }
        // Next page on the right soft key (when its state is 0 or 3) or on FIRE or DOWN; DOWN turns
        // without closing at the end. Otherwise UP pages back.
        if ((softKeyStates[1] != 0 && softKeyStates[1] != 3 || !HollywoodStar.isKeyPressed(-22)) && !HollywoodStar.isActionPressed(Canvas.FIRE) && !HollywoodStar.isActionPressed(Canvas.DOWN)) {
            if (HollywoodStar.isActionPressed(Canvas.UP) && turnPage(false, false)) {
                HollywoodStar.clearKeys();
            }
        } else if (turnPage(true, !HollywoodStar.isActionPressed(Canvas.DOWN))) {
            HollywoodStar.clearKeys();
            return;
        }
    }

    /**
     * Key 0 or the left soft key closes the list unless the left soft key state is -1.
     */
    public final void handleListInput(int delta) {
        if ((HollywoodStar.isKeyPressed(-21) || HollywoodStar.isKeyPressed(0)) && -1 != softKeyStates[0]) {
            popAndRun();
        }
        if (HollywoodStar.isActionPressed(Canvas.UP)) {
            // Goes back to the start of the previous page: with pageSize 5 and an offset of 12 the
            // new offset is 5. It is clamped at 0.
            listOffset = Math.max(0, pageSize * (listOffset / pageSize - 1));
            if (listOffset + pageSize < listItems.size()) {
                setPendingArg(1, moreHint);
                return;
            }
        } else if (HollywoodStar.isActionPressed(Canvas.DOWN) || HollywoodStar.isActionPressed(Canvas.FIRE) || HollywoodStar.isKeyPressed(-22)) {
            // The offset moves forward only when items remain beyond the current page. Once on the
            // last page, a further press closes the list if the right soft key state is 0.
            int next = listOffset + pageSize < listItems.size() ? listOffset + pageSize : listOffset;
            if (next + pageSize >= listItems.size()) {
                setPendingArg(1, endHint);
            }
            if (next != listOffset) {
                listOffset = next;
                return;
            }
            if (softKeyStates[1] == 0) {
                popAndRun();
            }
        }
    }

    public final void handleOfferListInput(int delta) {}

    public final void handleScreenInput(int delta) {
        // While a popup is open, FIRE or either back key only closes it, and menu input is skipped
        // for that frame.
        if (popupOpen) {
            if (HollywoodStar.isActionPressed(Canvas.FIRE) || HollywoodStar.isKeyPressed(0) || HollywoodStar.isKeyPressed(-21)) {
                closePopup();
            }
        } else if ((HollywoodStar.isKeyPressed(0) || HollywoodStar.isKeyPressed(-21)) && -1 != screenMode) {
            // Soft keys changed by setScreenMode for modes 1, 5 and 6 are restored before going
            // back to the main mode.
            switch (screenMode) {
                case 1:
                case 5:
                case 6:
                    restoreSoftKeys();
                    break;
                default:
                    break;
            }
            HollywoodStar.clearKeys();
            setScreenMode(-1);
        }
        if (!popupOpen) {
            handleMenuInput(menuParams, delta);
        }
        switch (screenMode) {
            case -1:
                // In mode -1 the back branch above is skipped, so the left soft key here pops the
                // whole screen.
                if (HollywoodStar.isKeyPressed(-21)) {
                    HollywoodStar.clearKeys();
                    popAndRun();
                    return;
                }
                break;
            case 1:
                handleJobInput(delta);
                return;
            case 2:
                handleAgendaInput(delta);
                return;
            case 3:
                handleProfileInput(delta);
                return;
            case 4:
                handleStatsInput(delta);
                return;
            case 6:
                handleOfferListInput(delta);
                return;
            default:
                break;
        }
    }

    public final void updateTimers(int delta) {
        int i = 0;
        // The index does not move after a due timer, so onTimerExpired has to remove that timer
        // from timers or this loop never ends.
        while (i < timers.size()) {
            GameObject timer = (GameObject) timers.elementAt(i);
            if (timer.isDue(HollywoodStar.gameTime)) {
                onTimerExpired(timer.id);
                continue;
            }
            i++;
        }
        int now = HollywoodStar.toSeconds(HollywoodStar.gameTime);
        updateEvents(now);
        updateSchedule(now);
        // No random events happen until gameTime reaches 86400000, and none within 3600 gameTime
        // units of the last one.
        if (HollywoodStar.gameTime < 86400000L) {
            return;
        }
        if (HollywoodStar.gameTime - lastEventTime < 3600L) {
            return;
        }
        // Random events are allowed only from hour 11 up to but not including hour 23.
        if ((HollywoodStar.hour >= 11 && HollywoodStar.hour < 23 ? 0 : 1) != 0) {
            return;
        }
        // At most one random event per hour slot during the day
        int slot = now / 3600 % 5;
        if (lastEventSlot == slot) {
            return;
        }
        switch (slot) {
            case 1:
                spawnOfferEvent(now);
                break;
            case 2:
                spawnNewsEvent(now);
                break;
            case 3:
                spawnVisitEvent(now);
                break;
            default:
                break;
        }
        lastEventTime = HollywoodStar.gameTime;
        lastEventSlot = slot;
    }

    public final void saveHintCounter(DataOutputStream stream) throws IOException {
        stream.writeInt(hintCounter);
    }

    public final void saveQuest(DataOutputStream stream) throws IOException {
        stream.writeBoolean(questActive);
        stream.writeBoolean(questDone);
        stream.writeInt(questTarget);
        stream.writeInt(questGiver);
    }

    /**
     * Mode 0 takes no menu input. Mode 1 copies the menu cursor in pickerParams[13] into
     * pickedIndex. Mode 2 writes the cursor value into pickedValues for the current index unless
     * isLocked refuses it.
     */
    public final void updatePicker(int delta) {
        if (pickerMode != 0) {
            handleMenuInput(pickerParams, delta);
        }
        switch (pickerMode) {
            case 0:
                return;
            case 1:
                pickedIndex = pickerParams[13];
                return;
            case 2:
                if (!isLocked(pickedIndex)) {
                    pickedValues[pickedIndex] = pickerParams[13];
                    return;
                }
                break;
            default:
                break;
        }
    }
}
