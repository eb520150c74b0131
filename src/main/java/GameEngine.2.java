/*
 * Draws a stack of screen layers and handles key input for menus, text entry, list scrolling and a
 * timed button sequence. drawFrame walks layerStack, whose entries are Object[] of {Integer screen
 * id, Integer flags, data}, and passes each one to drawScreenLayer, which picks a draw routine by
 * id. Much of the state is static and shared between handlers and painters: clock values, event
 * schedules, the message queue, menu tables and the list arrays. Cursor lists are int arrays with
 * fixed slots (count at 0, flags at 12, index at 13, previous index at 14, page step at 16);
 * moveSelection updates them from key presses and drawSlots paints them.
 */
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Uses MainCanvas both statically (key state, text and sprite drawing) and through super
 * (currentTimeMillis, resetInput, resetState).
 */
public class GameEngine extends MainCanvas {
    public static GameEngine instance;
    public static int[] currentIntArr;
    public static int[] valueTable;
    public static int activeCount;
    public static int loadState;
    public static Actor player;
    public static final int[] defaultValues;
    public static int totalMinutes;
    public static int totalHours;
    public static int clockMinutes;
    public static int clockHours;
    /**
     * Read in milliseconds; drawAlarmIcons takes it modulo 86400000 to get the time within the
     * current day.
     */
    public static long gameClock;
    /**
     * Each element is Object[] {Integer id, Integer flags, data}; bit 1 of flags marks a layer
     * that lets drawFrame skip every layer below it.
     */
    public static Stack layerStack;
    /**
     * When true, drawFrame paints the whole stack from the bottom; resetMenu clears it.
     */
    public static boolean drawAllLayers;
    /**
     * A value of -1 makes drawListPanel draw nothing.
     */
    public static byte listMode;
    public static int listCount;
    public static Vector listLines;
    /**
     * listTop and listBottom bound the half-open range of listLines that drawListPanel paints.
     */
    public static byte listTop;
    public static byte listBottom;
    /**
     * A value of -1 makes drawListPanel fall back to getDefaultLabel instead of indexing
     * optionLabels.
     */
    public static int selectedLabel;
    public static boolean groupsEnabled;
    public static Resource primaryResource;
    public static boolean groupPending;
    /**
     * Only element 0 is ever drawn, and drawPendingMessage never removes it.
     */
    public static Vector messageQueue;
    public static int messageColor;
    public static int[] eventIds;
    public static int[] eventFlags;
    /**
     * Indexed [event][slot][field]; drawAlarmIcons reads field 0 as the slot type, field 4 as a
     * start time in milliseconds of the day and field 5 as a sprite id.
     */
    public static int[][][] eventSchedules;
    public static Vector pendingEvents;
    public static boolean eventsLoaded;
    public static int eventCount;
    public static int[][][] eventTemplates;
    public static Resource secondaryResource;
    public static boolean demoMode;
    public static byte gameMode;
    public static Actor pauseScreen;
    public static int menuScrollId;
    public static Vector noticeQueue;
    public static byte[] subMenuItems;
    public static int[] buttonCodes;
    public static int timeCounter;
    /**
     * drawSprites takes its low 4 bits as a direction; bit 0x200000 turns on the timeout in
     * processAnimation.
     */
    public static int decodeOffset;
    public static int shopDisplayCount;
    public static int lrSyncTimer;
    public static int[] topMenuIndex;
    public static int[][] menuTables;
    public static String[] itemLabels;
    public int scrollTimer;
    public static int[] statOffsets;
    /**
     * Lines for drawScrollList and scrollList; firstMessage is the index of the top visible line
     * and pageSize the number shown.
     */
    public Vector sites;
    public int firstMessage;
    public int pageSize;
    public String title;
    public static int subMode;
    public StringBuffer inputBuffer;
    public String inputPrompt;
    public int lastDigitKey;
    public long lastInputTime;
    public int charCount;
    public char currentChar;
    public boolean inputActive;
    public static int[] spriteIds;
    public static int spriteCount;
    public static Image backDropImg;
    public static short[] colorTable;
    public static ImageData backDrop;
    public String[] optionLabels;
    public int[][] progressValues;
    public Vector entryList;
    public int currentMode = -1;
    public boolean mixedBiomes;
    public int[] gateNodeTable;
    public int[] systemSlots;
    public int focusIndex;
    public int optionIndex;
    public Vector pageItems;
    /**
     * Slots 0 to 7 describe the left item of drawComparePanel and slots 8 to 15 the right one.
     */
    public int[] compareValues = new int[16];
    public String[] compareLabels = new String[4];
    public StringBuffer textBuilder = new StringBuffer();
    public int[] timeParts = new int[3];
    /**
     * Uses the 18-slot cursor layout read by moveSelection.
     */
    public int[] cycleBuffer = new int[18];
    public boolean editing;
    public boolean highlighted;
    public int editCursor;
    public int[][] gridCells;
    public int gridSize;
    public boolean gridDirty;
    public int[] gridState;
    public static int[] offsetTable;
    public int difficultyFlag = 0;
    public static Vector taskList;
    public int pageIndex = 0;
    public int[][] pageTable = null;
    public long pageTime;
    public int pageCount;
    public int pageOffset;
    public Vector logEntries;
    public int[] logCounts;
    public static int[] colorCodes;
    public long logTime;
    public static final int[][] layoutTable;

