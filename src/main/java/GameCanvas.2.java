/*
 * Holds the whole game on one canvas: world objects, characters, appointments, items, the shop, a
 * stack of dialogs, and the screens that draw them. updateGame is the per-tick driver: it advances
 * the clock, then events, then characters, and finally may open a dialog. The modalCount,
 * gameFlags, stateFlags and dialogStack values decide which of these steps run. loadResources
 * parses the packed resource stream in a fixed order, resets characters and objects to defaults,
 * and then lets loadSavedGame overwrite them from the record store. Many values are int or short
 * arrays with fixed slot meanings. List layouts, for example, are 18-slot int arrays prepared by
 * resetList before they are drawn.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements CommandListener {
    public int tickCount = 0;
    public static long currentTime;
    public static int clockTicks;
    /**
     * Slot 0 is tested against -1 in updateGame, where any other value lets the dialog trigger go
     * ahead while key -21 is held.
     */
    public static int[] pendingKeys = new int[2];
    public static long gameTime = 0L;
    public static int[][] savedPositions;
    public static int queueLength;
    public static boolean soundOn;
    /**
     * One int record per object: slot 0 is a type (7 counts as a character), 1 a flag mask, 2 a
     * value, 4 an overriding value, 6 and 7 an animation counter and period, and 8 a character
     * index.
     */
    public int[][] objects;
    /**
     * Offsets relative to viewX and viewY; getObjectScreenPos adds the view origin to them.
     */
    public short[][] objectPositions;
    public int[][] objectDefs;
    /**
     * Sprite ids per object; drawObject uses the bits above the low eight as the index into
     * HollywoodStar.bankSizes.
     */
    public short[][] objectFrames;
    public int menuTop;
    public int selectedIndex;
    /**
     * Shared scratch buffer that drawObject fills through getObjectScreenPos, so its contents only
     * hold until the next call.
     */
    public static short[] tempPoint;
    public int selectedObject;
    public int[] currentAction;
    public int menuCursor;
    public static int screenWidth;
    public static int screenHeight;
    public static int viewX;
    public static int viewY;
    public static GameCanvas instance;
    /**
     * Bit 0x80000 stops updateCharacters in updateGame; resetGame clears every bit.
     */
    public int stateFlags;
    public int viewWidth;
    public int viewHeight;
    /**
     * Bit 0x20 must be set before updateGame runs events or opens its dialog.
     */
    public static int gameFlags;
    public int[] optionValues;
    public int focusIndex;
    public Image backgroundImage;
    /**
     * Each entry is an Object[] whose slot 0 is an Integer dialog type and slot 1 an Integer flag
     * mask, in which bit 1 marks a blocking dialog.
     */
    public Stack dialogStack;
    public boolean dialogsSuspended;
    public Vector messageQueue;
    public int messageIndex;
    public static int[] stats;
    public byte currentMode;
    public byte screenMode;
    public boolean continueAvailable;
    public byte introFrames;
    public boolean menuEntered;
    public long jitterTime;
    public int jitterOffset;
    public long animationTime;
    public short[][] menuItems;
    public int[][] menuStates;
    /**
     * While nonzero, updateGame stops the clock, events and the dialog trigger, but characters can
     * still update.
     */
    public static int modalCount;
    public boolean blocked;
    public String[] characterNames;
    public String[] characterBios;
    /**
     * Per character: slot 1 must fit in the low nibble and slot 4 holds flag bits kept in the high
     * nibble when saved; slot 2 is saved as one byte and slot 3 as an int.
     */
    public int[][] characterStats;
    public int[] statLabels;
    public short[] characterData;
    public boolean firstHint;
    public boolean showingBio;
    public int[] bioList;
    public Vector bioLines;
    public Vector characterOrder;
    /**
     * Layout slots for the main and character lists; it needs at least 18 entries because
     * resetList writes slot 17.
     */
    public int[] listState;
    public byte selectedButton;
    public static final byte[][] byteTables = {{3, 3, 0, 1}, {2, 0, 0, 1}, {3, 3, 1, 1}, {3, 3, 0, 2}};
    public Vector appointments;
    public long lastSaveTime;
    /**
     * Per offer: slot 1 feeds costOf, slot 2 is the stat gain when accepted and slot 3 the stat
     * loss when declined.
     */
    public int[][] offers;
    public int activeObject;
    public int[][] schedule;
    public boolean locked;
    public int lastMeetingTime;
    public int lastMeetingActor;
    /**
     * Fourteen shorts per item; slot 1 is a type compared against 2, slot 3 adds to the bonus, and
     * slot 4 is a bit mask of variants.
     */
    public short[][] itemDefs;
    public short[] itemCounts;
    public short[] categoryIds;
    public String[] categoryNames;
    public short[] categoryCounters;
    public short[][] eventDefs;
    public static int endScreen;
    public static int statsScreen;
    public static int summaryScreen;
    public Vector summaryLines;
    public int currentScreen;
    public Vector footerLines;
    /**
     * Indexed [category][item]; slot 4 is the price checked against stats[4].
     */
    public static short[][][] shopItems;
    public static String[][] shopLabels;
    public int shopLevel;
    public int shopItem;
    public int shopCategory;
    public int[] categoryCursors;
    public Vector shopLines;
    public int statBonus;
    /**
     * Selects how applyPending treats pendingData: 0 for stat change pairs, 1 for a reward.
     */
    public int pendingType;
    public Object pendingData;
    public static boolean pendingRefresh;

    /**
     * Builds a bio list sized to the wrapped text of the character at the given position of
     * characterOrder, not by raw character index.
     */
    public final void showCharacterBio(int position) {
        showingBio = true;
        bioLines = HollywoodStar.wrapText(characterBios[((Integer) characterOrder.elementAt(position)).intValue()], 3, 158);
        // Eighteen slots because resetList writes up to slot 17; slot 0 holds the row count and
        // slot 9 the row height.
        bioList = new int[18];
        bioList[0] = bioLines.size();
        bioList[1] = 3;
        bioList[2] = 67;
        bioList[3] = 158;
        bioList[4] = 117;
        bioList[5] = 162;
        bioList[6] = 67;
        bioList[7] = 3;
        bioList[8] = 117;
        bioList[9] = Appointment.lineHeight();
        bioList[10] = 7109779;
        bioList[11] = 13031401;
        bioList[12] = 1;
        // resetList derives the visible rows from slot 4 over slot 9, so a row height of 13 would
        // show 117 / 13 = 9 rows.
        resetList(bioList);
    }

    /**
     * Rewrites every 21 or 22 entry in menu row 10 so it matches soundOn: 21 when sound is on, 22
     * when off. Other entries are left as they are.
     */
    public final void updateSoundMenuItems() {
        for (int i = 0; i < menuItems[10].length; i++) {
            switch (menuItems[10][i]) {
                case 21:
                case 22:
                    menuItems[10][i] = (short) (soundOn ? 21 : 22);
                    break;
                default:
                    break;
            }
        }
    }

    public final void updateGame(int delta) {
        // The clock only advances when no modal dialog is counted, so game time freezes behind
        // them.
        if (modalCount == 0) {
            updateClock(delta);
        }
        // Events need four conditions: not blocked, no modal dialog, no open dialog, and gameFlags
        // bit 0x20 set.
        if (!blocked && modalCount == 0 && !isDialogOpen() && (0x20 & gameFlags) != 0) {
            updateEvents(delta);
        }
        // Characters keep animating while blocked or modal; only an open dialog or state bit
        // 0x80000 stops them.
        if (!isDialogOpen() && (stateFlags & 0x80000) == 0) {
            updateCharacters(delta);
        }
        // Opens dialog 2 when key -22 is down or an event is pending. Unless the game is blocked,
        // key 0 must also be up, and key -21 must be up or a key must be pending.
        if (modalCount == 0 && (0x20 & gameFlags) != 0 && !isDialogOpen()
                && (blocked || (!HollywoodStar.isKeyDown(-21) || pendingKeys[0] != -1) && !HollywoodStar.isKeyDown(0))
                && (HollywoodStar.isKeyDown(-22) || hasPendingEvent())) {
            openDialog(2, new Object[0]);
            // The hint dialog is opened straight after dialog 2, only on the first trigger,
            // because firstHint is cleared here.
            if (firstHint) {
                firstHint = false;
                openDialog(17, new Object[]{new int[]{83, 82, 6, 6, 3, -1}});
            }
        }
        if (!blocked) {}
    }

    /**
     * Returns -1 for an empty stack, otherwise the Integer type stored in slot 0 of the top entry.
     */
    public final int topDialogType() {
        if (dialogStack.empty()) {
            return -1;
        }
        return (Integer) ((Object[]) dialogStack.peek())[0];
    }

    /**
     * Fills the whole 176 by 204 area, then draws a title band at least 24 pixels tall and returns
     * its height so callers can place content below it. A null title draws no band and returns 0.
     * For example, three lines of height 10 give 30, and one line of height 10 gives 24.
     */
    public final int drawHeader(Graphics graphics, String title) {
        graphics.setColor(7578054);
        graphics.fillRect(0, 0, 176, 204);
        if (title == null) {
            return 0;
        }
        Vector lines = HollywoodStar.wrapText(title, 1, 176);
        graphics.setColor(6908847);
        int height = lines.size() * Appointment.lineHeight();
        if (height < 24) {
            height = 24;
        }
        graphics.fillRect(0, 0, 176, height);
        HollywoodStar.drawLines(graphics, lines, 1, 88, 0, Graphics.TOP | Graphics.HCENTER, 16437931);
        return height;
    }

    /**
     * While locked nothing is recorded; otherwise the current clock in seconds and the
     * appointment's actor are kept.
     */
    public final void rememberMeeting(Appointment appointment) {
        if (locked) {
            return;
        }
        lastMeetingTime = HollywoodStar.toSeconds(HollywoodStar.clock);
        lastMeetingActor = appointment.actor;
    }

    /**
     * Only type-3 appointments whose item has type 2 can conflict, and only with another type-3
     * appointment whose item falls in the same category. The other appointment's item type is not
     * checked.
     */
    public final boolean hasConflict(Appointment appointment) {
        if (3 != appointment.type) {
            return false;
        }
        if (2 != itemDef(appointment.item)[1]) {
            return false;
        }
        int category = itemCategory(appointment.item);
        for (int i = 0; i < appointments.size(); i++) {
            Appointment other = (Appointment) appointments.elementAt(i);
            if (other != appointment && other.type == 3 && category == itemCategory(other.item)) {
                int otherTime = HollywoodStar.toSeconds(other.time);
                int later = HollywoodStar.toSeconds(appointment.time);
                // Orders the two times so that earlier is not after later before the gap is
                // measured.
                int earlier = otherTime;
                if (later < earlier) {
                    int swap = earlier;
                    earlier = later;
                    later = swap;
                }
                // Because division binds tighter than subtraction, the second test reads later -
                // (earlier / 86400 * 86400), not a rounded gap; a pair counts as a conflict only when
                // both tests stay within 86400 seconds.
                if ((later - earlier > 86400 ? 0 : later - earlier / 86400 * 86400 > 86400 ? 0 : 1) != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A mask of -1 matches any object; otherwise the result is true when any bit of the mask is
     * set in the object's flag slot.
     */
    public final boolean hasObjectFlag(int object, int mask) {
        if (-1 == mask) {
            return true;
        }
        if ((objects[object][1] & mask) == 0) {
            return false;
        }
        return true;
    }

    /**
     * Clears all clocks and state flags and restores the view to the full screen. It resets the
     * world before zeroing frame timing and marking the clock dirty, then empties the queue and
     * unblocks.
     */
    public final void resetGame() {
        HollywoodStar.resetState();
        gameTime = 0L;
        currentTime = 0L;
        clockTicks = 0;
        stateFlags = 0;
        viewWidth = screenWidth;
        viewHeight = screenHeight;
        resetWorld();
        HollywoodStar.frameTime = 0L;
        HollywoodStar.frameStart = 0L;
        HollywoodStar.clockDirty = true;
        resetQueue();
        blocked = false;
    }

    /**
     * Builds dialog 12 from four parallel arrays: labels, current values, deltas, and the values
     * passed on to apply. Each delta is the clamped new value minus the current one, so the dialog
     * shows the real change. Accepting shows the character's stat 2 and the player's stats[2];
     * declining shows only the character stat, lowered by offer slot 3.
     */
    public final void showOfferDialog(Appointment appointment, boolean accepted) {
        int[] offer = offers[appointment.offer];
        if (accepted) {
            openDialog(12, new Object[]{new Integer(1), HollywoodStar.format(HollywoodStar.text(101), new Object[]{characterNames[appointment.actor]}),
                    new String[]{HollywoodStar.text(92), HollywoodStar.text(91)}, new int[]{characterStats[appointment.actor][2], stats[2]},
                    new int[]{clampStat(appointment.actor, 2, offer[2]) - characterStats[appointment.actor][2], costOf(offer[1]) - stats[2]}, new int[]{appointment.actor, offer[2], offer[1]}});
        } else {
            openDialog(12, new Object[]{new Integer(1), HollywoodStar.format(HollywoodStar.text(100), new Object[]{characterNames[appointment.actor]}),
                    new String[]{HollywoodStar.text(92)}, new int[]{characterStats[appointment.actor][2]},
                    new int[]{clampStat(appointment.actor, 2, -offer[3]) - characterStats[appointment.actor][2]}, new int[]{appointment.actor, -offer[3]}});
        }
        // Whatever the choice, the active object gets flag 0x1000, the objects are refreshed and
        // the selection returns to the first entry.
        if (-1 != activeObject) {
            objects[activeObject][1] |= 0x1000;
            refreshObjects();
            selectedIndex = 0;
        }
    }

    /**
     * The first call only stamps jitterTime. After that, at least 30 ms apart, a new offset of
     * random(4) minus 2 is drawn.
     */
    public final void updateJitter() {
        if (0L == jitterTime) {
            jitterTime = currentTime;
        } else if (currentTime - jitterTime >= 30L && currentTime - jitterTime >= 30L) {
            jitterTime = currentTime;
            jitterOffset = random(4) - 2;
        }
        // animationTime starts at 0, so the first call animates once currentTime reaches 1500, and
        // again every 1500 ms after that.
        if (currentTime - animationTime >= 1500L) {
            animationTime = currentTime;
            Appointment.animate(0);
        }
    }

    public final void dismiss() {
        closeAllDialogs();
    }

    /**
     * A zero jitterTime marks jitter as stopped, so the next updateJitter starts timing afresh.
     */
    public final void stopJitter() {
        if (0L != jitterTime) {
            jitterTime = 0L;
            animationTime = 0L;
            jitterOffset = 0;
        }
    }

    public final void drawFooterBar(Graphics graphics) {
        graphics.setColor(6908847);
        graphics.fillRect(0, 183, 176, 20);
    }

    /**
     * Input is held off for 1000 units of delayInput; the map screen is restored only when z is
     * false.
     */
    public final void pauseGame(boolean z) {
        delayInput(1000);
        if (!z) {
            returnToMap();
        }
    }

    /**
     * Bonus is 3 + (2 - type) + slot 3 + statBonus. For example, type 1, slot 3 of 2 and statBonus
     * 0 give 3 + 1 + 2 + 0 = 6.
     */
    public final void applyItemBonus(int item) {
        short[] def = itemDef(item);
        changeItemValue(item, 3 + (2 - def[1]) + def[3] + statBonus);
    }

    /**
     * A positive counter adds a number one higher than itself: counter 2 gives the name followed
     * by " 3", while counter 0 gives the bare name.
     */
    public final String itemCategoryName(int item) {
        int category = itemCategory(item);
        if (categoryCounters[category] > 0) {
            return new StringBuffer().append(categoryNames[category]).append(" ").append(categoryCounters[category] + 1).toString();
        }
        return categoryNames[category];
    }

    /**
     * An object counts as a character when objectHasFlag accepts mask 40 or when its type slot is
     * 7.
     */
    public final boolean isCharacterObject(int object) {
        if (!objectHasFlag(object, 40) && 7 != objects[object][0]) {
            return false;
        }
        return true;
    }

    /**
     * A nonzero slot 4 overrides slot 2; setObjectValue only writes slot 2, so any override stays
     * in force.
     */
    public final int objectValue(int object) {
        int[] record = objects[object];
        if (record[4] != 0) {
            return record[4];
        }
        return record[2];
    }

    public final void setObjectValue(int object, int value) {
        int[] record = objects[object];
        if (value != record[2]) {
            record[2] = value;
        }
    }

    /**
     * Opens the store without creating it and reads the record whose id is one below
     * getNextRecordID. The store is closed in the finally block even if that read throws. Any
     * exception returns quietly, leaving the defaults set earlier by loadResources.
     */
    public final void loadSavedGame() {
        try {
            RecordStore store = RecordStore.openRecordStore("hwssm", false);
            if (store == null) {
                return;
            }
            byte[] record;
            try {
                record = store.getRecord(store.getNextRecordID() - 1);
            } finally {
                store.closeRecordStore();
            }
            if (record == null) {
                return;
            }
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(record));
            // only records written in format version 23 are read
            if (23 == stream.readByte()) {
                // The stream is read in sequence, so progress must be read before characters.
                loadProgress(stream);
                loadCharacters(stream);
            }
            stream.close();
            System.gc();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Level 1 builds a menu over the categories plus one entry, with the cursor on the current
     * category. Level 2 builds one over the current category's labels plus one entry, with the
     * cursor restored from categoryCursors. The level is stored only after the menu is set up.
     */
    public final void setShopLevel(int level) {
        switch (level) {
            case 0:
                menuCursor = 0;
                break;
            case 1:
                initMenu(shopItems.length + 1, shopCategory);
                break;
            case 2:
                initMenu(shopLabels[shopCategory].length + 1, categoryCursors[shopCategory]);
                break;
            default:
                break;
        }
        this.shopLevel = level;
    }

    public final int getMode() {
        return currentMode;
    }

    public final boolean isObjectHighlighted(int object) {
        return hasObjectFlag(object, 32768);
    }

    /**
     * Clears only slot 4, the flags that writeCharacters packs into each high nibble.
     */
    public final void clearCharacterFlags() {
        for (int i = 0; i < characterStats.length; i++) {
            characterStats[i][4] = 0;
        }
    }

    /**
     * Lays out the main menu list, and on the first entry into the menu also starts the music and
     * opens dialog 4.
     */
    public final void showMainMenu() {
        HollywoodStar.queueImageBank(9);
        HollywoodStar.loadQueuedBanks(false, 0, 0);
        introFrames = 2;
        listState[0] = menuItems[9].length;
        listState[1] = 87;
        listState[2] = 163;
        listState[3] = 63;
        listState[4] = 120;
        listState[5] = 0;
        listState[6] = 0;
        listState[7] = 0;
        listState[8] = 0;
        listState[9] = Appointment.lineHeight();
        listState[10] = 0;
        listState[11] = 0;
        listState[12] = 4;
        resetList(listState);
        // Without a saved game, menu state bit 0x20 is cleared, bit 1 is set, and slot 13 moves to
        // the second row; with one, the bits are set the other way.
        if (!continueAvailable) {
            menuStates[9][1] &= ~0x20;
            menuStates[9][1] |= 1;
            listState[13] = 1;
        } else {
            menuStates[9][1] |= 0x20;
            menuStates[9][1] &= ~1;
        }
        if (!menuEntered) {
            playMenuMusic(false);
            openDialog(4, new Object[]{new Integer(6)});
            menuEntered = true;
        }
    }

    /**
     * Each event reads an int, two unsigned bytes and an int into slots 0 to 3, each narrowed to a
     * short; slot 4 stays 0.
     */
    public final void readEvents(DataInputStream stream) throws IOException {
        eventDefs = new short[stream.readShort()][5];
        for (int i = 0; i < eventDefs.length; i++) {
            eventDefs[i][0] = (short) stream.readInt();
            eventDefs[i][1] = (short) stream.readUnsignedByte();
            eventDefs[i][2] = (short) stream.readUnsignedByte();
            eventDefs[i][3] = (short) stream.readInt();
        }
    }

    public final boolean canAffordItem(int item) {
        // A price equal to stats[4] is affordable; only a strictly smaller balance fails.
        if (stats[4] < shopItems[shopCategory][item][4]) {
            return false;
        }
        return true;
    }

    public final void resetQueue() {
        queueLength = 0;
        setTarget(-1, -1);
    }

    /**
     * Writes six bytes per character: stat 2 as a signed byte, so values outside -128 to 127 wrap;
     * the packed nibble byte; then slot 3 as an int.
     */
    public final void writeCharacters(DataOutputStream stream) throws IOException {
        for (int i = 0; i < characterStats.length; i++) {
            stream.writeByte((byte) characterStats[i][2]);
            // low nibble and flags packed into one byte
            stream.writeByte((byte) (characterStats[i][1] | characterStats[i][4] << 4));
            stream.writeInt(characterStats[i][3]);
        }
    }

    /**
     * Resets characters, objects and appointments and recomputes the layout before opening dialog
     * 1.
     */
    public final void startNewGame() {
        resetCharacters();
        resetObjects();
        resetAppointments();
        updateLayout();
        openDialog(1, new Object[]{new Integer(1), new Integer(0)});
    }

    public final boolean hasCharacterFlag(int character, int flag) {
        if ((characterStats[character][4] & flag) == 0) {
            return false;
        }
        return true;
    }

    public final void onIdle() {}

    public final void closeShop() {
        closeTopDialog();
        Appointment.clearCache();
    }

    public final void leaveMainMenu() {
        // Bank 9 is freed and the collector run before bank 4 is queued and loaded.
        HollywoodStar.freeImageBank(9);
        System.gc();
        HollywoodStar.queueImageBank(4);
        HollywoodStar.loadQueuedBanks(false, 0, 0);
        closeTopDialog();
    }

    /**
     * A nonzero request is returned unchanged. Otherwise it counts the set bits among bits 0 to 30
     * of item slot 4 and returns the index of the randomly chosen one. For example, mask 0b10110
     * has bits 1, 2 and 4; a pick of 1 returns 2. With no bits set it returns 0. A negative slot
     * value sign-extends, so bits 15 to 30 then all count.
     */
    public final int pickRandomVariant(int item, int requested) {
        if (requested != 0) {
            return requested;
        }
        int count = 0;
        int bit = 0;
        do {
            if ((itemDef(item)[4] & 1 << bit) != 0) {
                count++;
            }
        } while (++bit < 31);
        if (count == 0) {
            return requested;
        }
        int pick = random(count);
        int variant = 0;
        do {
            if ((itemDef(item)[4] & 1 << variant) != 0) {
                if (pick == 0) {
                    return variant;
                }
                pick--;
            }
        } while (++variant < 31);
        return requested;
    }

    /**
     * Besides closing dialogs, restores a 90 ms frame delay, restarts the timer and drops the
     * background image.
     */
    public final void exitGame() {
        closeAllDialogs();
        releaseResources();
        HollywoodStar.frameDelay = 90L;
        HollywoodStar.restartTimer();
        backgroundImage = null;
    }

    public final void releaseResources() {}

    public final void drawObject(int object, Graphics graphics) {
        if (objectFrames[object] == null) {
            return;
        }
        int[] record = objects[object];
        getObjectScreenPos(object, tempPoint);
        short[] frames = objectFrames[object];
        if (frames.length == 0) {
            return;
        }
        // Picks the animation frame proportionally: counter record[6] out of period record[7]
        // scales to an index, e.g. 3 of 12 over 8 frames gives index 2; record[7] must be nonzero
        // and record[6] below it.
        short sprite = frames[record[6] * frames.length / record[7]];
        // Draws only when the sprite's bank has a positive size; sprite 0x0305, for example,
        // checks bank 3.
        if ((HollywoodStar.bankSizes[sprite >> 8] <= 0 ? 0 : 1) != 0) {
            HollywoodStar.drawSprite(graphics, sprite, tempPoint[0], tempPoint[1]);
        }
    }

    public final void drawMainMenu(Graphics graphics) {
        // Counts down toward 1 and stops there, so it never reaches 0 here.
        if (introFrames > 1) {
            introFrames--;
        }
        graphics.setColor(5870005);
        graphics.fillRect(0, 0, 176, 204);
        HollywoodStar.drawSprite(graphics, 2309, 88, 102);
        // While another list is active, it is drawn instead of the main menu list.
        if (hasActiveList()) {
            drawList(activeListState(), null, graphics);
            return;
        }
        drawList(listState, menuStates[9], graphics);
    }

    public final void onDialogClosed(Object payload) {
        closeTopDialog();
        // The payload's first entry is an int[]; a value of 8 in its slot 2 opens the shop after
        // the dialog closes.
        if (8 == ((int[]) ((Object[]) payload)[0])[2]) {
            openShop();
        }
    }

    /**
     * statLabels holds pairs of stat index and text id. Rows are 27 pixels apart, starting at y
     * 26. Bar length is 168 * value / 100, so 50 fills 84 pixels and 100 fills the full width.
     */
    public final void drawStatBars(Graphics graphics) {
        for (int i = 0; i < statLabels.length; i += 2) {
            int y = 25 + 27 * (i >> 1) + 1;
            HollywoodStar.drawString(graphics, HollywoodStar.text(statLabels[i + 1]), 3, 4, y, Graphics.TOP | Graphics.LEFT, 0);
            HollywoodStar.drawString(graphics, Integer.toString(stats[statLabels[i]]), 3, 173, y, Graphics.TOP | Graphics.RIGHT, 0);
            drawBar(graphics, 4, y + 20, 168, 4, 168 * stats[statLabels[i]] / 100, 16765440, 5596781);
        }
    }

    public final void loadResources() throws IOException {
        // Ten saved positions; the first is marked -1, -1.
        savedPositions = new int[10][2];
        savedPositions[0][0] = -1;
        savedPositions[0][1] = -1;
        HollywoodStar.loadIndex(getClass().getResourceAsStream("/idx.all"));
        // instance is set before the banks, fonts and data load.
        instance = this;
        System.gc();
        setProgress(0);
        HollywoodStar.queueImageBank(9);
        HollywoodStar.queueImageBank(8);
        HollywoodStar.queueImageBank(7);
        HollywoodStar.queueImageBank(10);
        HollywoodStar.loadQueuedBanks(true, 0, 50);
        System.gc();
        Appointment.loadFonts();
        System.gc();
        Appointment.loadData();
        HollywoodStar.initGraphics();
        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/bin.all"));
        setProgress(60);
        // Every reader consumes bin.all in sequence, so this order must match the stream layout
        // exactly.
        readHeader(stream);
        readGlobals(stream);
        setProgress(70);
        readTexts(stream);
        setProgress(71);
        System.gc();
        readCharacters(stream);
        setProgress(72);
        setProgress(73);
        HollywoodStar.readSpriteData(stream);
        setProgress(80);
        System.gc();
        readObjects(stream);
        setProgress(81);
        setProgress(82);
        readAnimations(stream);
        setProgress(83);
        System.gc();
        readOffers(stream);
        setProgress(84);
        setProgress(85);
        readItems(stream);
        readCategories(stream);
        setProgress(86);
        System.gc();
        readShop(stream);
        readEvents(stream);
        setProgress(90);
        System.gc();
        stream.close();
        setProgress(100);
        // Defaults are set before loadSavedGame so a save overwrites them and a missing or
        // unreadable save leaves them in place.
        resetCharacters();
        resetObjects();
        loadSavedGame();
        currentTime = currentMillis();
        HollywoodStar.resetState();
        // wait until the splash screen has been shown long enough
        while (!splashFinished(currentMillis() - currentTime)) {}
        // Banks 8 and 7 are needed only until the splash ends.
        HollywoodStar.freeImageBank(8);
        HollywoodStar.freeImageBank(7);
    }

    /**
     * Suspended dialogs never block; otherwise any stacked dialog with bit 1 in its flag slot
     * does.
     */
    public final boolean hasBlockingDialog() {
        if (dialogsSuspended) {
            return false;
        }
        for (int i = 0; i < dialogStack.size(); i++) {
            if ((((Integer) ((Object[]) dialogStack.elementAt(i))[1]).intValue() & 1) != 0) {
                return true;
            }
        }
        return false;
    }

    public final void readExtra(DataInputStream stream) throws IOException {}

    /**
     * Clears slots 13 and 15 and copies the total row count from slot 0 into slot 17. Slot 9 must
     * be nonzero; height 120 with rows of 12 gives 10 visible rows.
     */
    public final void resetList(int[] list) {
        list[13] = 0;
        list[15] = 0;
        list[17] = list[0];
        // visible rows = list height / row height
        list[16] = list[4] / list[9];
    }

    public final void drawMapScreen(Graphics graphics) {
        graphics.setColor(13624240);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        HollywoodStar.drawSprite(graphics, 1280, 88, 102);
        // Each button's x and y mark the bottom centre of its label box.
        for (byte button = 0; button < 4; button++) {
            int x;
            int y;
            int textId;
            switch (button) {
                case 1:
                    x = 44;
                    y = 140;
                    textId = 250;
                    break;
                case 2:
                    x = 53;
                    y = 94;
                    textId = 252;
                    break;
                case 3:
                    x = 120;
                    y = 101;
                    textId = 254;
                    break;
                default:
                    x = 127;
                    y = 145;
                    textId = 248;
                    break;
            }
            String label = HollywoodStar.text(textId);
            // The box is the label width plus 4. It is centred on x and drawn 24 pixels above y; a
            // 40-pixel label for button 1 gives a 44-wide box at x 22, y 116.
            int boxWidth = Appointment.stringWidth(label) + 4;
            int boxX = x - boxWidth / 2;
            y -= 24;
            // The selected button uses the alternate pair of border and fill colours.
            drawFrame(graphics, button == selectedButton ? 16711680 : 16777215, button == selectedButton ? 13309696 : 16745992, boxX, y, boxWidth, 24);
            HollywoodStar.drawString(graphics, label, 3, boxX + 2, y + 2, Graphics.TOP | Graphics.LEFT, 0);
        }
    }

    public final void readSchedule(DataInputStream stream) throws IOException {
        short count = stream.readShort();
        schedule = new int[count][3];
        for (int i = 0; i < count; i++) {
            // Times arrive as longs and are stored converted by HollywoodStar.toSeconds; the two
            // following ints are kept as read.
            schedule[i][0] = HollywoodStar.toSeconds(stream.readLong());
            schedule[i][1] = stream.readInt();
            schedule[i][2] = stream.readInt();
        }
    }

    /**
     * Reads the category table (id and text) first, then the items. Item slots use mixed widths: 0
     * and 6 to 9 are unsigned bytes, 10 to 12 signed bytes, 13 a short, and 1 to 5 ints narrowed
     * to short.
     */
    public final void readItems(DataInputStream stream) throws IOException {
        short count = stream.readShort();
        categoryIds = new short[count];
        categoryNames = new String[count];
        for (int i = 0; i < count; i++) {
            categoryIds[i] = (short) stream.readInt();
            categoryNames[i] = HollywoodStar.text(stream.readInt());
        }
        itemDefs = new short[stream.readShort()][14];
        itemCounts = new short[itemDefs.length];
        for (int i = 0; i < itemDefs.length; i++) {
            short[] def = itemDefs[i];
            def[0] = (short) stream.readUnsignedByte();
            def[1] = (short) stream.readInt();
            def[2] = (short) stream.readInt();
            def[3] = (short) stream.readInt();
            def[4] = (short) stream.readInt();
            def[5] = (short) stream.readInt();
            def[6] = (short) stream.readUnsignedByte();
            def[7] = (short) stream.readUnsignedByte();
            def[8] = (short) stream.readUnsignedByte();
            def[9] = (short) stream.readUnsignedByte();
            def[10] = stream.readByte();
            def[11] = stream.readByte();
            def[12] = stream.readByte();
            def[13] = stream.readShort();
        }
    }

    public final void drawSummary(Graphics graphics) {
        graphics.setColor(7578054);
        graphics.fillRect(0, 0, 176, 204);
        graphics.setColor(6908847);
        graphics.fillRect(0, 48, 176, 179);
        drawFrame(graphics, 16777215, 11601179, 1, 2, 173, 24);
        HollywoodStar.drawString(graphics, HollywoodStar.text(35), 2, 87, 14, Graphics.VCENTER | Graphics.HCENTER, 16773945);
        // The subtitle text depends on whether currentScreen is summaryScreen.
        HollywoodStar.drawString(graphics, HollywoodStar.text(summaryScreen == currentScreen ? 164 : 162), 2, 87, 36, Graphics.VCENTER | Graphics.HCENTER, 16773945);
        // The stats screen shows stats 3, 1 and 2 as label and value rows 20 pixels apart; any
        // other screen lists summaryLines.
        if (statsScreen == currentScreen) {
            int[] statIndices = {3, 1, 2};
            int[] labelIds = {69, 67, 91};
            for (int i = 0; i < statIndices.length; i++) {
                HollywoodStar.drawString(graphics, HollywoodStar.text(labelIds[i]), 3, 1, 52 + 20 * i, Graphics.TOP | Graphics.LEFT, 16777215);
                HollywoodStar.drawString(graphics, new StringBuffer().append("").append(stats[statIndices[i]]).toString(), 3, 174,
                        52 + 20 * i, Graphics.TOP | Graphics.RIGHT, 16777215);
            }
            return;
        }
        for (int i = 0; i < summaryLines.size(); i++) {
            HollywoodStar.drawString(graphics, (String) summaryLines.elementAt(i), 3, 87, 52 + i * Appointment.lineHeight(), Graphics.TOP | Graphics.HCENTER, 0);
        }
    }

    public final void drawCharacterList(Graphics graphics) {
        drawHeader(graphics, HollywoodStar.text(30));
        drawFrame(graphics, 16777215, 9133737, 16, 11, 159, 168);
        drawList(listState, graphics);
        HollywoodStar.drawSprite(graphics, 2307, 7, 29);
        // Footer lines start at y 184, one line height apart.
        for (int i = 0; i < footerLines.size(); i++) {
            HollywoodStar.drawString(graphics, (String) footerLines.elementAt(i), 3, 94, 184 + i * Appointment.lineHeight(), Graphics.TOP | Graphics.HCENTER, 16777215);
        }
    }

    /**
     * pendingType and pendingData are not cleared here, so a second call applies the same changes
     * again.
     */
    public final void applyPending() {
        switch (pendingType) {
            case 0:
                {
                    // pairs of stat index and amount to add
                    short[][] changes = (short[][]) this.pendingData;
                    for (int i = 0; i < changes.length; i++) {
                        stats[changes[i][0]] += changes[i][1];
                    }
                    break;
                }
            case 1:
                applyReward(this.pendingData);
                break;
            default:
                break;
        }
        // After the change is applied, a requested refresh opens dialog 7 once and clears the
        // request.
        if (pendingRefresh) {
            openDialog(7, null);
            pendingRefresh = false;
        }
    }

    public final void getObjectScreenPos(int object, short[] pos) {
        // Adds the view origin to the stored offset and narrows the sum to a short.
        pos[0] = (short) (viewX + objectPositions[object][0]);
        pos[1] = (short) (viewY + objectPositions[object][1]);
    }

    public final void setObjectPosition(int object, short[] pos) {
        setObjectPosition(object, pos[0], pos[1]);
    }

    public final void setObjectPosition(int object, short x, short y) {
        objectPositions[object][0] = x;
        objectPositions[object][1] = y;
    }

    public final void drawStatusBar(Graphics graphics) {
        drawFrame(graphics, 16777215, 4042280, -1, 179, 178, 26);
        // Characters are named from characterNames through object slot 8; other objects use the
        // text id in def slot 2.
        HollywoodStar.drawString(graphics, isCharacterObject(selectedObject) ? characterNames[objects[selectedObject][8]] : HollywoodStar.text(objectDefs[selectedObject][2]), 3, 1, 182, Graphics.TOP | Graphics.LEFT, 16777215);
        if (!objectHasFlag(selectedObject, 4)) {
            return;
        }
        // Def slot 7 holds milliseconds; dividing by 60000 gives minutes. During action 14, the
        // play time is shown instead.
        int minutes = objectDefs[selectedObject][7] / 60000;
        if (14 == currentAction[0]) {
            minutes = (int) (playTime() / 1000L / 60L);
        }
        int price = currentPrice();
        if (price != 0 || minutes != 0) {
            // Formats minutes as two-digit hours and minutes: 125 gives "02:05". The price shows
            // hundreds and then two digits: 5 gives "$005" and 1234 gives "$1234".
            HollywoodStar.drawString(graphics,
                    new StringBuffer().append("").append(minutes / 60 / 10).append(minutes / 60 % 10).append(":")
                    .append(minutes % 60 / 10).append(minutes % 60 % 10).toString(), 3, 90, 182, Graphics.TOP | Graphics.LEFT, 0);
            HollywoodStar.drawString(graphics,
                    new StringBuffer().append("$").append(price / 100).append(price % 100 / 10).append(price % 10).toString(), 3,
                    174, 182, Graphics.TOP | Graphics.RIGHT, 0);
        }
    }

    public final void setScreenMode(byte mode) {
        // The layout is recomputed at once, so the new mode takes effect before the next draw.
        this.screenMode = mode;
        updateLayout();
    }

    public final boolean isTimedType(int type) {
        if (3 != type && 4 != type) {
            return false;
        }
        return true;
    }
}
