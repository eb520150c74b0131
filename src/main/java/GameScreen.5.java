/*
 * Runs the phone, ranking and four-item main menu screens of the game canvas, and stores the
 * message list that the phone shows. Each phone submenu is picked by phoneMenu: openPhoneMenu
 * rebuilds entryIndices and refills the shared listState array. The generic list routines then use
 * that array to move the selection, scroll and paint, and they call back into paintListItem and
 * selectListItem. Those two dispatch on the screen state and then on phoneMenu. An opened message
 * switches painting and input to a second list, messageListState, whose rows are wrapped text
 * lines. saveGame and loadGame write and read the messages and then the other subsystems, in one
 * fixed order.
 */
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends FullCanvas implements Runnable {
    public int mode;
    public int subMode = 0;
    public int tick = 0;
    public static long startTime;
    public static int keyState;
    public static String[] softKeyLabels = new String[2];
    public int[] softKeys = new int[2];
    public long lastTickTime = 0L;
    public static short[] statValues = new short[5];
    // Sine from 0 to 90 degrees in 32 steps, 16.16 fixed point
    private static final int[] SINE_TABLE = {0, 3215, 6423, 9616, 12785, 15923, 19024, 22078, 25079, 28020, 30893, 33692, 36409,
            39039, 41575, 44011, 46340, 48558, 50660, 52639, 54491, 56212, 57797, 59243, 60547, 61705, 62714, 63571,
            64276, 64826, 65220, 65457, 65536};
    public int[][][] animations;
    public short[][] frameData;
    public int currentEvent = -1;
    public int eventStep = 0;
    public int eventTimer = 0;
    public int[] eventParams;
    public final byte[] directionFlags = {0, 0, 0, 1, 1, 1, 1, 0};
    public int selection;
    public int selectedItem = -1;
    public int itemCount;
    public boolean needsRepaint;
    public static int screenWidth;
    public static int screenHeight;
    public static int originX;
    public static int originY;
    public int speed = 2;
    public int progress;
    public int scrollX = 0;
    public int scrollY = 0;
    public int targetX = 0;
    public int targetY = 0;
    public int frame;
    public static int tileSize = 16;
    private int animationStep;
    public static int[] playerStats;
    public int[] pendingOffers;
    public int[] offerTimes;
    public int[] offerFlags;
    public byte defaultMenuItem = 0;
    public boolean paused = false;
    public long pauseTime = 0L;
    public int loadStep = 0;
    public long lastSaveTime = 0L;
    public boolean saving = false;
    public short[][] menuStrings;
    public static int difficulty = 1;
    public static int level;
    public int popupX;
    public int popupY;
    public int selectedRole = -1;
    public int selectedFilm = -1;
    public int selectedScene = -1;
    public int selectedOffer = -1;
    public int[][] rivalStats;
    public String[] rivalNames;
    public int rankingCount;
    public boolean soundEnabled = true;
    /**
     * Phone submenu shown: -1 is the main list, 1 status, 2 contacts, 3 calls, 4 messages, 5
     * ranking, as the builder called for each value in openPhoneMenu.
     */
    public int phoneMenu = -1;
    public boolean messageOpen;
    public int[] messageListState;
    public Vector messageLines;
    /**
     * Row-to-message map: row i of the message list shows messages.elementAt(entryIndices[i]).
     * openPhoneMenu replaces it with an empty Vector each time a submenu opens.
     */
    public Vector entryIndices;
    /**
     * Set to 1000 by answerPhone and lowered by the elapsed amount in tickPhone. shouldRing stays
     * false while it is above zero, and it may go negative.
     */
    public int phoneCooldown;
    public int pendingContact = -1;
    public int[] rankingOrder;
    /**
     * The one 18-int list state shared by the main list and every phone submenu, in the layout
     * described above resetList.
     */
    public int[] listState = new int[18];
    /**
     * Current main-menu button, 0 to 3. It indexes the rows of MENU_NAVIGATION and matches the
     * button numbers drawn by paintMenu.
     */
    public byte menuSelection = 0;
    // Next menu item for UP, RIGHT, DOWN and LEFT, per current item
    public static final byte[][] MENU_NAVIGATION = {{3, 3, 0, 1}, {2, 0, 0, 1}, {3, 3, 1, 1}, {3, 3, 0, 2}};
    public Vector messages;
    public long messageClock;
    public int sentCount;
    public int messageSerial;
    public int callerIndex = -1;
    public int jobCount;
    public int offerId;
    public int jobId;
    public int jobState;
    public boolean calling;
    public static int stateIdle = 0;
    public static int stateActive = 1;
    public static int stateFinished = 2;
    public int weekDay;
    public int week;
    public static byte[][][] mapData;
    public int money;
    public int fame;
    public int energy;
    public short skillPoints = 0;
    public int bonus = 0;
    public boolean[] unlocked;
    public int mood;
    public int health;
    public int shootCount = 0;
    public int filmCount = 0;
    public short[][][][] sceneData = null;
    public int sceneIndex;

    /**
     * With a message open, a panel is drawn first and then the wrapped text lines are painted over
     * it. Otherwise the message rows are painted from the shared listState.
     */
    public final void paintMessages(Graphics graphics) {
        if (!messageOpen) {
            paintList(listState, graphics);
            return;
        }
        drawPanel(graphics, 15594232, 4754774, 0, 10, 127, 109);
        paintList(messageListState, graphics);
    }

    public final boolean hasPendingMessage() {
        if (findPendingMessage() != null) {
            return true;
        }
        return false;
    }

    /**
     * Finds the row that shows the earliest pending message by comparing object identity against
     * each entry of entryIndices. Returns -1 when nothing is pending or when that message has no
     * row, because only messages that were active when the list was built get rows.
     */
    public final int getPendingMessageEntry() {
        Message message;
        if ((message = findPendingMessage()) == null) {
            return -1;
        }
        for (int i = 0; i < entryIndices.size(); i++) {
            if (message == messages.elementAt((Integer) entryIndices.elementAt(i))) {
                return i;
            }
        }
        return -1;
    }

    // Earliest message that is still pending
    public final Message findPendingMessage() {
        Message earliest = null;
        for (int i = 0; i < messages.size(); i++) {
            Message message;
            // The comparison is strict, so when two pending messages share a time, the one earlier
            // in the vector is kept.
            if ((message = (Message) messages.elementAt(i)).isPending() && (earliest == null || earliest.time > message.time)) {
                earliest = message;
            }
        }
        return earliest;
    }

    /**
     * Returns the smallest time among active messages that is strictly after the current game
     * time, or Long.MAX_VALUE when there is none. For example, with game time 100 and active times
     * 90, 150 and 120, it returns 120.
     */
    public final long getNextMessageTime() {
        long next = Long.MAX_VALUE;
        for (int i = 0; i < messages.size(); i++) {
            Message message;
            if ((message = (Message) messages.elementAt(i)).active && message.time > HollywoodStar.gameTime && message.time < next) {
                next = message.time;
            }
        }
        return next;
    }

    /**
     * In list mode each row shows four message fields, one per corner: field 3 top left, 4 bottom
     * left, 9 top right and 1 bottom right. A separator line is drawn along the row's bottom
     * pixel. When a message is open, each row is a single wrapped text line.
     */
    public final void paintMessageItem(Graphics graphics, int x, int y, int width, int height, int index, boolean selected) {
        if (!messageOpen) {
            if (selected) {
                graphics.setColor(7109779);
                graphics.fillRect(x, y, width, height);
            }
            graphics.setColor(13031401);
            graphics.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
            Message message = (Message) messages.elementAt((Integer) entryIndices.elementAt(index));
            HollywoodStar.drawText(graphics, message.getField(3).toString(), 3, x, y, Graphics.TOP | Graphics.LEFT, 16438955);
            HollywoodStar.drawText(graphics, message.getField(4).toString(), 3, x, y + height, Graphics.BOTTOM | Graphics.LEFT, 16438955);
            HollywoodStar.drawText(graphics, message.getField(9).toString(), 3, x + width - 1, y, Graphics.TOP | Graphics.RIGHT, 16438955);
            HollywoodStar.drawText(graphics, message.getField(1).toString(), 3, x + width - 1, y + height, Graphics.BOTTOM | Graphics.RIGHT, 16438955);
            return;
        }
        HollywoodStar.drawText(graphics, messageLines.elementAt(index).toString(), 3, x, y, Graphics.TOP | Graphics.LEFT, 4142400);
    }

    /**
     * When getText returns null, nothing opens and the list stays as it was. Otherwise the text is
     * wrapped to 118 pixels in font 3, and the reader list is set up as a paged list (flag 1) with
     * one text line per row. For example, with a 12-pixel font, resetList gives 96 / 12 = 8
     * visible lines.
     */
    public final void openMessage(int index) {
        Message message;
        String text = (message = (Message) messages.elementAt((Integer) entryIndices.elementAt(index))).getText();
        if (null == text) {
            return;
        }
        if (message.markOnOpen) {
            message.read = true;
        }
        messageOpen = true;
        messageLines = HollywoodStar.wrapText(text, 3, 118);
        messageListState = new int[18];
        messageListState[0] = messageLines.size();
        messageListState[1] = 2;
        messageListState[2] = 23;
        messageListState[3] = 118;
        messageListState[4] = 96;
        messageListState[5] = 121;
        messageListState[6] = 25;
        messageListState[7] = 3;
        messageListState[8] = 90;
        messageListState[9] = HollywoodStar.getFontHeight(3);
        messageListState[10] = 7109779;
        messageListState[11] = 13031401;
        messageListState[12] = 1;
        resetList(messageListState);
    }

    /**
     * Appends the vector position of each active message to entryIndices, so it relies on
     * openPhoneMenu having just emptied that vector. The row height is the font height plus 10,
     * which leaves room for the top and bottom text pairs that paintMessageItem draws.
     */
    public final void buildMessageList() {
        for (int i = 0; i < messages.size(); i++) {
            if (((Message) messages.elementAt(i)).active) {
                entryIndices.addElement(new Integer(i));
            }
        }
        initList(entryIndices.size(), 10 + HollywoodStar.getFontHeight(3), 0);
    }

    /**
     * Lists the rivals whose entry 3 is neither 0 nor 1, then adds the player as -1. The array has
     * one slot more than the number of rivals, so the player fits even when every rival is listed.
     * An exchange sort then orders the entries by score, highest first: rival entry 7 or the
     * player's playerStats[2]. For example, rivals A at 50 and B at 60 with the player at 70 end
     * as player, B, A.
     */
    public final void buildRanking() {
        rankingCount = 0;
        rankingOrder = new int[rivalNames.length + 1];
        for (int i = 0; i < rivalNames.length; i++) {
            if (0 != rivalStats[i][3] && 1 != rivalStats[i][3]) {
                rankingOrder[rankingCount] = i;
                rankingCount++;
            }
        }
        // -1 stands for the player's own entry
        rankingOrder[rankingCount++] = -1;
        for (int i = 0; i < rankingCount; i++) {
            for (int other = i + 1; other < rankingCount; other++) {
                // The player entry has no row in rivalStats, so each side of the comparison reads
                // its score from playerStats[2] or rivalStats as needed. A swap happens only when
                // the earlier score is strictly lower.
                if (rankingOrder[i] == -1) {
                    if (playerStats[2] < rivalStats[rankingOrder[other]][7]) {
                        swapRanking(i, other);
                    }
                } else if (rankingOrder[other] == -1) {
                    if (rivalStats[rankingOrder[i]][7] < playerStats[2]) {
                        swapRanking(i, other);
                    }
                } else if (rivalStats[rankingOrder[i]][7] < rivalStats[rankingOrder[other]][7]) {
                    swapRanking(i, other);
                }
            }
        }
        initList(rankingCount, 10, 1);
    }

    /**
     * Draws the name at the left edge and the score right-aligned at x + width. The entry -1 takes
     * the player's name and playerStats[2].
     */
    public final void paintRankingItem(Graphics graphics, int x, int y, int width, int height, int index, boolean selected) {
        HollywoodStar.drawText(graphics, rankingOrder[index] == -1 ? getPlayerName() : rivalNames[rankingOrder[index]], 3, x, y, Graphics.TOP | Graphics.LEFT, 0);
        HollywoodStar.drawText(graphics,
                new StringBuffer().append("").append(rankingOrder[index] == -1 ? playerStats[2] : rivalStats[rankingOrder[index]][7]).toString(), 3, x + width,
                y, Graphics.TOP | Graphics.RIGHT, 0);
    }

    /**
     * Reads the sound flag, then settings, then records, the same order in which saveOptions
     * writes them. Any change must be made to both methods.
     */
    public final void loadOptions(DataInputStream stream) throws IOException {
        soundEnabled = stream.readBoolean();
        loadSettings(stream);
        loadRecords(stream);
    }

    public final void saveOptions(DataOutputStream stream) throws IOException {
        stream.writeBoolean(soundEnabled);
        saveSettings(stream);
        saveRecords(stream);
    }

    /**
     * Sets the cooldown to 0 after loading, so a loaded game may ring as soon as the other
     * shouldRing conditions hold.
     */
    public final void loadPhone(DataInputStream stream) throws IOException {
        loadPhoneData(stream);
        phoneCooldown = 0;
    }

    public final void clearPhoneData() {
        clearContacts();
        clearCalls();
    }

    public final boolean hasPhoneActivity() {
        if (countCalls(0) <= 0 && !hasPendingMessage()) {
            return false;
        }
        return true;
    }

    /**
     * Rings only when there is phone activity, HollywoodStar reports playing and idle, no blocking
     * event is running, and the cooldown has run out. A pending message rings once it is at least
     * minutesToTime(1800) older than the current time. Failing that, a kind-0 call rings once its
     * call time is 1800 or more behind the current minutes. An old enough message rings even when
     * the call check would fail.
     */
    public final boolean shouldRing() {
        if (hasPhoneActivity() && HollywoodStar.isPlaying() && HollywoodStar.isIdle() && (currentEvent == -1 || !isEventBlocking())) {
            if (phoneCooldown > 0) {
                return false;
            }
            if (hasPendingMessage() && HollywoodStar.currentTime() - findPendingMessage().time >= HollywoodStar.minutesToTime(1800)) {
                return true;
            }
            if (countCalls(0) > 0) {
                if (HollywoodStar.timeToMinutes(HollywoodStar.gameTime) - getCallTime(findCall(0)) >= 1800) {
                    return true;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    /**
     * Opens the most urgent target in a fixed order: a waiting contact, then kind-0 calls, then
     * the earliest pending message, and otherwise the main list. Each submenu is opened before its
     * row is selected, so the row index refers to the freshly built list.
     */
    public final void answerPhone(Object[] args) {
        phoneCooldown = 1000;
        setSoftKey(6, 0);
        if (pendingContact >= 0) {
            openPhoneMenu(2);
            selectPhoneItem(findContactEntry(pendingContact));
            pendingContact = -1;
            return;
        }
        if (countCalls(0) > 0) {
            openPhoneMenu(3);
            selectPhoneItem(findCall(0));
            return;
        }
        if (hasPendingMessage()) {
            openPhoneMenu(4);
            selectPhoneItem(getPendingMessageEntry());
            return;
        }
        openPhoneMenu(-1);
    }

    /**
     * openPhoneMenu(-1) runs first and rebuilds the main list, and only then are the row map and
     * the ranking order released.
     */
    public final void closePhone() {
        openPhoneMenu(-1);
        clearSoftKeys();
        entryIndices = null;
        rankingOrder = null;
    }

    /**
     * Inside an open message, FIRE, key -8 or KEY_SOFTKEY2 closes it. In a submenu, -8 or
     * KEY_SOFTKEY2 goes back to the main list. Submenus 1 and 5 also clear the soft keys that
     * openPhoneMenu set for them.
     */
    public final void updatePhone(int key) {
        if (messageOpen) {
            if (HollywoodStar.isActionPressed(Canvas.FIRE) || HollywoodStar.isKeyPressed(-8) || HollywoodStar.isKeyPressed(FullCanvas.KEY_SOFTKEY2)) {
                closeMessage();
            }
        } else if ((HollywoodStar.isKeyPressed(-8) || HollywoodStar.isKeyPressed(FullCanvas.KEY_SOFTKEY2)) && -1 != phoneMenu) {
            switch (phoneMenu) {
                case 1:
                case 5:
                    {
                        clearSoftKeys();
                        break;
                    }
                default:
                    break;
            }
            // Clearing keys keeps the KEY_SOFTKEY2 press that backed out of a submenu from also
            // leaving the screen in the -1 case below.
            HollywoodStar.clearKeys();
            openPhoneMenu(-1);
        }
        // closeMessage also calls clearKeys, so the list handling here does not act on the key
        // that closed the message during the same call.
        if (!messageOpen) {
            handleListInput(listState, key);
        }
        // Contacts and calls handle their own input and return. Messages fall through to
        // updateMessages after the list has moved. In the main list, KEY_SOFTKEY2 leaves the
        // screen.
        switch (phoneMenu) {
            case -1:
                if (HollywoodStar.isKeyPressed(FullCanvas.KEY_SOFTKEY2)) {
                    HollywoodStar.clearKeys();
                    leaveScreen();
                    return;
                }
                break;
            case 1:
                return;
            case 2:
                updateContacts(key);
                return;
            case 3:
                updateCalls(key);
                return;
            case 4:
                updateMessages(key);
                break;
            default:
                break;
        }
    }

    public final void tickPhone(int elapsed) {
        updateCallTimers();
        // Only the sign of the cooldown is tested, so it can keep falling below zero without any
        // effect.
        phoneCooldown -= elapsed;
    }

    public final void paintPhone(Graphics graphics) {
        // The header text is string 75 plus the submenu number. The main list has no header text.
        paintHeader(graphics, -1 == phoneMenu ? null : HollywoodStar.getString(75 + phoneMenu));
        switch (phoneMenu) {
            case -1:
                paintList(listState, graphics);
                return;
            case 1:
                paintStatus(graphics);
                return;
            case 2:
                paintContacts(graphics);
                return;
            case 3:
                paintCalls(graphics);
                return;
            case 4:
                paintMessages(graphics);
                return;
            case 5:
                paintList(listState, graphics);
                break;
            default:
                break;
        }
    }

    public final void paintPhoneItem(Graphics graphics, int x, int y, int width, int height, int index, boolean selected) {
        switch (phoneMenu) {
            case -1:
                paintMainItem(graphics, x, y, width, height, index, selected);
                return;
            case 2:
                paintContactItem(graphics, x, y, width, height, index, selected);
                return;
            case 3:
                paintCallItem(graphics, x, y, width, height, index, selected);
                return;
            case 4:
                paintMessageItem(graphics, x, y, width, height, index, selected);
                return;
            case 5:
                paintRankingItem(graphics, x, y, width, height, index, selected);
                break;
            default:
                break;
        }
    }

    /**
     * The selection is stored before the dispatch, so the highlighted row follows the choice. On
     * the main list, the chosen row index is used directly as the submenu number to open.
     */
    public final void selectPhoneItem(int index) {
        HollywoodStar.clearKeys();
        setListSelection(listState, index);
        setSoftKey(6, -1);
        switch (phoneMenu) {
            case -1:
                {
                    clearSoftKeys();
                    openPhoneMenu(index);
                    return;
                }
            case 1:
            case 5:
                {
                    clearSoftKeys();
                    break;
                }
            case 2:
                selectContact(index);
                return;
            case 3:
                selectCall(index);
                return;
            case 4:
                openMessage(index);
                return;
            default:
                break;
        }
    }

    /**
     * Any open message is closed first, so the submenu never starts in reader mode. Each builder
     * then fills listState and calls resetList, which puts the selection and scroll back at the
     * top.
     */
    public final void openPhoneMenu(int menu) {
        if (messageOpen) {
            closeMessage();
        }
        phoneMenu = menu;
        entryIndices = new Vector();
        switch (phoneMenu) {
            case 1:
            case 5:
                setSoftKey(6, -1);
                break;
            default:
                break;
        }
        switch (phoneMenu) {
            case -1:
                initMainList();
                return;
            case 1:
                buildStatusList();
                return;
            case 2:
                buildContactList();
                return;
            case 3:
                buildCallList();
                return;
            case 4:
                buildMessageList();
                return;
            case 5:
                buildRanking();
                break;
            default:
                break;
        }
    }

    public final void closeMessage() {
        messageOpen = false;
        messageListState = null;
        messageLines = null;
        clearSoftKeys();
        HollywoodStar.clearKeys();
    }

    /**
     * The highlight is drawn one pixel above the row, and the label is centred at x + 63, half of
     * the 126-pixel list width. Label ids come from menuStrings[11].
     */
    public final void paintMainItem(Graphics graphics, int x, int y, int width, int height, int index, boolean selected) {
        if (selected) {
            drawSelection(graphics, x, y - 1, 126, 10);
        }
        HollywoodStar.drawText(graphics, HollywoodStar.getString(menuStrings[11][index]), 3, x + 63, y, Graphics.TOP | Graphics.HCENTER, selected ? 16777215 : 0);
    }

    /**
     * Main list: one row per entry of menuStrings[11], drawn at (1,19) with size 126x100,
     * scrollbar at (130,19) with size 9x100. Rows are 12 pixels high, which gives 100 / 12 = 8
     * visible rows. The flags are 0, so it scrolls one row at a time.
     */
    public final void initMainList() {
        listState[0] = menuStrings[11].length;
        listState[1] = 1;
        listState[2] = 19;
        listState[3] = 126;
        listState[4] = 100;
        listState[5] = 130;
        listState[6] = 19;
        listState[7] = 9;
        listState[8] = 100;
        listState[9] = 12;
        listState[10] = 7109779;
        listState[11] = 13031401;
        listState[12] = 0;
        resetList(listState);
    }

    /**
     * Shared submenu list: drawn at (2,12) with size 112x105, scrollbar at (115,12) with size
     * 9x105. For example, an item height of 10 gives 105 / 10 = 10 visible rows.
     */
    public final void initList(int count, int itemHeight, int flags) {
        listState[0] = count;
        listState[1] = 2;
        listState[2] = 12;
        listState[3] = 112;
        listState[4] = 105;
        listState[5] = 115;
        listState[6] = 12;
        listState[7] = 9;
        listState[8] = 105;
        listState[9] = itemHeight;
        listState[10] = 7109779;
        listState[11] = 13031401;
        listState[12] = flags;
        resetList(listState);
    }

    public final void swapRanking(int first, int second) {
        int swap = rankingOrder[first];
        rankingOrder[first] = rankingOrder[second];
        rankingOrder[second] = swap;
    }

    // List state layout: [0] item count, [1] x, [2] y, [3] width, [4] height,
    // [5..8] scrollbar rectangle, [9] item height, [10] scrollbar color, [11] thumb color,
    // [12] flags (1 paged, 2 centered, 4 horizontal keys), [13] selection,
    // [14] previous selection, [15] first visible item, [16] visible rows, [17] shown items
    public final void resetList(int[] list) {
        list[13] = 0;
        list[15] = 0;
        list[17] = list[0];
        // Visible rows come from integer division by the item height, so an item height of 0
        // throws ArithmeticException.
        list[16] = list[4] / list[9];
    }

    public final void handleListInput(int[] list, int key) {
        handleFilteredListInput(list, null, key);
    }

    /**
     * An empty list ignores input. The old selection is copied to [14] before any move, because
     * updateScroll uses the difference to shift the view. A paged list moves by a whole page per
     * key. For example, with 25 items, 8 rows and clamping, DOWN from 20 becomes 28, which
     * wrapIndex clamps to 24.
     */
    public final void handleFilteredListInput(int[] list, int[] itemFlags, int key) {
        if (list[0] <= 0) {
            return;
        }
        list[14] = list[13];
        int flags = list[12];
        boolean paged = 0 != (flags & 1);
        int horizontal = 0 != (flags & 4) ? 1 : 0;
        int step = !paged ? 1 : list[16];
        // Flag 4 switches navigation to LEFT and RIGHT instead of UP and DOWN.
        if (HollywoodStar.isActionPressed(horizontal != 0 ? Canvas.LEFT : Canvas.UP)) {
            list[13] = stepSelection(list[13], list[0], -step, itemFlags, paged);
        } else if (HollywoodStar.isActionPressed(horizontal != 0 ? Canvas.RIGHT : Canvas.DOWN)) {
            list[13] = stepSelection(list[13], list[0], step, itemFlags, paged);
        } else if (HollywoodStar.isActionPressed(Canvas.FIRE) || HollywoodStar.isKeyPressed(FullCanvas.KEY_SOFTKEY1) && softKeys[1] == 0) {
            selectListItem(list[13]);
        }
        updateScroll(list, itemFlags);
    }

    public final void paintList(int[] list, Graphics graphics) {
        paintFilteredList(list, null, graphics);
    }

    /**
     * The scrollbar track is filled even for an empty list. Only the rows from the first visible
     * item up to the visible-row limit are considered.
     */
    public final void paintFilteredList(int[] list, int[] itemFlags, Graphics graphics) {
        graphics.setColor(list[10]);
        graphics.fillRect(list[5], list[6], list[7], list[8]);
        if (list[0] <= 0) {
            return;
        }
        int itemHeight = list[9];
        int end = Math.min(list[15] + list[16], list[0]);
        int y = list[2];
        // With flag 2, a list shorter than its view is centred vertically. For example, a height
        // of 100 with 3 items of 12 pixels starts at y + 50 - 18 = y + 32.
        if (0 != (list[12] & 2) && list[17] < list[16]) {
            y = y + list[4] / 2 - list[17] * itemHeight / 2;
        }
        int index = list[15];
        int row = list[15];
        for (; index < end && index < list[0]; index++) {
            // items flagged 0x20 are hidden
            if (null == itemFlags || 0 == (itemFlags[index] & 0x20)) {
                // The row counter advances only for drawn items, so hidden items leave no gaps.
                // Under flag 4 every item is drawn at the same y.
                paintListItem(graphics, list[1], y + (0 != (list[12] & 4) ? 0 : itemHeight * (row++ - list[15])), list[3], itemHeight, index, index == list[13]);
            }
        }
        // A thumb is drawn only when there are more items than rows. For an unpaged list with 20
        // items, 8 rows and a track of 100, the thumb is 40 high. With the first visible item at 5
        // it sits at 25.
        if (list[16] < list[0]) {
            int thumbHeight;
            int thumbY;
            if (0 == (list[12] & 1)) {
                thumbHeight = list[16] * list[8] / list[0];
                thumbY = list[15] * list[8] / list[0];
            } else {
                // For a paged list the track is split into whole pages. With 20 items and 8 rows,
                // 20 / 8 + sign(4) = 3 pages, so the thumb is 33 high and is placed by page
                // number.
                int pages = list[0] / list[16] + sign(list[0] % list[16]);
                thumbY = (thumbHeight = list[8] / pages) * (list[15] / list[16]);
            }
            graphics.setColor(list[11]);
            graphics.fillRect(list[5], list[6] + thumbY, list[7], thumbHeight);
        }
    }

    public final void setListSelection(int[] list, int index) {
        list[13] = index;
    }

    /**
     * A selectable target (flag 1) is returned at once. Otherwise the search starts one item past
     * the target in the direction of travel. For example, from 2 toward an unselectable 5, it
     * steps 4 to item 6 and then one at a time.
     */
    public final int seekSelectable(int current, int count, int target, int[] itemFlags, boolean clamp) {
        int index = wrapIndex(target, count, clamp);
        if (null == itemFlags) {
            return index;
        }
        if (0 != (1 & itemFlags[index])) {
            return index;
        }
        int direction = sign(target - current);
        return stepSelection(current, count, target - current + (0 != direction ? direction : 1), itemFlags, clamp);
    }

    // Moves from start by step, then one at a time until an item with flag 1 is found
    public final int stepSelection(int start, int count, int step, int[] itemFlags, boolean clamp) {
        int index = start;
        int delta = step;
        do {
            int next = index + delta;
            // After the first jump the step shrinks to its sign, so the rest of the search moves
            // one item at a time. For example, with 5 items, start 3, a step of +1, no clamping
            // and only item 0 selectable, it checks 4, then wraps to 0 and returns 0.
            delta = sign(delta);
            int previous = index;
            index = wrapIndex(next, count, clamp);
            // Coming back to the start, or staying pinned at an end under clamp, ends the search,
            // so a list with no item flagged 1 that way returns the old selection. A step of 0
            // also returns start at once.
            if (start == index || previous == index) {
                return start;
            }
        } while (null != itemFlags && 0 == (1 & itemFlags[index]));
        return index;
    }

    /**
     * Wraps by adding or subtracting count only once, so the result is in range only for inputs
     * from -count to 2*count - 1. For example, 7 with count 5 becomes 2, but 12 becomes 7. With
     * clamping, out-of-range values stick to 0 or count - 1.
     */
    public final int wrapIndex(int index, int count, boolean clamp) {
        if (index >= count) {
            if (clamp) {
                return count - 1;
            }
            return index - count;
        }
        if (index < 0) {
            if (clamp) {
                return 0;
            }
            return index + count;
        }
        return index;
    }

    /**
     * When the selection leaves the view, the first visible item moves by the same amount as the
     * selection. It is then limited so the selection stays visible and the view stays inside the
     * list. A paged list may start as late as the last item, so its final page can be partly
     * empty. For example, with 20 items and 8 rows, wrapping from 19 to 0 gives a first item of 12
     * - 19 = -7, which is raised to 0.
     */
    public final void updateScroll(int[] list, int[] itemFlags) {
        int paged = 0 != (list[12] & 1) ? 1 : 0;
        int delta = list[13] - list[14];
        if (list[13] < list[15] || list[13] >= list[15] + list[16]) {
            list[15] += delta;
        }
        int maxFirst = list[0] - (paged == 0 ? list[16] : 1);
        list[15] = Math.max(list[13] - list[16] + 1, list[15]);
        list[15] = Math.min(maxFirst, list[15]);
        list[15] = Math.max(0, list[15]);
        // The shown count leaves out hidden items (flag 0x20). paintFilteredList uses it for
        // centring.
        if (null != itemFlags) {
            list[17] = 0;
            for (int i = 0; i < list[0]; i++) {
                if (0 == (itemFlags[i] & 0x20)) {
                    list[17]++;
                }
            }
        } else {
            list[17] = list[0];
        }
    }

    /**
     * Dispatches on the screen state: -1 is the option list or the main menu, 2 the phone, 14 the
     * shop, 15 the save slots. Any other state paints nothing.
     */
    public final void paintListItem(Graphics graphics, int x, int y, int width, int height, int index, boolean selected) {
        switch (getScreenState()) {
            case -1:
                if (isOptionsOpen()) {
                    paintOptionItem(graphics, x, y, width, height, index, selected);
                    return;
                }
                paintMenuItem(graphics, x, y, width, height, index, selected);
                return;
            case 2:
                paintPhoneItem(graphics, x, y, width, height, index, selected);
                return;
            case 14:
                paintShopItem(graphics, x, y, width, height, index, selected);
                break;
            case 15:
                paintSaveItem(graphics, x, y, width, height, index, selected);
                return;
            default:
                break;
        }
    }

    /**
     * An open dialog takes the selection before any screen does. Screen states without a case here
     * ignore selection.
     */
    public final void selectListItem(int index) {
        HollywoodStar.clearKeys();
        if (isDialogOpen()) {
            selectDialogItem(index);
            return;
        }
        switch (getScreenState()) {
            case -1:
                if (isOptionsOpen()) {
                    selectOption(index);
                    return;
                }
                selectMenuItem(index);
                break;
            case 2:
                selectPhoneItem(index);
                return;
            case 15:
                selectSaveSlot(index);
                return;
            default:
                break;
        }
    }

    /**
     * The menu selection starts at defaultMenuItem. Image group 4 is unloaded and System.gc is
     * requested before group 5 is loaded, so the released images can be collected first.
     */
    public final void enterMenu() {
        menuSelection = defaultMenuItem;
        HollywoodStar.unloadImages(4);
        System.gc();
        HollywoodStar.loadImages(5);
        HollywoodStar.setTransition(false, 0, 0);
        HollywoodStar.setScreen(3);
    }

    /**
     * Only one direction is handled per call, using the table row for the current button. For
     * example, from button 0: UP and RIGHT go to 3, DOWN stays at 0, LEFT goes to 1.
     */
    public final void updateMenu() {
        if (HollywoodStar.isActionPressed(Canvas.UP)) {
            menuSelection = MENU_NAVIGATION[menuSelection][0];
            return;
        }
        if (HollywoodStar.isActionPressed(Canvas.RIGHT)) {
            menuSelection = MENU_NAVIGATION[menuSelection][1];
            return;
        }
        if (HollywoodStar.isActionPressed(Canvas.DOWN)) {
            menuSelection = MENU_NAVIGATION[menuSelection][2];
            return;
        }
        if (HollywoodStar.isActionPressed(Canvas.LEFT)) {
            menuSelection = MENU_NAVIGATION[menuSelection][3];
            return;
        }
        if (HollywoodStar.isActionPressed(Canvas.FIRE)) {
            // Button 3 checks two things before leaving. With no job and no offer, a cooldown for
            // slot 3 below 7200000 shows dialog 19 with that value. Otherwise the message for
            // offerId (in offer mode) or jobId must exist, and in offer mode it must also be
            // active, or dialog 1 is shown instead.
            if (3 == menuSelection) {
                int blocked = 0;
                long cooldown;
                if (0 == jobId && 0 == offerId && (cooldown = getCooldown((byte) 3)) < 7200000L) {
                    showDialog(19, new Object[]{new Long(cooldown)});
                    return;
                }
                Message message = getMessage(isOfferMode() ? offerId : jobId);
                if (null == message) {
                    blocked = 1;
                } else if (!message.active && isOfferMode()) {
                    blocked = 1;
                }
                if (blocked != 0) {
                    showDialog(1, new Object[]{new Integer(16), new Integer(0)});
                    return;
                }
            }
            // The current screen is left before the chosen button's screen is opened.
            leaveScreen();
            selectMenu(menuSelection);
        }
    }

    /**
     * Draws four fixed buttons, 10 pixels high, at set positions and widths. The selected button
     * uses its own fill and border colours, and each label is centred inside its button.
     */
    public final void paintMenu(Graphics graphics) {
        graphics.setColor(13624240);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        HollywoodStar.drawImage(graphics, 1280, 64, 64);
        for (byte item = 0; item < 4; item++) {
            int x = 0;
            int y = 0;
            int width = 0;
            int textId = 0;
            switch (item) {
                case 0:
                    x = 67;
                    y = 82;
                    width = 32;
                    textId = 243;
                    break;
                case 1:
                    x = 21;
                    y = 69;
                    width = 24;
                    textId = 245;
                    break;
                case 2:
                    x = 27;
                    y = 51;
                    width = 29;
                    textId = 247;
                    break;
                case 3:
                    x = 65;
                    y = 50;
                    width = 46;
                    textId = 249;
                    break;
                default:
                    break;
            }
            drawPanel(graphics, item == menuSelection ? 16711680 : 16777215, item == menuSelection ? 13309696 : 16745992, x, y, width, 10);
            HollywoodStar.drawText(graphics, HollywoodStar.getString(textId), 3, x + width / 2, y + 5, Graphics.VCENTER | Graphics.HCENTER, 0);
        }
    }

    public final void loadState(DataInputStream stream) throws IOException {
        loadPlayer(stream);
        loadProgress(stream);
    }

    /**
     * Starts with an empty message vector and zeroed message counters, then resets contacts,
     * calls, offers, events and stats in that order.
     */
    public final void resetGame() {
        messages = new Vector();
        messageClock = 0L;
        sentCount = 0;
        messageSerial = 0;
        initContacts();
        initCalls();
        initOffers();
        initEvents();
        initStats();
    }

    /**
     * Reads in exactly the order saveGame writes: the serial, a 16-bit message count, each
     * message, then contacts, calls, offers, events and stats. The vector is first sized to the
     * count and then filled slot by slot.
     */
    public final void loadGame(DataInputStream stream) throws IOException {
        messageSerial = stream.readInt();
        messages.setSize(stream.readShort());
        for (int i = 0; i < messages.size(); i++) {
            Message message;
            (message = new Message()).load(stream);
            messages.setElementAt(message, i);
        }
        loadContacts(stream);
        loadCalls(stream);
        loadOffers(stream);
        loadEvents(stream);
        loadStats(stream);
    }

    /**
     * The count is written with writeShort, so only its low 16 bits are stored. loadGame reads it
     * back as a signed short.
     */
    public final void saveGame(DataOutputStream stream) throws IOException {
        stream.writeInt(messageSerial);
        stream.writeShort(messages.size());
        for (int i = 0; i < messages.size(); i++) {
            ((Message) messages.elementAt(i)).save(stream);
        }
        saveContacts(stream);
        saveCalls(stream);
        saveOffers(stream);
        saveEvents(stream);
        saveStats(stream);
    }
}