    public final void drawPendingMessage(GameGraphics g) {
        // The head message is drawn only while isMessageShown reports false; the queue is left as
        // it is.
        if (messageQueue != null && !messageQueue.isEmpty()) {
            if (!isMessageShown()) {
                drawMessage(g, (String) messageQueue.elementAt(0), messageColor);
            }
            return;
        }
    }

    /** Draws one entry of the layer stack by its screen id. */
    private final void drawScreenLayer(GameGraphics g, int layer, Object data) {
        switch (layer) {
            case 0:
                drawMainScreen(g);
                return;
            // Ids 1 and 13 share the list panel; id 7 and any unknown id fall to the default and
            // draw nothing.
            case 1:
            case 13:
                drawListPanel(g);
                return;
            case 2:
                drawPanel3(g);
                return;
            case 3:
                drawWorldView(g);
                return;
            case 4:
                drawCustomLayer(g, data);
                return;
            case 5:
                drawPopup(g);
                return;
            case 6:
                drawHud(g);
                return;
            case 8:
                drawMessageBox(g);
                return;
            case 9:
                drawInfoPanel(g);
                return;
            case 10:
                drawResultScreen(g);
                return;
            case 11:
                drawShopScreen(g);
                return;
            case 12:
                drawEffects(g);
                return;
            case 14:
                drawTransition(g);
                return;
            case 15:
                drawLoading(g);
                return;
            case 16:
                drawMapOverlay(g);
                return;
            case 17:
                drawScrollList(g);
                return;
            case 18:
                drawCredits(g);
                return;
            case 19:
                drawConfirmBox(g);
                return;
            case 20:
                drawNotice(g);
                return;
            default:
                return;
        }
    }

    public final void refreshGroups() {
        // Group 3 is activated once for each time groupPending is set, while groups 4 and 5 are
        // activated on every call.
        if (!groupsEnabled) {
            return;
        }
        if (groupPending) {
            groupPending = false;
            activateGroup((byte) 3);
        }
        activateGroup((byte) 4);
        activateGroup((byte) 5);
    }

    public final void updateMenuInput(int time) {
        // In mode 1 with loadState 17, sound 15 is queued again when it has stopped; the 100 ms
        // sleep blocks the calling thread before it is queued.
        if (gameMode == 1 && loadState == 17 && !SoundPlayer.isPlaying(15) && !MainCanvas.muted) {
            try {
                Thread.sleep(100L);
            } catch (Exception e) {}
            SoundPlayer.pendingSound = 15;
        }
        // With stats the cursor moves over counter() with no filter; otherwise it moves over
        // cycleBuffer with menuTables[13] as the filter, the same choice drawInfoPanel makes when
        // painting.
        if (hasStats()) {
            moveSelection(counter(), null, time);
        } else {
            moveSelection(cycleBuffer, menuTables[13], time);
        }
        if (MainCanvas.isPrevHeld(-8)) {
            showScreen(22);
        }
    }

    public final void finishSequence() {
        // Only sequence 1 has a finishing action; every call ends by resetting menuScrollId to 0.
        switch (menuScrollId) {
            case 1:
                resetTimer();
                Actor.setFlag(2, true);
                giveGold((int) scaleTime(3600000L));
                unlockCharacter(0, -1, 37, 0, 0);
                break;
            default:
                break;
        }
        menuScrollId = 0;
    }

