/*
 * Holds the game's shared state and drives screen switching, per-frame update and paint dispatch,
 * the dialog stack, list scrolling, list row drawing and the audition flow. setScreen swaps
 * screens and can reload a layout; updateScreen and paintScreen reach the game or menu handlers
 * only once loading has finished, and updateScreen also waits until the requested screen has
 * become current. Row-drawing callbacks read shared fields such as events, contacts,
 * visibleContacts and listEmpty, which the init methods prepare. startAudition picks an unused
 * role of the needed type, and evaluateAudition scores the chosen answers against that role's
 * targets. Rectangles are short arrays holding left, top, right and bottom at indices 0 to 3.
 */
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
    public int viewState;
    public int offsetX = 0;
    public int offsetY = 0;
    public static long lastFrameTime;
    public static int frameCount;
    public static int[] keyStates = new int[2];
    public long frameStart;
    public static long totalTicks = 0L;
    public static int tickCounter;
    public static int[][] grid;
    public static int gridSize;
    /**
     * Rectangle buffers in the form used by intersect and clipTo: indices 0 to 3 are left, top,
     * right and bottom, and index 4 is never touched by those two methods.
     */
    public static short[] viewRect = new short[5];
    public static short[] dirtyRect = new short[5];
    public static short[] tempRect = new short[5];
    public static Random random = new Random();
    /** 正弦表(16.16定点, 0~90度分32段). */
    public static final int[] sineTable;
    /** 八个方向的角度(16.16定点弧度). */
    public static final int[] directionAngles;
    public short[][] layoutData;
    public static boolean soundEnabled;
    /**
     * isSlotActive treats column 9 of the current slot's row as its active flag, where zero means
     * inactive.
     */
    public int[][] slotData;
    public short[][] spriteFrames;
    public short[][] spriteRects;
    public int[][][] animations;
    public int[][] animationState;
    public int[][][] tileLayers;
    public short[][] tileMap;
    public static short[] clipRect;
    public int currentSlot;
    public int slotCount;
    public int selectedSlot;
    public int[] slotOrder;
    public final byte[] buffer;
    public static short[] soundQueue;
    public int currentSound;
    public int currentMusic;
    public int[] screenArgs;
    public int[] prevScreenArgs;
    public int screenTimer;
    public static MIDlet midlet;
    public static GameCanvas instance;
    public static Display display;
    public boolean visible;
    public boolean suspended;
    public boolean repaintNeeded;
    public static int screenWidth;
    public static int screenHeight;
    public static int pressedKey;
    public static int releasedKey;
    public static final int[][] rankTable;
    public static final int maxRank;
    public static GameCanvas activeCanvas;
    public int menuOffset;
    public int effectElapsed;
    public int effectDuration;
    public int effectX;
    public int effectY;
    /**
     * updateScreen and paintScreen dispatch on this value; it starts at 16 and setScreen also
     * holds it at 16 while the old screen is left and the new one entered, so neither handler runs
     * mid-switch.
     */
    public static int currentScreen;
    /**
     * updateScreen does nothing while this differs from currentScreen.
     */
    public int requestedScreen;
    public int[] screenParams;
    public int[] activeParams;
    public int transition;
    public Image backBuffer;
    /** 每个对话框的标志位. */
    public static final int[] dialogFlags;
    /**
     * Each entry is an Object[] whose element 0 is the dialog id and element 1 its flags, both as
     * Integer; canOpenDialog scans these.
     */
    public Stack dialogStack;
    public Stack dialogHistory;
    public boolean dialogOpen;
    public byte[] saveData;
    public byte[] saveBackup;
    public String[] saveNames;
    public byte saveSlot;
    public int saveVersion;
    public Vector messages;
    public byte messageType;
    public byte messageFlag;
    public int messageTimer;
    public int messageIndex;
    public static int[] counters;
    /**
     * shiftHistory moves one column of this grid down a row at a time.
     */
    public static byte[][] historyGrid;
    public byte gameMode;
    public long modeTime;
    public int[][] positions;
    public int[] layoutWidths;
    public int[] layoutHeights;
    public int[] layoutOffsets;
    public byte scrollX;
    public byte scrollY;
    public boolean scrollReset;
    public boolean scrollEnabled;
    public byte scrollDir;
    public boolean keyLock;
    public boolean touchActive;
    public long touchTime;
    public int touchX;
    public long idleTime;
    public boolean idle;
    public short[][] menuTexts;
    public int[][] menuValues;
    public String[] menuLabels;
    public static int speed;
    public static int loadingSteps;
    public static int loadingTotal;
    public boolean loaded;
    public int loadProgress;
    public boolean loadFailed;
    public Vector loadQueue;
    public int loadIndex;
    public int loadCount;
    public String loadMessage;
    public int statMoney;
    public int statFame;
    public int statDay;
    public int statScore;
    public static int bonusLevel;
    public int[][] eventTable;
    public String[] eventNames;
    public String[] eventDescriptions;
    public int[][] eventParams;
    /**
     * Each int[] entry uses index 0 to pick its text colour, index 2 as an index into eventNames
     * and index 4 as a text id; releaseDueEvents fills it.
     */
    public Vector events;
    /**
     * Kept in order of the time at index 1, since releaseDueEvents stops at the first entry that
     * is not yet due.
     */
    public Vector pendingEvents;
    public int[] eventCounts;
    public int eventCount;
    public short[] eventIds;
    public short[] eventTimes;
    public StringBuffer textBuffer;
    public int textOffset;
    public int textLength;
    public short[] textIds;
    public boolean textDirty;
    public int dialogId;
    /**
     * When true, the event and contact row callbacks draw the strings in listMessages instead of
     * real entries.
     */
    public boolean listEmpty;
    public int[] listState;
    public Vector listMessages;
    /**
     * Integer indices into contacts, one for each visible entry, so a list row index maps to a
     * contact index.
     */
    public Vector visibleContacts;
    public int dialogDelay;
    /**
     * An event id waiting to be shown, or -1 for none; showNextNotice clears it after use.
     */
    public int pendingEvent;
    public int[] listArgs;
    public int[] menuList;
    public byte menuMode;
    public static final byte[][] layoutPresets;
    public Vector contacts;
    public long contactTime;
    public int contactCount;
    public int contactLimit;
    public int[][] contactStats;
    public boolean contactsChanged;
    public int relationValue;
    public int popularity;
    public int talent;
    public int charm;
    public int energy;
    public int[][] skillTable;
    public int skillPoints;
    public boolean training;
    public boolean trained;
    public int trainingTime;
    public int trainingType;
    public short[][] shopItems;
    public short[] itemPrices;
    public short[] itemStock;
    public String[] itemNames;
    public short[] itemIds;
    public Vector inventory;
    public Vector wardrobe;
    public short[][] outfits;
    public boolean outfitChanged;
    public static int phaseStart;
    public static int phaseMiddle;
    public static int phaseEnd;
    public int phase;
    public Vector phaseQueue;
    public int creditIndex;
    public Vector creditLines;
    public Vector newsLines;
    public static byte[][] mapData;
    public static String[] locationNames;
    public static short[][][] locationRects;
    public static String[][] roleTitles;
    public static String[][] roleTexts;
    public static String[][] roleHints;
    public static byte[][][] roleRequirements;
    public int castingMode;
    public int castingCount;
    public int castingIndex;
    public int[] castingOrder;
    public Vector castingList;
    public int[] castingScores;
    /**
     * Indexed by role set and then part; -1 marks a part with no answer, which adds nothing to the
     * score.
     */
    public short[][] selectedAnswers;
    public short questionIndex;
    public short selectedRole;
    public byte auditionDone;
    public int auditionTimer;
    public boolean[] rolesUsed;
    public int auditionType;
    public int auditionAttempted;
    public int auditionScore;
    public int auditionGrade;
    /**
     * Indexed by role set, part and option; element 0 of an option is its id and element 1 its
     * value, which is compared with the target value.
     */
    public short[][][][] answerOptions;
    public String[][] answerTexts;
    public byte[][] roleTypes;
    public String scoreText;
    /**
     * For a role set and role, each of the five parts holds the target option id at index 0 and
     * its weight at index 1.
     */
    public short[][][][] roleTargets;
    public short roleCount;
    public long eventTime;
    public int rewardMoney;
    public int rewardFame;
    public Vector rewards;
    public String[] rewardNames;
    public int[] rewardValues;
    public int[] rewardTypes;
    public int[] rewardIcons;
    public Object lock;
    public static boolean initialized;
    public int[] tutorialSteps;
    public long selectedTime;
    public long sessionStart;
    public long sessionEnd;

    static {
        sineTable = new int[]{
            0, 3215, 6423, 9616, 12785, 15923, 19024, 22078,
            25079, 28020, 30893, 33692, 36409, 39039, 41575, 44011,
            46340, 48558, 50660, 52639, 54491, 56212, 57797, 59243,
            60547, 61705, 62714, 63571, 64276, 64826, 65220, 65457,
            65536
        };
        // The table has 33 entries, so index 32 gives 65536, which is 1.0 in 16.16.
        // Each angle is a multiple of 51472. Example: 360304 = 7 * 51472.
        directionAngles = new int[]{257360, 308832, 360304, 205888, 0, 154416, 102944, 51472};
        soundEnabled = true;
        soundQueue = new short[3];
        rankTable = new int[][]{
            {0, -1, 0},
            {3000, 2048, 16777215},
            {5000, 1794, 16777215},
            {9999, -1, 0}
        };
        // The last valid row index, which is 3 for the four rows above.
        maxRank = rankTable.length - 1;
        // The same value setScreen uses while a switch is in progress, so no screen handler runs
        // before the first setScreen.
        currentScreen = 16;
        dialogFlags = new int[]{1, 5, 1, 1, 3, 1, 16, 1, 0, 1, 20, 8, 60, 8, 17, 1, 4, 1, 1, 4};
        speed = 1;
        bonusLevel = 0;
        layoutPresets = new byte[][]{
            {3, 3, 0, 1},
            {2, 0, 0, 1},
            {3, 3, 1, 1},
            {3, 3, 0, 2}
        };
        phaseStart = 0;
        phaseMiddle = 1;
        phaseEnd = 2;
        initialized = false;
    }

    /**
     * The rectangle stores right and bottom edges, but setClip wants a width and height; for
     * example {10, 20, 50, 60} clips to x 10, y 20, width 40, height 40.
     */
    public static void clipTo(Graphics graphics, short[] rect) {
        graphics.setClip(rect[0], rect[1], rect[2] - rect[0], rect[3] - rect[1]);
    }

    /** 依次检查事件、消息和奖励, 显示下一条提示. */
    public final void showNextNotice(Object[] args) {
        // The delay is set before any source is checked, so it applies even when no notice is
        // found.
        dialogDelay = 1000;
        changeScreen(6, 0);
        // Sources are checked in a fixed priority: a pending event first, then type 0 messages,
        // then a bonus; the first one found is the only one shown on this call.
        if (pendingEvent >= 0) {
            setDialogId(2);
            showNotice(getEventNotice(pendingEvent));
            pendingEvent = -1;
            return;
        }
        if (getMessageCount(0) > 0) {
            setDialogId(3);
            showNotice(getMessageNotice(0));
            return;
        }
        if (hasBonus()) {
            setDialogId(4);
            showNotice(getBonusNotice());
            return;
        }
        // Nothing to show, so the dialog id is set to -1.
        setDialogId(-1);
    }

    public final void startAudition(Object[] args) {
        // Resources are released and a collection is requested before the audition scene is built.
        HollywoodStar.freeResources(4);
        System.gc();
        HollywoodStar.setScene(6);
        HollywoodStar.setCommands(false, 0, 0);
        // Lead roles use type 1 and others type 0; only roles of the current role set with this
        // type are eligible.
        auditionType = isLeadRole() ? 1 : 0;
        auditionAttempted = 1;
        prepareAudition();
        // Counts eligible roles not yet used in earlier auditions.
        int freeCount = 0;
        for (int role = 0; role < rolesUsed.length; role++) {
            if (!rolesUsed[role] && auditionType == roleTypes[getRoleSet()][role]) {
                freeCount++;
            }
        }
        if (freeCount == 0) {
            // 所有角色都用过了: 全部重置, 取最后一个
            int last = 0;
            for (int role = 0; role < rolesUsed.length; role++) {
                if (auditionType == roleTypes[getRoleSet()][role]) {
                    rolesUsed[role] = false;
                    last = role;
                }
            }
            selectedRole = (short) last;
            rolesUsed[last] = true;
        } else {
            // 从未用过的角色中随机选一个
            int pick = randomInt(freeCount);
            int seen = 0;
            int role;
            // Short-circuit order matters: seen is advanced only for free roles of the right type,
            // and the loop stops on the one whose rank equals pick. Example: used {true, false,
            // false}, all of the right type, pick 1: role 1 has rank 0 and is skipped, role 2 has
            // rank 1 and is chosen.
            for (role = 0; role < rolesUsed.length && (rolesUsed[role] || auditionType != roleTypes[getRoleSet()][role] || seen++ != pick); role++) {}
            rolesUsed[role] = true;
            selectedRole = (short) role;
        }
        resetAnswers();
        changeScreen(44, 9);
    }

    public final void stopAudio() {
        // A dialog is pushed when flag 8 is set, before the current sound and music are stopped
        // and freed.
        if (HollywoodStar.isFlagSet(8)) {
            pushDialog(3, null);
        }
        stopSound(currentSound, 1);
        stopSound(currentMusic, 1);
        freeSound(currentMusic);
        freeSounds();
    }

    /** 根据选中项调整列表的滚动位置, 并统计可用项数. */
    public final void updateListScroll(int[] list, int[] itemFlags) {
        // Entries used here: 0 item count, bit 1 of 12 wrap mode, 13 selected item, 14 the item it
        // is compared with, 15 top visible row, 16 visible row count, 17 count of enabled items.
        int wrap = (list[12] & 1) == 0 ? 0 : 1;
        int delta = list[13] - list[14];
        // The top row moves by the same step as the selection only when the selection has left the
        // visible window.
        if (list[13] < list[15] || list[13] >= list[15] + list[16]) {
            list[15] += delta;
        }
        // Without wrap the top row can go no further than count minus visible rows, so the last
        // page is full; with wrap it can reach the last item.
        int lastTop = list[0] - (wrap == 0 ? list[16] : 1);
        // Clamps keep the selection visible and the top row in range. Example: 10 items, 4
        // visible, top 0, selection from 3 to 4: top becomes 1, then max(1, 1), min(6, 1) and
        // max(0, 1) leave it at 1.
        list[15] = Math.max(list[13] - list[16] + 1, list[15]);
        list[15] = Math.min(lastTop, list[15]);
        list[15] = Math.max(0, list[15]);
        // Items whose flag has bit 0x20 set are left out of the enabled count; with no flags every
        // item counts.
        if (itemFlags != null) {
            list[17] = 0;
            for (int item = 0; item < list[0]; item++) {
                if ((itemFlags[item] & 0x20) == 0) {
                    list[17]++;
                }
            }
            return;
        }
        list[17] = list[0];
    }

    public final int[] createListConfig(Vector items) {
        // Fills entries 0 to 12 with the item count, fixed geometry and colours; entry 12 set to 1
        // turns on the wrap bit that updateListScroll reads.
        int[] list = new int[18];
        list[0] = items.size();
        list[1] = 2;
        list[2] = 45;
        list[3] = 166;
        list[4] = 135;
        list[5] = 169;
        list[6] = 44;
        list[7] = 3;
        list[8] = 145;
        list[9] = DataEntry.lineHeight();
        list[10] = 7109779;
        list[11] = 13031401;
        list[12] = 1;
        initList(list);
        return list;
    }

    public final boolean isCastingMode() {
        if (castingMode == 0) {
            return false;
        }
        return true;
    }

    /** 把到期的事件移入事件列表. */
    public final void releaseDueEvents() {
        // Moves events whose time at index 1 has been reached; each is inserted at the front, so
        // among events released together the latest-timed ends up first. Example: pending times 5,
        // 8 and 20 with now 10 leaves 20 pending and puts the time 8 event before the time 5
        // event.
        int now = HollywoodStar.toGameTime(HollywoodStar.now);
        while (!pendingEvents.isEmpty()) {
            int[] event = (int[]) pendingEvents.firstElement();
            if (event[1] > now) {
                break;
            }
            events.insertElementAt(event, 0);
            pendingEvents.removeElementAt(0);
        }
    }

    public final void drawEventItem(Graphics graphics, int x, int y, int width, int height, int index, boolean selected) {
        if (!listEmpty) {
            if (selected) {
                graphics.setColor(7109779);
                graphics.fillRect(x, y, width, height);
            }
            graphics.setColor(13031401);
            // A separator line is drawn along the bottom pixel row of every real entry.
            graphics.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
            int[] event = (int[]) events.elementAt(index);
            // The colour depends only on whether index 0 of the event is zero.
            int color = event[0] == 0 ? 65280 : 16437931;
            // Time at top left, name at top right, description on a second line one pixel below
            // the first line's height.
            HollywoodStar.drawText(graphics, formatEventTime(event), 3, x, y, Graphics.TOP | Graphics.LEFT, color);
            String name = eventNames[event[2]];
            String description = HollywoodStar.getText(event[4]);
            HollywoodStar.drawText(graphics, name, 3, x + width - 1, y, Graphics.TOP | Graphics.RIGHT, color);
            HollywoodStar.drawText(graphics, description, 3, x, y + DataEntry.lineHeight() + 1, Graphics.TOP | Graphics.LEFT, color);
            return;
        }
        HollywoodStar.drawText(graphics, listMessages.elementAt(index).toString(), 3, x, y, Graphics.TOP | Graphics.LEFT, 4142400);
    }

    public final void drawContactItem(Graphics graphics, int x, int y, int width, int height, int index, boolean selected) {
        if (!listEmpty) {
            if (selected) {
                graphics.setColor(7109779);
                graphics.fillRect(x, y, width, height);
            }
            graphics.setColor(13031401);
            graphics.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
            // The row index goes through visibleContacts to find the contact, so rows skip hidden
            // contacts.
            DataEntry entry = (DataEntry) contacts.elementAt((Integer) visibleContacts.elementAt(index));
            HollywoodStar.drawText(graphics, entry.field(3).toString(), 3, x, y, Graphics.TOP | Graphics.LEFT, 16437931);
            HollywoodStar.drawText(graphics, entry.field(4).toString(), 3, x, y + DataEntry.lineHeight() + 1, Graphics.TOP | Graphics.LEFT, 16437931);
            HollywoodStar.drawText(graphics, entry.field(10).toString(), 3, x + width - 1, y, Graphics.TOP | Graphics.RIGHT, 16437931);
            HollywoodStar.drawText(graphics, entry.field(1).toString(), 3, x + width - 1, y + DataEntry.lineHeight() + 1, Graphics.TOP | Graphics.RIGHT, 16437931);
            return;
        }
        HollywoodStar.drawText(graphics, listMessages.elementAt(index).toString(), 3, x, y, Graphics.TOP | Graphics.LEFT, 4142400);
    }

    public final void drawMenuItem(Graphics graphics, int x, int y, int width, int height, int index, boolean selected) {
        if (selected) {
            drawHighlight(graphics, x, y, width, height);
        }
        // Text ids come from menuTexts row 11, and the selected row is drawn over a highlight in a
        // different text colour.
        HollywoodStar.drawText(graphics, HollywoodStar.getText(menuTexts[11][index]), 3, x + width / 2, y, Graphics.TOP | Graphics.HCENTER, selected ? 16777215 : 0);
    }

    public final void drawListItem(Graphics graphics, int x, int y, int width, int height, int index, boolean selected) {
        // The list type picks the row drawer; type -1 splits on casting mode, and any type not
        // listed draws nothing.
        switch (getListType()) {
            case -1:
                if (isCastingMode()) {
                    drawCastingItem(graphics, x, y, width, height, index, selected);
                    return;
                }
                drawDefaultItem(graphics, x, y, width, height, index, selected);
                return;
            case 2:
                drawShopItem(graphics, x, y, width, height, index, selected);
                return;
            case 14:
                drawCreditLine(graphics, x, y, width, height, index, selected);
                return;
            case 15:
                drawOutfitItem(graphics, x, y, width, height, index, selected);
                return;
            default:
                return;
        }
    }

    public final void drawCreditLine(Graphics graphics, int x, int y, int width, int height, int index, boolean selected) {
        // Each credit line is centred at x 90 whatever x and width are passed.
        HollywoodStar.drawText(graphics, (String) creditLines.elementAt(index), 3, 90, y, Graphics.TOP | Graphics.HCENTER, 16770412);
    }

    public final boolean hasDialog() {
        if (dialogStack.empty()) {
            return false;
        }
        return true;
    }

    public final boolean hasTutorial() {
        if (tutorialSteps == null) {
            return false;
        }
        return true;
    }

    /** 求两个矩形的交集, 结果写入 result(可为null), 返回是否相交. */
    public static boolean intersect(short[] first, short[] second, short[] result) {
        short left = (short) Math.max(first[0], second[0]);
        short top = (short) Math.max(first[1], second[1]);
        short right = (short) Math.min(first[2], second[2]);
        short bottom = (short) Math.min(first[3], second[3]);
        if (result != null) {
            result[0] = left;
            result[1] = top;
            result[2] = right;
            result[3] = bottom;
        }
        if (left < right && top < bottom) {
            return true;
        }
        return false;
    }

    public final boolean isSlotActive() {
        if (slotData[currentSlot][9] == 0) {
            return false;
        }
        return true;
    }

    /** 检查对话框能否打开. */
    private final boolean canOpenDialog(int dialog) {
        // No dialog opens while loading; dialogs with flag 4 also need HollywoodStar.isEnabled.
        if (loadingSteps > 0) {
            return false;
        }
        if (!HollywoodStar.isEnabled() && (dialogFlags[dialog] & 4) != 0) {
            return false;
        }
        for (int n = 0; n < dialogStack.size(); n++) {
            int flags = (Integer) ((Object[]) dialogStack.elementAt(n))[1];
            // A dialog already on the stack is refused unless that entry's flags have bit 2.
            if (dialog == ((Integer) ((Object[]) dialogStack.elementAt(n))[0]).intValue() && (flags & 2) == 0) {
                return false;
            }
            // Since this branch needs the 0x10 flag, dialogFlags[dialog] is nonzero here, so a
            // dialog with that flag is refused whenever the stack holds any entry.
            if ((0x10 & dialogFlags[dialog]) != 0 && ((flags & 8) == 0 || dialogFlags[dialog] != 0)) {
                return false;
            }
        }
        return true;
    }

    public final void drawAuditionResult(Graphics graphics) {
        HollywoodStar.drawText(graphics, HollywoodStar.getText(42), 3, 5, 43, Graphics.TOP | Graphics.LEFT, 16777215);
        HollywoodStar.drawText(graphics, scoreText, 3, 5, 65, Graphics.TOP | Graphics.LEFT, 0);
        HollywoodStar.drawText(graphics, HollywoodStar.getText(51 + auditionGrade), 3, 5, 94, Graphics.TOP | Graphics.LEFT, 2129414);
        // The bar fill scales the score to the 36 pixel width; a score of 75 fills 27 pixels.
        drawBar(graphics, 5, 88, 36, 4, 36 * auditionScore / 100, 16765440, 5662573);
    }

    public final void resume() {
        suspended = false;
        repaintNeeded = true;
    }

    public final void initEventList() {
        setTimeSpan(604800);
        // Each row holds two text lines, each with one pixel of spacing.
        setListSize(events.size(), 2 * (1 + DataEntry.lineHeight()), 0);
    }

    public final void initContactList() {
        // Appends the index of each visible contact, keeping the order of contacts.
        for (int index = 0; index < contacts.size(); index++) {
            if (((DataEntry) contacts.elementAt(index)).isVisible()) {
                visibleContacts.addElement(new Integer(index));
            }
        }
        setListSize(visibleContacts.size(), 2 * (1 + DataEntry.lineHeight()), 0);
    }

    public final void initMenuList() {
        // Uses the same entry layout as createListConfig; entry 12 is 0, so this list does not
        // wrap.
        menuList[0] = menuTexts[11].length;
        menuList[1] = 2;
        menuList[2] = 25;
        menuList[3] = 163;
        menuList[4] = 159;
        menuList[5] = 168;
        menuList[6] = 25;
        menuList[7] = 9;
        menuList[8] = 159;
        menuList[9] = 21;
        menuList[10] = 7109779;
        menuList[11] = 13031401;
        menuList[12] = 0;
        initList(menuList);
    }

    public final int getItemPrice(int list) {
        return itemPrices[getSelectedIndex(list)];
    }

    /** 把某一列的历史记录下移一行, 首行清零. */
    public final void shiftHistory(int column) {
        // Walks from the bottom so each value is copied before it is overwritten; the bottom row's
        // old value is dropped. Example: a column of a, b, c becomes 0, a, b.
        for (int row = historyGrid.length - 1; row > 0; row--) {
            historyGrid[row][column] = historyGrid[row - 1][column];
        }
        historyGrid[0][column] = 0;
    }

    public final void setScreen(int screen, int[] params) {
        // Ignored while loading steps remain.
        if (loadingSteps > 0) {
            return;
        }
        leaveScreen();
        currentScreen = 16;
        // Bit 0x20 in the screen id asks for a layout reload sized from the layout tables at
        // params[0].
        int reload = (screen & 0x20) == 0 ? 0 : 1;
        releaseLayout();
        if (reload != 0) {
            loadLayout(layoutWidths[params[0]], layoutHeights[params[0]]);
            System.gc();
        }
        this.requestedScreen = screen;
        this.screenParams = params;
        activeParams = params;
        enterScreen(screen);
        currentScreen = screen;
        if (reload != 0) {
            // The reloaded layout is switched on only after the new screen has been entered and
            // made current.
            setLayoutActive(true);
        }
    }

    public final void updateScreen(int delta) {
        if (requestedScreen != currentScreen) {
            return;
        }
        if (loadingSteps > 0) {
            updateLoading();
            return;
        }
        // The effect timer stops once its elapsed time reaches the duration; effectElapsed is not
        // reset here.
        if (effectDuration > 0) {
            effectElapsed += delta;
            if (effectElapsed >= effectDuration) {
                effectDuration = 0;
            }
        }
        switch (currentScreen) {
            case 17:
                updateGame(delta);
                return;
            case 40:
                updateMenu(delta);
                return;
            default:
                return;
        }
    }

    public final void paintScreen(Graphics graphics) {
        if (loadingSteps > 0) {
            paintLoading(graphics);
            return;
        }
        switch (currentScreen) {
            case 17:
                paintGame(graphics);
                return;
            case 40:
                paintMenu(graphics);
                return;
            default:
                return;
        }
    }

    public final int[] createMenu(int menu) {
        int[] state = new int[4];
        // Entry 2 holds the menu id and entry 3 its item count before fillMenu starts from item 0.
        state[2] = menu;
        state[3] = menuTexts[menu].length;
        fillMenu(state, 0);
        return state;
    }

    public final void scheduleNextEvent(Object[] args) {
        // The event time is the earliest of the next event, 3600000 after now and 7200000 before
        // the day end, but never before now. Example: now 1000, next event 9000000, day end
        // 5000000: the minimum is -2200000, which is raised to 1000.
        eventTime = Math.min(getNextEventTime(), Math.min(HollywoodStar.now + 3600000L, HollywoodStar.getDayEnd() - 7200000L));
        eventTime = Math.max(eventTime, HollywoodStar.now);
        changeScreen(6, 0);
    }

    public final void selectTime(Object[] args) {
        // args[0] must hold a Long.
        selectedTime = (Long) args[0];
        changeScreen(14, 13);
    }

    public final void removeContact(DataEntry entry) {
        contacts.removeElement(entry);
        onContactRemoved(entry);
    }

    public final void newGame() {
        // Global state, time, UI, dialogs, elapsed and paused counters, save and game data are
        // reset before startGame runs.
        HollywoodStar.resetAll();
        resetTime();
        resetUi();
        closeAllDialogs();
        HollywoodStar.elapsedTime = 0L;
        HollywoodStar.pausedTime = 0L;
        HollywoodStar.needsRefresh = true;
        resetSave();
        resetData();
        startGame();
    }

    public final void closeAllDialogs() {
        // History is emptied first, then dialogs are closed one at a time until the stack is
        // empty.
        dialogHistory.removeAllElements();
        while (hasDialog()) {
            closeDialog();
        }
    }

    public final void resetScroll() {
        scrollX = 0;
        scrollY = 0;
        scrollReset = true;
    }

    public final void resetText() {
        textOffset = 0;
        textLength = 0;
    }

    public final void resetUi() {
        textDirty = true;
        clearMenus();
        resetMessages();
        resetText();
    }

    public final void resetData() {
        contacts = new Vector();
        contactTime = 0L;
        contactCount = 0;
        contactLimit = 0;
        resetEvents();
        resetContacts();
        resetInventory();
        resetStats();
        resetRewards();
    }

    public final void setGameMode(byte mode) {
        this.gameMode = mode;
    }

    /** 按所选答案与角色要求的差距计算试镜得分. */
    public final void evaluateAudition() {
        // Each of the five parts with an answer adds (100 - |target - chosen|) * weight / 100,
        // where target is the value of the option whose id matches the role's target id, or -1 if
        // none does. Example: target value 70, chosen 50, weight 30 adds 80 * 30 / 100 = 24.
        int best = 0;
        short[][] targets = roleTargets[getRoleSet()][selectedRole];
        auditionScore = 0;
        int part = 0;
        do {
            if (selectedAnswers[getRoleSet()][part] != -1) {
                short chosen = answerOptions[getRoleSet()][part][selectedAnswers[getRoleSet()][part]][1];
                short target = -1;
                for (int option = 0; option < answerOptions[getRoleSet()][part].length; option++) {
                    if (answerOptions[getRoleSet()][part][option][0] == targets[part][0]) {
                        target = answerOptions[getRoleSet()][part][option][1];
                        break;
                    }
                }
                auditionScore += (100 - Math.abs(target - chosen)) * targets[part][1] / 100;
            }
        } while (++part < 5);
        if (auditionScore > best) {
            best = auditionScore;
        }
        auditionDone = 1;
        auditionScore = best;
        auditionGrade = getGrade(auditionScore);
        setSoftKey(1, 0);
        // Soft key 0 is set to -1 for a non-lead role that was attempted with a grade of 0 or
        // less, and to 10 otherwise.
        setSoftKey(0, !isLeadRole() && auditionAttempted != 0 && auditionGrade <= 0 ? -1 : 10);
        // The shown score is the number followed by text 50.
        scoreText = new StringBuffer().append(Integer.toString(auditionScore)).append(HollywoodStar.getText(50)).toString();
    }

    public final void showEvent(int type, int eventId) {
        // The id is stored before dialog 2 is pushed, and showNextNotice then shows this event
        // ahead of messages and bonuses.
        this.pendingEvent = eventId;
        pushDialog(2, null);
    }
}