    /** Steps the timed button sequence; state[4] is the phase, state[5] the elapsed time. */
    public final int processAnimation(int elapsed, int[] state) {
        // Time accumulates in state[5] and nothing happens until it reaches the delay in state[8];
        // with a delay of 1000 and calls of 400 ms, the first two return 0 and the third, at 1200,
        // goes on.
        state[5] += elapsed;
        if (state[5] < state[8]) {
            return 0;
        }
        // When the flag bit is set and the time past the delay exceeds getMaxLevel, the phase is
        // forced to 5 whatever it was, so the sequence ends as a failure.
        if ((decodeOffset & 0x200000) != 0 && state[5] - state[8] > getMaxLevel()) {
            state[4] = 5;
        }
        switch (state[4]) {
            // Phase 1 runs checkLevelUp once and moves to phase 2 on the same call.
            case 1:
                checkLevelUp();
                state[4]++;
                break;
            case 2:
                // Every button code except the last is checked, and the first one pressed decides:
                // if its slot in state matches getCurrentEntry the phase becomes 3, otherwise the
                // key is kept in state[7] and the phase becomes 4. The break leaves only the for
                // loop.
                for (int key = 0; key < buttonCodes.length - 1; key++) {
                    if (MainCanvas.wasKeyPressed(buttonCodes[key])) {
                        if (state[key] == getCurrentEntry()) {
                            state[4] = 3;
                            break;
                        }
                        state[7] = key;
                        state[4] = 4;
                        break;
                    }
                }
                break;
            case 3:
                {
                    // The last argument passes difficultyFlag + 1 only for sequence 1, and 0 for
                    // any other.
                    instance.unlockCharacter(10, -1, getCurrentEntry(), getRound() + 1, 1 == menuScrollId ? difficultyFlag + 1 : 0);
                    incrementSteps();
                    advanceStep(false);
                    if (1 == menuScrollId) {
                        dispatchCallById(11);
                        dispatchCallById(13);
                    }
                    return 1;
                }
            case 4:
                // Phase 4 waits until state[6] has collected 500 ms before moving to phase 5.
                if (state[6] < 500) {
                    state[6] += elapsed;
                    break;
                }
                state[4] = 5;
                break;
            case 5:
                // Returns 0 while the sequence is still running, 1 from phases 3, 6 and 7, and 2
                // from phase 5.
                if (1 == menuScrollId) {
                    dispatchCallById(11);
                    dispatchCallById(13);
                    unlockCharacter(0, -1, 90, 0, 0);
                    unlockCharacter(0, -1, 93, getRound() + 1, difficultyFlag + 1);
                    advanceStep(true);
                } else {
                    unlockCharacter(0, -1, 46, 0, 0);
                }
                Actor.setFlag(2, true);
                return 2;
            case 6:
                Actor.setFlag(2, true);
                if (1 == menuScrollId) {
                    unlockCharacter(0, -1, 93, getRound(), difficultyFlag + 1);
                }
                return 1;
            case 7:
                dispatchCallById(11);
                Actor.setFlag(2, true);
                return 1;
            default:
                break;
        }
        return 0;
    }

    public final void scrollList() {
        // atEnd is 1 when the last page is already visible, or when there is no list; it is worked
        // out before this call's scroll.
        int atEnd = 1;
        if (sites != null) {
            if (firstMessage + pageSize < sites.size()) {
                atEnd = 0;
            }
            if (MainCanvas.wasKeyPressed(1)) {
                // Key 1 pages back, clamped at 0: with pageSize 10 and firstMessage 5 the result
                // is 0.
                firstMessage = firstMessage - pageSize >= 0 ? firstMessage - pageSize : 0;
            } else if (MainCanvas.wasKeyPressed(6) || MainCanvas.wasKeyPressed(8) || MainCanvas.isPrevHeld(-7)) {
                // Paging forward stops on the last page: with 25 lines and pageSize 10, 10 moves
                // to 20, and at 20 the test 30 < 25 fails, so it stays.
                firstMessage = atEnd != 0 ? firstMessage : firstMessage + pageSize;
            }
        }
        // Key 8 closes the list only after scrollTimer reaches 1000 and only when the last page
        // was already showing; on an earlier page the same key scrolls instead.
        if (scrollTimer >= 1000 && atEnd != 0 && MainCanvas.wasKeyPressed(8)) {
            super.resetState();
            resetMenu();
            handleKey(loadState);
        }
    }

    public final void resetMenu() {
        // popCall and the clearing of drawAllLayers happen on every call; the rest happens only in
        // demo mode.
        popCall();
        drawAllLayers = false;
        if (!demoMode) {
            return;
        }
        // demoMode is cleared before the reload steps, so they run once per demo.
        demoMode = false;
        clearButtons();
        clearEntityFlags();
        loadMapConfig();
        unlockCharacter(0, -1, 23, 0, 0);
        unlockCharacter(1, -1, 6, 1, 0);
    }

    public final void handleAction(int key, Object data) {
        // data must be an Object[] whose element 0 is the menu int array; menu[2] selects the menu
        // kind below.
        int[] menu = (int[]) ((Object[]) data)[0];
        int row = handleMenuInput(key, menu);
        // handleMenuInput returns -1 when no row was chosen on this call, and the menu then stays
        // open.
        if (-1 == row) {
            return;
        }
        // The row is mapped through getItemRow to an item id, so the cases test ids such as 7 and
        // 8, not positions.
        int choice = getItemRow(menu)[row];
        switch (menu[2]) {
            case 7:
                if (37 == choice) {
                    selectOption((byte) 1);
                    break;
                }
                selectOption((byte) 0);
                break;
            case 8:
                if (7 == choice) {
                    saveToRecordStore();
                }
                // Each subMode branch closes the menu and returns, so the closeMenu at the end of
                // the method is not reached twice.
                switch (subMode) {
                    case 1:
                        MainCanvas.quitGame();
                        closeMenu();
                        return;
                    case 2:
                        if (8 == choice) {
                            prepareSave();
                            clearStats();
                            loadSave();
                        }
                        dispatchNotice(17, null);
                        closeMenu();
                        return;
                    default:
                        closeMenu();
                        return;
                }
            case 9:
                if (7 == choice) {
                    // A nonzero subMode reopens a menu through dispatchAction(4, {8, subMode, {9,
                    // 0}}) after closing the current one, and returns early.
                    if (subMode != 0) {
                        closeMenu();
                        Object[] args = new Object[3];
                        args[0] = new Integer(8);
                        args[1] = new Integer(subMode);
                        int[] nextMenu = new int[2];
                        nextMenu[0] = 9;
                        args[2] = nextMenu;
                        dispatchAction(4, args);
                        return;
                    }
                    MainCanvas.quitGame();
                }
                break;
            case 10:
                if (7 == choice) {
                    MainCanvas.toggleSound();
                }
                break;
            case 11:
                if (7 == choice) {
                    clearCaches();
                }
                break;
            default:
                break;
        }
        closeMenu();
    }

    /** Process digit key input for text entry. Cycles through characters on repeated presses. */
    public final void handleDigitKey(int digit) {
        // Digit keys are ignored unless inputActive is set.
        if (!inputActive) {
            return;
        }
        switch (digit) {
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
                {
                    // Key codes 48 to 57 are the characters '0' to '9'; the key's character set
                    // comes from stringAt(50) for '0' through stringAt(59) for '9'.
                    String chars = stringAt(50 + (digit - 48));
                    // Pressing the same key again while a character is pending cycles through that
                    // key's set, comparing in upper case; with a set of length 3 and the pending
                    // character at index 2, (2 + 1) % 3 wraps to index 0, and a character not
                    // found restarts at index 0.
                    if (digit == this.lastDigitKey && currentChar != '\0' && 1 < chars.length()) {
                        int index = chars.indexOf(Character.toUpperCase(currentChar));
                        currentChar = charAt(chars, -1 == index ? 0 : (index + 1) % chars.length());
                    } else {
                        // A new key first commits the pending character, then starts the new key's
                        // first character only while the buffer is below charCount.
                        appendChar();
                        if (inputBuffer.length() < charCount) {
                            currentChar = charAt(chars, 0);
                        }
                    }
                    this.lastDigitKey = digit;
                    // drawStatusBar times its blink of the pending character from this value.
                    lastInputTime = super.currentTimeMillis();
                    return;
                }
            default:
                return;
        }
    }

    private final void loadImage() {
        // Requires pauseScreen to be set; backDropImg is rebuilt from backDrop, the pause screen's
        // frame for angle 0 and colorTable.
        backDropImg = MainCanvas.buildCompositeImage(backDrop, mapTileTypes(pauseScreen.frameData, 0, pauseScreen.frameForAngle(0), 0), colorTable, 0);
    }

    public final void handleGateInput(int time) {
        // With mixedBiomes the cursor moves over gateNodeTable, otherwise over cycleBuffer.
        if (mixedBiomes) {
            moveLight(gateNodeTable, time);
            if (MainCanvas.isPrevHeld(-6) && 17 == MainCanvas.keyHistory[1]) {
                // With -6 held and keyHistory[1] equal to 17, the entry at cycleBuffer[13] in
                // entryList supplies, through its field 5, the id whose entry is marked;
                // resetInput then keeps the same key from acting again.
                getEntry(((int[]) entryList.elementAt(cycleBuffer[13]))[5]).marked = true;
                refreshEntries();
                super.resetInput();
                return;
            }
        } else {
            moveLight(cycleBuffer, time);
        }
    }

    public final void drawCursor(int time) {
        // Only moves the cursor, over the same list handleGateInput picks; nothing is drawn here.
        if (mixedBiomes) {
            moveLight(gateNodeTable, time);
            return;
        }
        moveLight(cycleBuffer, time);
    }

    public final void handleOptionsInput(int time) {
        // While flag 3 is clear, the cursor moves over cycleBuffer until -6 or -8 is held or key 8
        // is pressed; that resets optionIndex to 0, clears flag 3 and refreshes the menu.
        if (isFlagClear(3)) {
            if (!MainCanvas.isPrevHeld(-6) && !MainCanvas.isPrevHeld(-8) && !MainCanvas.wasKeyPressed(8)) {
                moveLight(cycleBuffer, time);
                return;
            }
            this.optionIndex = 0;
            resetFlag(3);
            refreshMenu();
            return;
        }
        int previous = this.optionIndex;
        if (MainCanvas.wasKeyPressed(2)) {
            this.optionIndex = Math.max(0, this.optionIndex - 1);
        } else if (MainCanvas.wasKeyPressed(5)) {
            // Keys 2 and 5 move optionIndex up and down, clamped to the four options 0 to 3.
            this.optionIndex = Math.min(this.optionIndex + 1, 3);
        } else if (!MainCanvas.isPrevHeld(-6) && !MainCanvas.isPrevHeld(-8) && !MainCanvas.wasKeyPressed(8)) {
            // This branch runs when none of -6, -8 or 8 is active and the index did not move;
            // option 0 calls startNew.
            switch (this.optionIndex) {
                case 0:
                    startNew();
                    break;
                case 1:
                    continueSaved();
                    break;
                case 2:
                    openSettings();
                    break;
                case 3:
                    openHelp();
                    break;
                default:
                    break;
            }
        } else {
            // With -6 or -8 held or key 8 pressed, input is reset and the menu closes.
            super.resetInput();
            closeMenu();
        }
        // The menu is refreshed only when the index changed on this call.
        if (this.optionIndex != previous) {
            refreshMenu();
        }
    }

    public final void drawFrame(GameGraphics g) {
        int size = layerStack.size();
        // An empty stack returns here, which also keeps the scan below from reading index -1.
        if (size == 0) {
            return;
        }
        int index = size;
        if (drawAllLayers) {
            // From the top the scan stops at the first layer with flag bit 1 set, or at 0. With
            // flags 0,1,0 from the bottom it checks index 2, stops at 1, and draws layers 1 and 2;
            // with flags 1,0,0 it reaches 0 and draws all three. Layer 0 is drawn whenever the
            // scan reaches it, whatever its flag.
            index = 0;
        } else {
            // start from the topmost layer flagged as covering the whole screen
            while ((((Integer) ((Object[]) layerStack.elementAt(--index))[1]).intValue() & 1) == 0 && index > 0) {}
        }
        for (; index < size; index++) {
            drawScreenLayer(g, ((Integer) ((Object[]) layerStack.elementAt(index))[0]).intValue(), ((Object[]) layerStack.elementAt(index))[2]);
        }
    }

    public final void drawListPanel(GameGraphics g) {
        if (listMode == -1) {
            return;
        }
        g.setColor(7578054);
        g.fillRect(0, 240, 240, 80);
        g.setColor(6908847);
        g.fillRect(0, 241, 240, 12);
        String label;
        if (-1 != selectedLabel) {
            label = optionLabels[selectedLabel];
        } else {
            label = getDefaultLabel();
        }
        // Shows the chosen option label, or the default when selectedLabel is -1.
        MainCanvas.drawText(g, label, 1, 120, 247, 3, 16770412);
        drawTabs(g, selectedLabel, 8968054, 16777215, 4, 260, 19, 23);
        int lineHeight = MainCanvas.fontHeight(3);
        for (int line = listTop; line < listBottom; line++) {
            MainCanvas.drawText(g, (String) listLines.elementAt(line), 3, 25, 256 + lineHeight * (line - listTop), 20, 16777215);
        }
        // linesPerPage is how many lines fit in 46 pixels, and totalLines rounds the line count up
        // to whole pages. With a line height of 15 that gives 3 lines per page; 7 lines make ((6 /
        // 3) + 1) * 3 = 9, so the thumb covers 44 * 3 / 9 of the track. The arrows show only when
        // there is more above or below.
        int linesPerPage = 46 / lineHeight;
        int totalLines = ((listLines.size() - 1) / linesPerPage + 1) * linesPerPage;
        paintBars(g, 231, 258, 302, 258 + listTop * 44 / totalLines, 258 + (listTop + linesPerPage) * 44 / totalLines, true, listTop > 0, listBottom < listLines.size());
        g.setColor(6908847);
        g.fillRect(0, 306, 240, 13);
        g.setColor(12575995);
        g.fillRect(0, 240, 240, 1);
        g.fillRect(0, 319, 240, 1);
    }

    public final void drawOverlay(GameGraphics g) {
        if (isOverlayVisible()) {
            drawOverlayContent(g);
        }
    }

    /** Shows a blinking icon over the player for scheduled events due within two hours. */
    public final void drawAlarmIcons(GameGraphics g) {
        if (player == null) {
            return;
        }
        // Nothing is drawn while isBusy or the overlay is showing.
        if (!isBusy() && !isOverlayVisible()) {
            for (int event = 0; event < eventIds.length; event++) {
                // Only events with flag bit 4 are checked, and within them only slots of type 4.
                if ((eventFlags[event] & 4) != 0) {
                    for (int slot = 0; slot < eventSchedules[event].length; slot++) {
                        if (4 == eventSchedules[event][slot][0]) {
                            int startTime = eventSchedules[event][slot][4];
                            long timeOfDay = gameClock % 86400000L;
                            // Time until the start wraps past midnight. With a start of 1000000
                            // and a time of day of 86000000, it is 86400000 + 1000000 - 86000000 =
                            // 1400000, below the 7200000 limit, so the icon shows while eventState
                            // is 0.
                            if ((startTime < timeOfDay ? 86400000L + startTime - timeOfDay : startTime - timeOfDay) < 7200000L && eventState(event) == 0) {
                                int[] frames = {-1, 5400, eventSchedules[event][slot][5]};
                                // Every 500 ms the frame steps through -1 (nothing), sprite 5400
                                // and the slot's own sprite, so the icon blinks; the sprite is
                                // drawn 70 pixels above the player.
                                int icon = frames[Math.abs((int) (MainCanvas.frameTime / 500L)) % frames.length];
                                if (-1 != icon) {
                                    MainCanvas.drawSprite(g, icon, toScreenX(player.position), toScreenY(player.position) - 70);
                                }
                            }
                        }
                    }
                }
            }
            return;
        }
    }

    public final void drawSprites(GameGraphics g) {
        if (topMenuIndex == null) {
            return;
        }
        // Nothing is drawn while shopDisplayCount is positive or when findItem finds no actor for
        // timeCounter.
        if (shopDisplayCount > 0) {
            return;
        }
        Actor actor = findItem(timeCounter);
        if (actor == null) {
            return;
        }
        // The low 4 bits pick a pair of signed byte offsets from subMenuItems, and fillPosition
        // writes the actor's position into the shared currentIntArr.
        int direction = decodeOffset & 0xf;
        actor.fillPosition(currentIntArr, 1);
        int halfWidth = actor.template.extent >> 12;
        byte offsetX = subMenuItems[direction * 2];
        byte offsetY = subMenuItems[direction * 2 + 1];
        // Each nonzero offset is pushed outward by the half width, extent shifted right by 12. An
        // offset of -10 with a half width of 8 gives base - 18; an offset of 0 adds nothing,
        // because signum is 0.
        int x = currentIntArr[0] + offsetX + MainCanvas.signum(offsetX) * halfWidth;
        int y = currentIntArr[1] + offsetY + MainCanvas.signum(offsetY) * halfWidth;
        drawLayer(g, lrSyncTimer, topMenuIndex, x, y);
    }

    public final void drawLayer(GameGraphics g, int layerIndex, int[] entryData, int x, int y) {
        // Only layers 1 and 6 have a drawing; any other value draws nothing.
        switch (layerIndex) {
            case 1:
                drawGates2(g, entryData, x, y);
                return;
            case 6:
                drawBar(g, entryData, x, y);
                return;
            default:
                return;
        }
    }

    public final void drawInfoPanel(GameGraphics g) {
        g.setColor(7578054);
        g.fillRect(0, 221, 240, 99);
        g.setColor(6908847);
        g.fillRect(0, 222, 240, 13);
        g.fillRect(0, 306, 240, 13);
        g.setColor(12575995);
        g.fillRect(0, 221, 240, 1);
        g.fillRect(0, 319, 240, 1);
        // Uses counter() or statOffsets, following the same hasStats test as updateMenuInput.
        if (hasStats()) {
            drawSlots(counter(), g);
        } else {
            drawSlots(statOffsets, g);
        }
        MainCanvas.drawText(g, itemLabels[12], 2, 120, 235, 33, 16777215);
    }

    public final void drawScrollList(GameGraphics g) {
        g.setColor(7578054);
        g.fillRect(0, 0, 240, 320);
        g.setColor(6908847);
        g.fillRect(1, 4, 239, 28);
        g.fillRect(0, 305, 240, 14);
        g.setColor(12575995);
        g.drawLine(0, 319, 240, 319);
        drawCenteredText(g, title);
        int h = MainCanvas.fontHeight(3);
        // With no lines, only the frame and title are drawn.
        if (sites == null) {
            return;
        }
        // m is the number of lines that fit in 256 pixels, and p rounds the line count up to a
        // multiple of m for the thumb; the bar appears only when the lines are taller than 256
        // pixels. Lines are drawn from firstMessage up to pageSize of them, never past the end.
        int end = Math.min(sites.size(), this.firstMessage + pageSize);
        int m = 256 / h;
        int p = ((sites.size() - 1) / m + 1) * m;
        if (sites.size() * h > 256) {
            paintBars(g, 232, 44, 287, 44 + this.firstMessage * 243 / p, 44 + (this.firstMessage + m) * 243 / p, true, false, false);
        }
        for (int i = this.firstMessage; i < end; i++) {
            MainCanvas.drawText(g, (String) sites.elementAt(i), 3, 10, 37 + (i - this.firstMessage) * h, 20, 0);
        }
    }

    public final void drawStatusBar(GameGraphics g) {
        int x = 0;
        int y = 284;
        // The frame is drawn only while text entry is active.
        if (inputActive) {
            g.setColor(16777215);
            g.drawRect(x, y, 240, 15);
        }
        x += 4;
        int textY = y + (15 - MainCanvas.fontHeight(3)) / 2;
        MainCanvas.drawText(g, inputPrompt, 3, x, textY, 20, 0);
        int caretX = x + MainCanvas.stringWidth(3, inputPrompt);
        if (currentChar != '\0') {
            // The pending character blinks with a 200 ms period counted from the last key press,
            // so it is visible in the first 200 ms after a press.
            if ((super.currentTimeMillis() - lastInputTime) / 200L % 2L == 0L) {
                MainCanvas.drawText(g, String.valueOf(currentChar), 3, caretX, textY, 20, 0);
            }
            // The caret moves past the pending character even while it is hidden, so the caret
            // does not jump between blink phases.
            caretX += MainCanvas.getFont(3).charWidth(currentChar);
        }
        if (isPaused2()) {
            MainCanvas.fontHeight(3);
            g.setColor(0);
            // The caret line blinks every 500 ms while isPaused2 holds.
            if (super.currentTimeMillis() / 500L % 2L == 0L) {
                g.drawLine(caretX + 1, 286, caretX + 1, 295);
            }
        }
    }

    /** Draws a label, a "value/100" text and a progress bar for progressValues[row][col]. */
    public final void drawPanelFrame(GameGraphics g, int row, int col, int labelId, int labelFont, int labelX, int labelY, int labelAnchor, int labelColor, int valueId, int valueFont, int valueX,
            int valueY, int valueAnchor, int valueColor, int barX, int barY, int barWidth, int barHeight) {
        MainCanvas.drawText(g, stringAt(labelId), labelFont, labelX, labelY, labelAnchor, labelColor);
        // The value is formatted as progressValues[row][col] out of 100 using the string at
        // valueId.
        MainCanvas.drawText(g, MainCanvas.formatString(stringAt(valueId), new Object[]{new Integer(progressValues[row][col]), new Integer(100)}), valueFont, valueX, valueY, valueAnchor, valueColor);
        g.setColor(11643582);
        g.fillRect(barX, barY, barWidth, barHeight);
        g.setColor(16777215);
        // The fill width scales with the value: a bar 120 wide at 45 fills 120 * 45 / 100 = 54
        // pixels.
        g.fillRect(barX, barY, barWidth * progressValues[row][col] / 100, barHeight);
    }

    public final void drawPanel3(GameGraphics g) {
        g.setColor(3556696);
        g.fillRect(0, 0, 240, 320);
        int tabColor = 7176083;
        // With flag 2 clear, a fixed colour and the system slots are shown; otherwise each mode 0
        // to 3 has its own tab colour.
        if (!isFlagClear(2)) {
            switch (currentMode) {
                case 0:
                    tabColor = 6327722;
                    break;
                case 1:
                    tabColor = 5741925;
                    break;
                case 2:
                    tabColor = 9475192;
                    break;
                case 3:
                    tabColor = 9537188;
                    break;
                default:
                    break;
            }
        } else {
            tabColor = 7966102;
        }
        g.setColor(7176083);
        g.fillRect(8, 8, 224, 25);
        g.setColor(tabColor);
        g.fillRect(8, 33, 224, 253);
        if (!isFlagClear(2)) {
            // Tabs are 40 pixels wide from x 8, so mode 2 highlights 88 to 127; the outline on the
            // left is skipped for mode 0, where it would have no length.
            int pos = 8 + currentMode * 40;
            g.fillRect(pos, 8, 40, 25);
            g.setColor(12440541);
            if (currentMode != 0) {
                g.drawLine(8, 33, pos - 1, 33);
            }
            g.drawLine(pos + 40 - 1, 33, 231, 33);
            g.drawLine(pos, 8, pos + 40 - 1, 8);
            g.drawLine(pos + 40 - 1, 8, pos + 40 - 1, 32);
        }
        g.setColor(0);
        g.fillRect(8, 287, 224, 2);
        g.fillRect(8, 6, 224, 2);
        g.setColor(5201775);
        g.fillRect(8, 289, 224, 2);
        g.setColor(4936280);
        g.fillRect(8, 0, 224, 6);
        MainCanvas.drawSprite(g, 5435, 8, 8);
        // The title comes from string 138 in the system view, or from 134 + currentMode for a tab.
        MainCanvas.drawText(g, stringAt(isFlagClear(2) ? 138 : 134 + currentMode), 1, 13, 45, 6, 16438955);
        MainCanvas.drawText(g, stringAt(0), 3, 120, 320, 33, 16764006);
        if (isFlagClear(2)) {
            MainCanvas.drawBox(g, 15594232, 7966102, 10, 57, 220, 226);
            drawSlots(systemSlots, g);
            return;
        }
        // Two time strings are drawn: the clock from clockHours and clockMinutes, then the total
        // from totalHours and totalMinutes.
        MainCanvas.drawText(g, formatTimes(clockHours, clockMinutes, -1, -1), 3, 200, 34, 17, 0);
        MainCanvas.drawText(g, formatTimes(-1, -1, totalHours, totalMinutes), 3, 200, 42, 17, 0);
        switch (currentMode) {
            case 0:
                drawProfileTab(g);
                return;
            case 1:
                drawInventoryTab(g);
                return;
            case 2:
                drawRecordTab(g);
                return;
            case 3:
                drawSystemTab(g);
                return;
            default:
                return;
        }
    }

    public final void startNew() {}

    public final void drawSlotPanel(GameGraphics g) {
        drawBorder(g, 5, 69, 230, 230, 1, 16777215, -1, 0);
        drawSlots(cycleBuffer, g);
    }

    public final void drawComparePanel(GameGraphics g) {
        drawBorder(g, 5, 69, 230, 230, 1, 16777215, -1, 0);
        // The left item uses compareValues[0], labels 0 and 1, bonus [6] and icon [7]; the right
        // item uses [8], labels 2 and 3, bonus [14] and icon [15].
        MainCanvas.drawSprite(g, compareValues[0], 64, 133);
        MainCanvas.drawSprite(g, compareValues[8], 176, 228);
        drawCompareIcons(g);
        drawBorder(g, 112, 109, 100, 23, 1, 16777215, 11338011, 0);
        MainCanvas.drawText(g, compareLabels[0], 3, 161, 110, 17, 16777215);
        MainCanvas.drawText(g, compareLabels[1], 3, 161, 110 + MainCanvas.fontHeight(3), 17, 16777215);
        MainCanvas.drawText(g, new StringBuffer().append(stringAt(146)).append(" +").append(compareValues[6]).toString(), 3, 167, 139, 3, 16702722);
        MainCanvas.drawSprite(g, 3858, 147, 154);
        drawBorder(g, 188, 146, 24, 17, 1, 16777215, 11338011, 0);
        MainCanvas.drawSprite(g, compareValues[7], 200, 154);
        drawBorder(g, 28, 205, 100, 23, 1, 16777215, 11338011, 0);
        MainCanvas.drawText(g, compareLabels[2], 3, 78, 206, 17, 16777215);
        MainCanvas.drawText(g, compareLabels[3], 3, 78, 206 + MainCanvas.fontHeight(3), 17, 16777215);
        MainCanvas.drawText(g, new StringBuffer().append(stringAt(146)).append(" +").append(compareValues[14]).toString(), 3, 72, 235, 3, 16702722);
        MainCanvas.drawSprite(g, 3858, 93, 249);
        drawBorder(g, 28, 241, 24, 17, 1, 16777215, 11338011, 0);
        MainCanvas.drawSprite(g, compareValues[15], 40, 249);
    }

    public final void moveLight(int[] list, int time) {
        // The same cursor movement as moveSelection, with no filter.
        moveSelection(list, null, time);
    }

    /** Moves the cursor of a list: list[0] is the item count, list[13] the current index. */
    public final void moveSelection(int[] list, int[] filter, int time) {
        // A list with no items is left alone, slot 14 included.
        if (list[0] <= 0) {
            return;
        }
        // The index from before this call is kept in slot 14.
        list[14] = list[13];
        // When bit 1 of the flags in slot 12 is set, each step moves list[16] items at a time and
        // is paged; otherwise it moves one item.
        boolean paged = (list[12] & 1) != 0;
        int step = !paged ? 1 : list[16];
        if (MainCanvas.wasKeyPressed(1)) {
            list[13] = stepIndex(list[13], list[0], -step, filter, paged);
        } else if (MainCanvas.wasKeyPressed(6)) {
            list[13] = stepIndex(list[13], list[0], step, filter, paged);
        } else if (MainCanvas.wasKeyPressed(8)) {
            selectIndex(list[13]);
        }
        // updateScroll runs on every call, even when no key was pressed.
        updateScroll(list, filter);
    }
}
